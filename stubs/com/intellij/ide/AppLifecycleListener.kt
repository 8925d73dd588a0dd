// Stand-in for the IDE platform that loads this plug-in: the listener told of the application's life cycle.
package com.intellij.ide

interface AppLifecycleListener {
  fun appFrameCreated(commandLineArgs: List<String>) {}
}
