/*
 * Keeps one listening socket for the host, opened by the first initUnattendedMode and closed when
 * the application lifetime ends. Its Registration is cached, so remoteDevDirectLink gives null
 * before that first call and a tcp link after it.
 */
package com.jetbrains.rdserver.unattendedHost.connection

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.rd.util.getLifetime
import com.intellij.openapi.util.Key
import com.intellij.util.application
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingManager
import com.jetbrains.rdserver.ports.Port
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingTabState
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingTabStateUpdater
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI

class UnattendedModeManagerImpl {
  class Registration(val address: Pair<InetAddress, Int>)

  @Volatile
  private var unattendedMode = false
  private var registration: Registration? = null

  val portForwardingTabState = PortForwardingTabState()

  fun setUnattendedMode(value: Boolean) {
    unattendedMode = value
  }

  // Listens for clients on the address (loopback when none is given) and port, until the application exits
  @Synchronized
  fun initUnattendedMode(address: InetAddress?, port: Port): Registration {
    // A second call returns the first registration and ignores its own address and port.
    registration?.let { return it }
    // With port 0 the system chooses the port, and localPort below then reports the chosen one.
    val socket = ServerSocket(port.number, 50, address ?: InetAddress.getLoopbackAddress())
    val lifetime = application.getLifetime()
    lifetime.onTermination { socket.close() }
    // Port events for each client update portForwardingTabState for the whole application
    // lifetime.
    PortForwardingManager.getInstance().addPerClientPortListener(lifetime, PortForwardingTabStateUpdater(lifetime, portForwardingTabState))
    return Registration(socket.inetAddress to socket.localPort).also { registration = it }
  }

  @Synchronized
  fun remoteDevDirectLink(): String? =
    registration?.address?.let { (host, port) -> URI("tcp", null, host.hostAddress, port, null, null, null).toString() }

  fun openProject(path: String): Project = ProjectManager.getInstance().loadAndOpenProject(path)

  companion object {
    private val instance = UnattendedModeManagerImpl()

    @JvmStatic
    fun getInstance(): UnattendedModeManagerImpl = instance

    val UNATTENDED_HOST_PROJECT_LINK_KEY: Key<String> = Key.create("unattended.host.project.link")

    // Case is ignored, so TRUE gives true; null, empty or any other text gives null.
    fun toBooleanWithNumerics(value: String?): Boolean? = when (value?.lowercase()) {
      "true", "1" -> true
      "false", "0" -> false
      else -> null
    }

    // True after setUnattendedMode(true) on the shared instance.
    val shouldTrustAllProjects: Boolean get() = instance.unattendedMode
  }
}
