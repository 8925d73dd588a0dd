// Stand-in for the IDE platform that loads this plug-in: the look-and-feel manager; with no window to repaint, it keeps which UI it applied.
package com.intellij.ide.ui.laf

import com.intellij.ide.ui.LafManager
import com.intellij.ui.ExperimentalUI

class LafManagerImpl : LafManager() {
  @Volatile
  var isNewUiApplied: Boolean = false
    private set

  override fun updateUI() {
    isNewUiApplied = ExperimentalUI.isNewUI()
  }

  companion object {
    private val instance = LafManagerImpl()

    @JvmStatic
    fun getInstance(): LafManagerImpl = instance
  }
}
