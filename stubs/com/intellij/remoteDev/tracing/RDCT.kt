// Stand-in for the IDE platform that loads this plug-in: the telemetry scope of remote development.
package com.intellij.remoteDev.tracing

import com.intellij.platform.diagnostic.telemetry.Scope

object RDCT : Scope("remote-dev")
