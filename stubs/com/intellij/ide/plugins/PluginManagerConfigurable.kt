// Stand-in for the IDE platform that loads this plug-in: the plug-ins settings page.
package com.intellij.ide.plugins

import com.intellij.openapi.options.Configurable

class PluginManagerConfigurable : Configurable {
  override fun disposeUIResources() {}

  override fun toString(): String = "Plugins"
}
