// Stand-in for the IDE platform that loads this plug-in: the action manager. With no IDE window to act in, an action is printed.
package com.intellij.openapi.actionSystem

class ActionManager {
  fun executeAction(actionId: String) {
    println("Action: $actionId")
  }

  companion object {
    private val instance = ActionManager()

    @JvmStatic
    fun getInstance(): ActionManager = instance
  }
}
