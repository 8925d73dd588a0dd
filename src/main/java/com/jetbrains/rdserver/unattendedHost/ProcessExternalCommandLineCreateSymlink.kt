/*
 * Creates a symbolic link at linkPath that points to ideHome.
 */
package com.jetbrains.rdserver.unattendedHost

import java.nio.file.Files
import java.nio.file.Path

internal class ProcessExternalCommandLineCreateSymlink(
  private val linkPath: Path,
  private val ideHome: Path,
) {
  fun run(): Path? {
    // Throws if something already exists at linkPath.
    return Files.createSymbolicLink(linkPath, ideHome)
  }
}
