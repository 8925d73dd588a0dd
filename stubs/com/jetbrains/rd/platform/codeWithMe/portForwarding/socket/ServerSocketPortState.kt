// Stand-in for the IDE platform that loads this plug-in: the state of a forwarded port's server socket.
package com.jetbrains.rd.platform.codeWithMe.portForwarding.socket

enum class ServerSocketPortState { STARTING, LISTENING, CLOSED, FAILED }
