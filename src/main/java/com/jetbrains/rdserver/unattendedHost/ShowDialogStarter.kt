package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.util.application

// Shows a dialog of the running IDE that a further command line names
internal class ShowDialogStarter : ApplicationStarter {
  // Started on its own, there is no IDE to show a dialog in
  override fun main(args: List<String>) {
    StartExitApplication().run()
  }

  override fun canProcessExternalCommandLine(): Boolean = true

  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult =
    ProcessExternalCommandLine(args.getOrNull(1), this)()

  fun invokeAction(actionId: String) {
    application.invokeAndWait { ActionManager.getInstance().executeAction(actionId) }
  }
}
