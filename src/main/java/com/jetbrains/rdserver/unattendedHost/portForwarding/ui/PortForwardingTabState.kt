/*
 * Holds the reactive UI state of a port-forwarding tab: flags for saving, remoteness, unsaved
 * changes and input errors, plus three per-kind port lists and one combined list. Ports are routed
 * to a list by their runtime type. Any change to one of the three lists rebuilds the combined list
 * in reverse, direct, exposed order, which matches the order removeForwardedPortAt walks.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedDirectPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedExposedPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedReversePortUiData

data class PortForwardingTabState(
  var isSaving: Boolean = false,
  val hasPorts: Property<Boolean> = Property<Boolean>(false),
  val selectedPort: Property<ForwardedPortUiData?> = Property<ForwardedPortUiData?>(null),
  val reverseForwardPorts: ViewableList<ForwardedPortUiData> = ViewableList<ForwardedPortUiData>(),
  val directForwardPorts: ViewableList<ForwardedPortUiData> = ViewableList<ForwardedPortUiData>(),
  val exposedPorts: ViewableList<ForwardedPortUiData> = ViewableList<ForwardedPortUiData>(),
  val allForwardedPorts: ViewableList<ForwardedPortUiData> = ViewableList<ForwardedPortUiData>(),
  val isRemote: Property<Boolean> = Property<Boolean>(false),
  val hasUnsavedChanges: OptProperty<Boolean> = OptProperty(false),
  var hasNoInputErrors: Property<Boolean> = Property<Boolean>(true)
) {
  /**
   * This order must stay aligned with updateAllForwardedPortsList so that combined indexes map
   * back correctly.
   */
  val allListsForForwardedPorts: List<ViewableList<ForwardedPortUiData>> = listOf(reverseForwardPorts, directForwardPorts, exposedPorts)

  init {
    // Keep the combined list in sync with every change of the individual lists
    for (viewList in allListsForForwardedPorts) {
      // The Eternal lifetime means these subscriptions are never removed, and every add or remove
      // triggers a full rebuild.
      viewList.advise(Lifetime.Eternal) {
        updateAllForwardedPortsList()
      }
    }
  }

  fun addForwardedPort(portData: ForwardedPortUiData) {
    this.findTargetForwardedPortsList(portData).add(portData)
  }

  fun addForwardedPorts(portsData: List<ForwardedPortUiData>) {
    for (portData in portsData) {
      this.addForwardedPort(portData)
    }
  }

  fun removeForwardedPort(portData: ForwardedPortUiData) {
    this.findTargetForwardedPortsList(portData).remove(portData)
  }

  /**
   * Treats index as a position in the three lists concatenated. For example, with sizes 2, 3 and
   * 1, index 3 skips the first list (local index becomes 1) and removes directForwardPorts[1].
   */
  fun removeForwardedPortAt(index: Int): ForwardedPortUiData? {
    var localIndex = index
    for (list in allListsForForwardedPorts) {
      val listSize = list.size
      if (localIndex < listSize) {
        return list.removeAt(localIndex)
      }
      localIndex -= listSize
    }
    // Reached when the index is at or beyond the total size.
    return null
  }

  private fun findTargetForwardedPortsList(portUiData: ForwardedPortUiData): ViewableList<ForwardedPortUiData> {
    // Any other subtype throws IllegalStateException carrying its simple class name.
    return if (portUiData is ForwardedReversePortUiData) reverseForwardPorts else if (portUiData is ForwardedExposedPortUiData) exposedPorts else if (portUiData is ForwardedDirectPortUiData) directForwardPorts else error(portUiData.javaClass.simpleName)
  }

  private fun updateAllForwardedPortsList() {
    // The combined list is rebuilt from scratch rather than patched, so its subscribers see a
    // clear followed by the re-adds.
    this.allForwardedPorts.clear()
    this.allForwardedPorts.addAll(this.reverseForwardPorts)
    this.allForwardedPorts.addAll(this.directForwardPorts)
    this.allForwardedPorts.addAll(this.exposedPorts)
  }
}
