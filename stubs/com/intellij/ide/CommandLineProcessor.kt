// Stand-in for the IDE platform that loads this plug-in: the platform's handling of a command line sent to the running IDE.
package com.intellij.ide

import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Path
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

object CommandLineProcessor {
  class Result(val future: Deferred<CliResult>)

  // The starter named by the first word takes the line; else the first word is a project to open
  suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): Result {
    val starter = args.firstOrNull()?.let { ApplicationStarter.findStarter(it) }
    val result = when {
      starter == null -> openProject(args.firstOrNull(), currentDirectory)
      starter.canProcessExternalCommandLine() -> starter.processExternalCommandLine(args, currentDirectory)
      else -> CliResult(1, "'${args[0]}' takes no command line")
    }
    return Result(CompletableDeferred(result))
  }

  private fun openProject(path: String?, currentDirectory: String?): CliResult {
    if (path == null) return CliResult(1, "No project given")
    return try {
      ProjectManager.getInstance().loadAndOpenProject(Path.of(currentDirectory ?: "").resolve(path).toAbsolutePath().toString())
      CliResult.OK
    }
    catch (e: IllegalArgumentException) {
      CliResult(1, e.message)
    }
  }
}
