// Stand-in for the IDE platform that loads this plug-in: the IDE's own starter, which opens the project that its arguments name.
package com.intellij.idea

import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.CommandLineProcessor
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModernApplicationStarter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

open class IdeStarter : ModernApplicationStarter() {
  override val isHeadless: Boolean get() = false

  override suspend fun start(args: List<String>) {
    val publisher = object : AppLifecycleListener {}
    coroutineScope {
      openProjectIfNeeded(args, ApplicationManager.getApplication(), this, publisher)
    }
  }

  protected open suspend fun openProjectIfNeeded(
    args: List<String>,
    app: Application,
    coroutineScope: CoroutineScope,
    publisher: AppLifecycleListener
  ) {
    if (args.isEmpty()) return
    CommandLineProcessor.processExternalCommandLine(args, null).future.await().message()?.let(::println)
  }
}
