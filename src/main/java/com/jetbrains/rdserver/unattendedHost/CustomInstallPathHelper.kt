package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path

// Where the user names an install folder of their own, the IDE home is linked into it
internal object CustomInstallPathHelper {
  const val INSTALL_PATH_SETTING = "unattended.host.install.path"

  fun checkPath() {
    val userProvidedDist = System.getProperty(INSTALL_PATH_SETTING)?.let { Path.of(it) } ?: return
    ProcessExternalCommandLineCreateDirectories(userProvidedDist).run()
    val ideHome = Path.of(PathManager.getHomePath())
    val linkPath = userProvidedDist.resolve(ideHome.fileName)
    if (!Files.exists(linkPath, LinkOption.NOFOLLOW_LINKS)) {
      ProcessExternalCommandLineCreateSymlink(linkPath, ideHome).run()
    }
  }
}
