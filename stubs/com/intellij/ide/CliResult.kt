// Stand-in for the IDE platform that loads this plug-in: the result of a command line.
package com.intellij.ide

class CliResult(private val exitCode: Int, private val message: String?) {
  fun exitCode(): Int = exitCode

  fun message(): String? = message

  companion object {
    @JvmField
    val OK = CliResult(0, null)
  }
}
