// Stand-in for the IDE platform that loads this plug-in: the key of a piece of user data.
package com.intellij.openapi.util

class Key<T> private constructor(private val name: String) {
  override fun toString(): String = name

  companion object {
    @JvmStatic
    fun <T> create(name: String): Key<T> = Key(name)
  }
}
