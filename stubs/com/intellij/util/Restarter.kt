// Stand-in for the IDE platform that loads this plug-in: the restarter, which keeps the arguments that a restart passes on.
package com.intellij.util

object Restarter {
  @Volatile
  private var mainAppArgs: List<String> = emptyList()

  fun setMainAppArgs(args: List<String>) {
    mainAppArgs = args
  }
}
