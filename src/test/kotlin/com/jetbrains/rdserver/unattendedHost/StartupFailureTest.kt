/*
 * Checks two start failures. A port that is already bound makes start throw BindException. A
 * project path that does not exist gives exit code 3, and the start then ends the application.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.rd.util.getLifetime
import com.intellij.util.application
import java.net.BindException
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class StartupFailureTest {
  @Test
  fun `a taken port stops the start, and a project that cannot be opened gives result 3 and exits`() {
    val root = useFreshIdeFolders()
    val starter = ApplicationStarter.findStarter("unattended-host") as ModernApplicationStarter
    // Port 0 binds a free loopback port, which stays taken inside use, so the starter cannot bind
    // it.
    ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { taken ->
      val args = listOf("unattended-host", "-p", "${taken.localPort}")
      starter.premain(args)
      assertThrows<BindException> { runBlocking { starter.start(args) } }
    }

    var exited = false
    application.getLifetime().onTermination { exited = true }
    val args = listOf("unattended-host", "-p", "${freePort()}", root.resolve("missing").toString())
    assertEquals(3, runBlocking { starter.processExternalCommandLine(args, null) }.exitCode())
    runBlocking { starter.start(args) }
    // Waiting for the event thread lets any queued exit work run before the flag is read.
    awaitEventThread()
    assertTrue(exited)
  }
}
