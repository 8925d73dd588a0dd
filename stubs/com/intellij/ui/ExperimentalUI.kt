// Stand-in for the IDE platform that loads this plug-in: the UI settings: whether the new UI is on, and the icons.
package com.intellij.ui

object ExperimentalUI {
  @JvmStatic
  fun isNewUI(): Boolean = NewUiValue.isEnabled()
}

object NewUiValue {
  @Volatile
  private var enabled = false

  fun isEnabled(): Boolean = enabled

  fun overrideNewUiForOneRemDevSession(newUi: Boolean) {
    enabled = newUi
  }
}

// Icons are drawn by nobody here, so there is nothing to load
object IconManager {
  fun activate(loader: Any?) {}
}
