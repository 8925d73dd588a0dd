// Stand-in for the IDE platform that loads this plug-in: the application, its event thread and its lifetime.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManagerEx
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.awt.EventQueue
import java.awt.GraphicsEnvironment

interface Application : ComponentManagerEx {
  val isHeadlessEnvironment: Boolean

  fun invokeLater(runnable: Runnable)

  fun invokeAndWait(runnable: Runnable)

  fun exit(force: Boolean, exitConfirmed: Boolean, restart: Boolean)
}

class ApplicationImpl : Application {
  val lifetime = LifetimeDefinition()

  override val isHeadlessEnvironment: Boolean get() = GraphicsEnvironment.isHeadless()

  override fun invokeLater(runnable: Runnable) = EventQueue.invokeLater(runnable)

  override fun invokeAndWait(runnable: Runnable) {
    if (EventQueue.isDispatchThread()) runnable.run() else EventQueue.invokeAndWait(runnable)
  }

  // Ends the application's lifetime: what is bound to it closes, and the launcher ends the process
  override fun exit(force: Boolean, exitConfirmed: Boolean, restart: Boolean) {
    lifetime.terminate()
  }

  // A service is the instance that its class's getInstance() hands out
  override suspend fun <T : Any> getServiceAsync(serviceClass: Class<T>): T =
    serviceClass.cast(serviceClass.getMethod("getInstance").invoke(null))
}

object ApplicationManager {
  private val application = ApplicationImpl()

  @JvmStatic
  fun getApplication(): Application = application
}
