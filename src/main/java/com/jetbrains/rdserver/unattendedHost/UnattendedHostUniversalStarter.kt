/*
 * Starts the IDE as an unattended remote-development host: it runs shared host setup, then hands
 * the remaining arguments to a delegate starter. Both premain and start recompute the cleaned
 * arguments and choose the delegate separately. Delegates that are not modern starters run their
 * main on a coroutine context matching their required modality. External command lines are cleaned
 * the same way before processing.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.ide.CommandLineProcessor
import com.intellij.idea.IdeStarter
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.application.asContextElement
import com.jetbrains.rdserver.ports.DefaultPorts
import com.jetbrains.rdserver.ports.Port
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

open class UnattendedHostUniversalStarter : ModernApplicationStarter() {
  /**
   * The leading command argument is dropped before remote-dev arguments are stripped.
   */
  private fun getCleanedArguments(args: List<String>) =
    UnattendedStarterUtil.stripRemoteDevArguments(args.drop(1)).toList()

  // The first remaining argument selects a registered starter; the IDE starter is the fallback
  private fun getDelegateStarter(args: List<String>): ApplicationStarter {
    return args.getOrNull(0)?.let { ApplicationStarter.findStarter(it) } ?: IdeStarter()
  }

  /**
   * Subclasses may override the port passed to host setup in start.
   */
  open val defaultPort: Port = DefaultPorts.UNATTENDED_HOST

  override fun premain(args: List<String>) {
    UnattendedStarterUtil.premain()
    val cleanedArguments = getCleanedArguments(args)

    val delegate = getDelegateStarter(cleanedArguments)
    delegate.premain(cleanedArguments)
  }

  /**
   * Subclass hook that runs after host setup and before the delegate is chosen; it receives the
   * cleaned arguments.
   */
  open suspend fun beforeDelegatingInStart(args: List<String>) {}

  override suspend fun start(args: List<String>) {
    // Host setup gets the arguments without the leading command but with remote-dev arguments
    // still present.
    UnattendedStarterUtil.start(defaultPort, args.drop(1))

    val cleanArgs = getCleanedArguments(args)
    beforeDelegatingInStart(cleanArgs)
    val delegate = getDelegateStarter(cleanArgs)
    if (delegate is ModernApplicationStarter) {
      delegate.start(cleanArgs)
    } else {
      // NOT_IN_EDT keeps the caller's context, ANY_MODALITY uses the EDT with any modality, and
      // every other value uses the plain EDT.
      val context = when (delegate.requiredModality) {
        ApplicationStarter.NOT_IN_EDT -> EmptyCoroutineContext
        ApplicationStarter.ANY_MODALITY -> Dispatchers.EDT +
                                         ModalityState.any().asContextElement()
        else -> Dispatchers.EDT
      }

      withContext(context) {
        delegate.main(cleanArgs)
      }
    }
  }

  override val isHeadless: Boolean = false

  override fun canProcessExternalCommandLine(): Boolean {
    return true
  }

  override suspend fun processExternalCommandLine(
    args: List<String>,
    currentDirectory: String?
  ): CliResult {
    // Suspends until the command-line processor's future completes.
    return CommandLineProcessor.processExternalCommandLine(getCleanedArguments(args), currentDirectory).future.await()
  }
}
