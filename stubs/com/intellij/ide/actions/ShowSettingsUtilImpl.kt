// Stand-in for the IDE platform that loads this plug-in: the settings groups. No settings page is shown here, so there are none.
package com.intellij.ide.actions

import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.project.Project

object ShowSettingsUtilImpl {
  fun getConfigurableGroups(project: Project, withIdeSettings: Boolean): Array<ConfigurableGroup> = emptyArray()
}
