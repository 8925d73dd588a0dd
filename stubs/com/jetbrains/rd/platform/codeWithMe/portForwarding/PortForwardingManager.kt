// Stand-in for the IDE platform that loads this plug-in: the port forwarding manager. Ports are added, removed and changed
// through it, as when a client forwards a port, and each change reaches every listener.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon

class PortForwardingManager {
  private val listeners = CopyOnWriteArrayList<PerClientPortListener>()

  fun addPerClientPortListener(lifetime: Lifetime, listener: PerClientPortListener) {
    listeners.add(listener)
    lifetime.onTermination { listeners.remove(listener) }
  }

  fun addPort(session: ClientAppSession, port: ForwardedPort) = listeners.forEach { it.portAdded(session, port) }

  fun removePort(session: ClientAppSession, port: ForwardedPort) = listeners.forEach { it.portRemoved(session, port) }

  fun setName(session: ClientAppSession, port: ForwardedPort, name: String?) {
    val old = port.name
    port.name = name
    listeners.forEach { it.nameChanged(session, port, old, name) }
  }

  fun setDescription(session: ClientAppSession, port: ForwardedPort, description: String?) {
    val old = port.description
    port.description = description
    listeners.forEach { it.descriptionChanged(session, port, old, description) }
  }

  fun setIcon(session: ClientAppSession, port: ForwardedPort, icon: Icon?) {
    val old = port.icon
    port.icon = icon
    listeners.forEach { it.iconChanged(session, port, old, icon) }
  }

  fun setTooltip(session: ClientAppSession, port: ForwardedPort, tooltip: String?) {
    val old = port.tooltip
    port.tooltip = tooltip
    listeners.forEach { it.tooltipChanged(session, port, old, tooltip) }
  }

  fun makeReadOnly(session: ClientAppSession, port: ForwardedPort, reason: String?) {
    port.isReadOnly = true
    port.readOnlyReason = reason
    listeners.forEach { it.becameReadOnly(session, port, reason) }
  }

  fun setExposedUrl(session: ClientAppSession, port: ForwardedPort, url: String) {
    port.exposedUrl = url
    listeners.forEach { it.exposedUrlChanged(session, port, url) }
  }

  fun setState(session: ClientAppSession, port: ForwardedPort, state: ServerSocketPortState) {
    port.state = state
    listeners.forEach { it.stateChanged(session, port, state) }
  }

  companion object {
    private val instance = PortForwardingManager()

    @JvmStatic
    fun getInstance(): PortForwardingManager = instance
  }
}
