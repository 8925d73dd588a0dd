// Stand-in for the IDE platform that loads this plug-in: runs a block in a telemetry span.
package com.intellij.platform.diagnostic.telemetry.impl

import io.opentelemetry.api.GlobalOpenTelemetry

inline fun <T> span(name: String, block: () -> T): T {
  val span = GlobalOpenTelemetry.getTracer("platform").spanBuilder(name).startSpan()
  try {
    return span.makeCurrent().use { block() }
  }
  finally {
    span.end()
  }
}
