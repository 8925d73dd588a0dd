/*
 * Starts one unattended host for the whole class, before any test runs, on a free port with a
 * project folder and a client key. The tests then check what that start left behind: the listening
 * socket, the opened project, the link and status files, the symlink into the install folder and
 * the new UI. PER_CLASS lets the fields and the BeforeAll method share one instance, so every test
 * sees the same root and port.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.ide.ui.laf.LafManagerImpl
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.project.ProjectManager
import com.intellij.ui.ExperimentalUI
import com.jetbrains.rdserver.links.publishing.LinkPublisher
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.ports.FixedPort
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import com.jetbrains.rdserver.unattendedHost.status.UnattendedHostRecentTrackingHelper
import java.net.InetAddress
import java.net.Socket
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class UnattendedHostStarterTest {
  private val root = useFreshIdeFolders()
  private val port = freePort()
  private val project = Files.createDirectory(root.resolve("project")).toString()

  @BeforeAll
  fun startHost() {
    // The symlink test below expects the IDE home to be linked into this dist folder.
    System.setProperty(CustomInstallPathHelper.INSTALL_PATH_SETTING, root.resolve("dist").toString())
    // The word after the project is the client key; its absolute path is expected on the opened
    // project.
    val args = listOf("unattended-host", "-p", "$port", project, "client.key")
    val starter = ApplicationStarter.findStarter("unattended-host") as ModernApplicationStarter
    starter.premain(args)
    runBlocking { starter.start(args) }
  }

  @Test
  fun `host listens, publishes its links and opens the project tagged with the client key`() {
    // Connecting and then closing shows that something is listening on the port.
    Socket(InetAddress.getLoopbackAddress(), port).close()
    val opened = ProjectManager.getInstance().openProjects.single { it.basePath == project }
    assertEquals(Path.of("client.key").toAbsolutePath().toString(),
                 opened.getUserData(UnattendedModeManagerImpl.UNATTENDED_HOST_PROJECT_LINK_KEY))
    val links = Files.readAllLines(root.resolve("system").resolve(LinkPublisher.LINKS_FILE_NAME))
    assertEquals(2, links.size)
    // Both links must hold the project path in URL-encoded form.
    assertTrue(links.all { URLEncoder.encode(project, Charsets.UTF_8) in it })
    val status = Files.readString(root.resolve("system").resolve(UnattendedHostRecentTrackingHelper.STATUS_FILE_NAME))
    assertTrue("pid=${ProcessHandle.current().pid()}" in status)
  }

  @Test
  fun `a command line without a project prints the links and postpones the welcome frame`() {
    lateinit var result: CliResult
    val printed = captureOut { result = processCommandLine("unattended-host") }
    // Waiting for the event thread lets postponed work finish before the flag is read.
    awaitEventThread()
    assertEquals(0, result.exitCode())
    assertTrue("tcp://127.0.0.1:$port" in printed)
    assertTrue(LuxHostService.getInstance().isWelcomeFrameShowingPostponed)
  }

  @Test
  fun `a further command line opens another project, and an unknown option prints the usage and fails`() {
    val other = Files.createDirectory(root.resolve("other")).toString()
    assertEquals(0, processCommandLine("unattended-host", other).exitCode())
    assertTrue(ProjectManager.getInstance().openProjects.any { it.basePath == other })

    lateinit var result: CliResult
    val printed = captureOut { result = processCommandLine("unattended-host", "--no-such-option") }
    assertEquals(1, result.exitCode())
    // HelpFormatter's usage text starts with "usage:" and lists the -p option.
    assertTrue("usage:" in printed && "-p" in printed)
  }

  @Test
  fun `the IDE home is linked into the user's install folder`() {
    // root/dist/home must be a symlink whose target is root/home, the home path set by
    // useFreshIdeFolders.
    assertEquals(root.resolve("home"), Files.readSymbolicLink(root.resolve("dist").resolve("home")))
  }

  @Test
  fun `the new UI is turned on at premain and applied at start`() {
    assertTrue(ExperimentalUI.isNewUI())
    assertTrue(LafManagerImpl.getInstance().isNewUiApplied)
  }

  @Test
  fun `a second initialisation keeps the first registration`() {
    val manager = UnattendedModeManagerImpl.getInstance()
    // BeforeAll already registered the host, so both calls return that registration, and the fresh
    // ports passed here are ignored.
    val first = manager.initUnattendedMode(null, FixedPort(freePort()))
    assertSame(first, manager.initUnattendedMode(null, FixedPort(freePort())))
    assertEquals(port, first.address.second)
  }

  @Test
  fun `flags read true, false, 1 and 0 in any case, and nothing else`() {
    listOf("true", "TRUE", "1").forEach { assertEquals(true, UnattendedModeManagerImpl.toBooleanWithNumerics(it)) }
    listOf("False", "0").forEach { assertEquals(false, UnattendedModeManagerImpl.toBooleanWithNumerics(it)) }
    // null, empty, "yes" and "2" all give null.
    listOf(null, "", "yes", "2").forEach { assertNull(UnattendedModeManagerImpl.toBooleanWithNumerics(it)) }
  }
}
