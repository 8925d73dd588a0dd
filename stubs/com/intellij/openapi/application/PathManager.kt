// Stand-in for the IDE platform that loads this plug-in: the IDE's folders. The settings ide.home.path, ide.config.path and
// ide.system.path name them; by default they are folders under the temporary folder.
package com.intellij.openapi.application

import java.nio.file.Files
import java.nio.file.Path

object PathManager {
  @JvmStatic
  fun getHomePath(): String = folder("ide.home.path", "home").toString()

  @JvmStatic
  fun getConfigDir(): Path = folder("ide.config.path", "config")

  @JvmStatic
  fun getSystemDir(): Path = folder("ide.system.path", "system")

  private fun folder(setting: String, name: String): Path {
    val path = System.getProperty(setting)?.let { Path.of(it) } ?: Path.of(System.getProperty("java.io.tmpdir"), "ide-host", name)
    return Files.createDirectories(path)
  }
}
