// Stand-in for the IDE platform that loads this plug-in: the settings dialog, printed instead of shown.
package com.intellij.openapi.options

import com.intellij.openapi.project.Project

interface Configurable {
  fun disposeUIResources()
}

interface ConfigurableGroup

class ShowSettingsUtil {
  fun editConfigurable(project: Project, configurable: Configurable) {
    println("Settings dialog: $configurable")
  }

  fun showSettingsDialog(project: Project, vararg groups: ConfigurableGroup) {
    println("Settings dialog: ${groups.size} groups")
  }

  companion object {
    private val instance = ShowSettingsUtil()

    @JvmStatic
    fun getInstance(): ShowSettingsUtil = instance
  }
}
