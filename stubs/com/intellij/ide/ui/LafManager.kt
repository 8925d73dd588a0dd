// Stand-in for the IDE platform that loads this plug-in: the look-and-feel manager.
package com.intellij.ide.ui

import com.intellij.ide.ui.laf.LafManagerImpl

abstract class LafManager {
  abstract fun updateUI()

  companion object {
    @JvmStatic
    fun getInstance(): LafManager = LafManagerImpl.getInstance()
  }
}
