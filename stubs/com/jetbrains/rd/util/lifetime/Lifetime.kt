// Stand-in for the IDE platform that loads this plug-in: lifetimes: what is bound to one runs when its definition is terminated.
package com.jetbrains.rd.util.lifetime

open class Lifetime {
  private val terminationActions = mutableListOf<() -> Unit>()
  private var terminated = false

  fun onTermination(action: () -> Unit) {
    synchronized(terminationActions) {
      if (!terminated) {
        terminationActions.add(action)
        return
      }
    }
    action()
  }

  protected fun terminateLifetime() {
    val actions = synchronized(terminationActions) {
      if (terminated) return
      terminated = true
      terminationActions.reversed()
    }
    actions.forEach { it() }
  }

  companion object {
    val Eternal: Lifetime = Lifetime()
  }
}

class LifetimeDefinition : Lifetime() {
  fun terminate() = terminateLifetime()
}
