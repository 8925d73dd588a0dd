// Stand-in for the IDE platform that loads this plug-in: the IDE's log, written to standard error (trace is off).
package com.intellij.openapi.diagnostic

class Logger private constructor(private val category: String) {
  fun trace(message: String) {}

  fun info(message: String) = log("INFO", message)

  fun warn(message: String) = log("WARN", message)

  fun error(message: String, t: Throwable? = null) {
    log("ERROR", message)
    t?.printStackTrace()
  }

  private fun log(level: String, message: String) = System.err.println("$level [$category] $message")

  companion object {
    @JvmStatic
    fun getInstance(cls: Class<*>): Logger = Logger(cls.name)
  }
}
