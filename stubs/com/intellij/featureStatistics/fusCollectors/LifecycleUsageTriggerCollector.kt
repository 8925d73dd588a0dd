// Stand-in for the IDE platform that loads this plug-in: usage statistics, which this stand-in does not collect.
package com.intellij.featureStatistics.fusCollectors

object LifecycleUsageTriggerCollector {
  fun onIdeStart() {}
}
