/*
 * Creates the given directory with any missing parents; an existing directory is not an error.
 */
package com.jetbrains.rdserver.unattendedHost

import java.nio.file.Files
import java.nio.file.Path

internal class ProcessExternalCommandLineCreateDirectories(private val userProvidedDist: Path) {
  fun run(): Path? {
    return Files.createDirectories(userProvidedDist)
  }
}
