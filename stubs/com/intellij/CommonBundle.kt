// Stand-in for the IDE platform that loads this plug-in: the platform's common messages. It holds none, so a key is its own text.
package com.intellij

object CommonBundle {
  fun message(key: String): String = key
}
