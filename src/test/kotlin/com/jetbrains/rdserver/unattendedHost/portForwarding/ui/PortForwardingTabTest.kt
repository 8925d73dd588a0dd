/*
 * Drives PortForwardingManager for one client session and checks that the tab state held by
 * UnattendedModeManagerImpl follows it. Rows land in the reverse, direct or exposed list by
 * configuration, each setter reaches the matching Property, and removal drops the row. It also
 * checks which ports stay out of the tab, and how an index counts across the lists.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration.DIRECT
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration.EXPOSED
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration.PER_CLIENT_REVERSED
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rdserver.ports.FixedPort
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedDirectPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedExposedPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedReversePortUiData
import javax.swing.ImageIcon
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PortForwardingTabTest {
  private val session = ClientAppSession()
  private val manager = PortForwardingManager.getInstance()
  private val tab = UnattendedModeManagerImpl.getInstance().run {
    // This registers the listener that feeds the tab; if the host is already registered, that
    // earlier registration is kept.
    initUnattendedMode(null, FixedPort(0))
    portForwardingTabState
  }

  /**
   * Each row is read by its remote port number, as text.
   */
  private fun numbers(list: List<*>) = list.map { (it as ForwardedPortUiData).remotePortValueProperty.value }

  @Test
  fun `port events keep the tab's lists and each port's fields in step`() {
    val direct = ForwardedPort(DIRECT, 8080, name = "web")
    val reverse = ForwardedPort(PER_CLIENT_REVERSED, 9090)
    val exposed = ForwardedPort(EXPOSED, 3000)
    listOf(direct, reverse, exposed).forEach { manager.addPort(session, it) }
    assertEquals(listOf("9090"), numbers(tab.reverseForwardPorts))
    assertEquals(listOf("8080"), numbers(tab.directForwardPorts))
    assertEquals(listOf("3000"), numbers(tab.exposedPorts))
    // allForwardedPorts lists reverse, then direct, then exposed rows, whatever order the ports
    // were added in.
    assertEquals(listOf("9090", "8080", "3000"), numbers(tab.allForwardedPorts))

    val icon = ImageIcon()
    // Each setter on the manager must reach the matching Property of the single direct row.
    manager.setName(session, direct, "api")
    manager.setDescription(session, direct, "service")
    manager.setIcon(session, direct, icon)
    manager.setTooltip(session, direct, "tip")
    manager.setState(session, direct, ServerSocketPortState.LISTENING)
    val row = tab.directForwardPorts.single()
    assertEquals("api", row.name)
    assertEquals("service", row.descriptionProperty.value)
    assertSame(icon, row.statusProperty.icon.value)
    assertEquals("tip", row.tooltipProperty.value)
    assertEquals(ServerSocketPortState.LISTENING, row.statusProperty.state.value)

    // The reason must show as the tooltip, in line with the row taking readOnlyReason over
    // tooltip.
    manager.makeReadOnly(session, reverse, "taken by the client")
    assertTrue(tab.reverseForwardPorts.single().isReadOnlyProperty.value)
    assertEquals("taken by the client", tab.reverseForwardPorts.single().tooltipProperty.value)
    // With an exposed URL set, the local value shows the URL rather than the number 3000.
    manager.setExposedUrl(session, exposed, "https://ports.example/3000")
    assertEquals("https://ports.example/3000", tab.exposedPorts.single().localPortValueProperty.value)

    manager.removePort(session, direct)
    assertEquals(listOf("9090", "3000"), numbers(tab.allForwardedPorts))
  }

  @Test
  fun `ports that are not the user's, or added while the tab saves, stay out of the tab`() {
    // Port 1 is not TCP and port 2 is forwarded by the IDE, the two cases
    // ForwardedPortUtil.isNonUserTcpPort marks as not the user's.
    manager.addPort(session, ForwardedPort(DIRECT, 1, isTcp = false))
    manager.addPort(session, ForwardedPort(DIRECT, 2, isForwardedByIde = true))
    // Port 3 is added while isSaving is set, and must not appear either.
    tab.isSaving = true
    manager.addPort(session, ForwardedPort(DIRECT, 3))
    tab.isSaving = false
    assertTrue(numbers(tab.allForwardedPorts).none { it in listOf("1", "2", "3") })
  }

  @Test
  fun `removing by index counts across the reverse, direct and exposed lists`() {
    // A fresh state not tied to the manager, so only these four rows are in it.
    val state = PortForwardingTabState()
    val reverse = ForwardedReversePortUiData(ForwardedPort(PER_CLIENT_REVERSED, 1))
    val direct = ForwardedDirectPortUiData(ForwardedPort(DIRECT, 2))
    val secondDirect = ForwardedDirectPortUiData(ForwardedPort(DIRECT, 3))
    val exposed = ForwardedExposedPortUiData(ForwardedPort(EXPOSED, 4))
    // The rows are added out of order; the lists sort them by kind, and the two direct rows keep
    // the order they were added in.
    state.addForwardedPorts(listOf(exposed, direct, reverse, secondDirect))
    assertEquals(listOf(reverse, direct, secondDirect, exposed), state.allForwardedPorts)

    // Index 2 is secondDirect, since reverse is 0 and direct is 1. Once it goes, exposed moves to
    // index 2. After that, index 2 is past the end and gives null.
    assertSame(secondDirect, state.removeForwardedPortAt(2))
    assertSame(exposed, state.removeForwardedPortAt(2))
    assertNull(state.removeForwardedPortAt(2))
    assertEquals(listOf(reverse, direct), state.allForwardedPorts)
  }
}
