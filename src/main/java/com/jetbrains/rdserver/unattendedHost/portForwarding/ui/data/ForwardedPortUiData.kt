/*
 * Row data for the port forwarding tab. Each value of the platform's ForwardedPort is copied into
 * its own reactive Property when the row is built, so each field can later be set and observed on
 * its own. The three subclasses add nothing, and their type alone tells direct, reversed and
 * exposed rows apart.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.reactive.Property
import javax.swing.Icon

class ForwardedPortStatus(val icon: Property<Icon?>, val state: Property<ServerSocketPortState>)

// One row of the port forwarding tab, filled from the platform's forwarded port
sealed class ForwardedPortUiData(port: ForwardedPort) {
  val nameProperty = Property(port.name ?: "")
  val name: String get() = nameProperty.value
  val descriptionProperty = Property(port.description ?: "")
  val statusProperty = ForwardedPortStatus(Property(port.icon), Property(port.state))
  /**
   * A read-only reason, when present, takes the tooltip's place.
   */
  val tooltipProperty = Property(port.readOnlyReason ?: port.tooltip)
  val isReadOnlyProperty = Property(port.isReadOnly)
  /**
   * An exposed URL is shown in place of the number; port 3000 with no URL shows "3000".
   */
  val localPortValueProperty = Property(port.exposedUrl ?: port.targetPortNumber.toString())
  val forwardedPortProperty = Property<ForwardedPort?>(port)
  val remotePortValueProperty = Property(port.targetPortNumber.toString())

  fun updateStateDependentData(state: ServerSocketPortState) {
    statusProperty.state.set(state)
  }
}

class ForwardedDirectPortUiData(port: ForwardedPort) : ForwardedPortUiData(port)

class ForwardedReversePortUiData(port: ForwardedPort) : ForwardedPortUiData(port)

class ForwardedExposedPortUiData(port: ForwardedPort) : ForwardedPortUiData(port)
