// Stand-in for the IDE platform that loads this plug-in: a port that the platform forwards between host and client.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import javax.swing.Icon

// How a port is forwarded: a host port to the client, a client port to the host, or exposed by a URL
enum class PortConfiguration { DIRECT, PER_CLIENT_REVERSED, EXPOSED }

fun PortConfiguration.isPerClientReversedForwardedPort(): Boolean = this == PortConfiguration.PER_CLIENT_REVERSED

fun PortConfiguration.isExposedPort(): Boolean = this == PortConfiguration.EXPOSED

class ForwardedPort(
  val configuration: PortConfiguration,
  val targetPortNumber: Int,
  var name: String? = null,
  var description: String? = null,
  var icon: Icon? = null,
  var tooltip: String? = null,
  var isReadOnly: Boolean = false,
  var readOnlyReason: String? = null,
  var exposedUrl: String? = null,
  var state: ServerSocketPortState = ServerSocketPortState.STARTING,
  // A port that is not TCP, or that the IDE forwards for its own use
  val isTcp: Boolean = true,
  val isForwardedByIde: Boolean = false,
) {
  override fun toString(): String = "$configuration port $targetPortNumber"
}
