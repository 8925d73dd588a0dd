package com.jetbrains.rdserver.portForwarding.utils

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort

object ForwardedPortUtil {
  // A port that is not TCP, or that the IDE forwards for itself, is not the user's to see
  fun isNonUserTcpPort(port: ForwardedPort): Boolean = !port.isTcp || port.isForwardedByIde
}
