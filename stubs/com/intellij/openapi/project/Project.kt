// Stand-in for the IDE platform that loads this plug-in: an open project and its user data.
package com.intellij.openapi.project

import com.intellij.openapi.util.Key
import java.util.concurrent.ConcurrentHashMap

class Project(val basePath: String?) {
  private val userData = ConcurrentHashMap<Key<*>, Any>()

  fun <T> putUserData(key: Key<T>, value: T?) {
    if (value == null) userData.remove(key) else userData[key] = value
  }

  @Suppress("UNCHECKED_CAST")
  fun <T> getUserData(key: Key<T>): T? = userData[key] as T?
}
