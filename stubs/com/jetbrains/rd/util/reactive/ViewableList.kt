// Stand-in for the IDE platform that loads this plug-in: a mutable list whose advised handlers run on each change.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

class ViewableList<T> : AbstractMutableList<T>() {
  private val items = ArrayList<T>()
  private val handlers = CopyOnWriteArrayList<() -> Unit>()

  fun advise(lifetime: Lifetime, handler: () -> Unit) {
    handlers.add(handler)
    lifetime.onTermination { handlers.remove(handler) }
  }

  override val size: Int get() = items.size

  override fun get(index: Int): T = items[index]

  override fun add(index: Int, element: T) {
    items.add(index, element)
    changed()
  }

  override fun removeAt(index: Int): T = items.removeAt(index).also { changed() }

  override fun set(index: Int, element: T): T = items.set(index, element).also { changed() }

  private fun changed() = handlers.forEach { it() }
}
