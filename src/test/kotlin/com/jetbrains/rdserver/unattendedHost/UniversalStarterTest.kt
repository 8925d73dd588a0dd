/*
 * Checks the unattended-universal starter. It listens on the -p port and hands the words after
 * that to the unattended-host starter it names, so the project opens. It also passes a later
 * command line on, so a second project opens too.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.project.ProjectManager
import java.net.InetAddress
import java.net.Socket
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class UniversalStarterTest {
  @Test
  fun `the universal starter listens, then starts the starter it names and hands on further command lines`() {
    val root = useFreshIdeFolders()
    val port = freePort()
    val project = Files.createDirectory(root.resolve("project")).toString()
    // Word order: the universal starter, its -p port, then the starter to run and that starter's
    // project.
    val args = listOf("unattended-universal", "-p", "$port", "unattended-host", project)
    val starter = ApplicationStarter.findStarter("unattended-universal") as ModernApplicationStarter
    starter.premain(args)
    runBlocking { starter.start(args) }

    Socket(InetAddress.getLoopbackAddress(), port).close()
    val openProjects = ProjectManager.getInstance().openProjects
    assertTrue(openProjects.any { it.basePath == project })

    val other = Files.createDirectory(root.resolve("other")).toString()
    // This further line leaves out the inner starter's name, yet it must still open the other
    // project.
    assertEquals(0, processCommandLine("unattended-universal", "-p", "$port", other).exitCode())
    assertTrue(openProjects.any { it.basePath == other })
  }
}
