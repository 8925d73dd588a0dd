// Stand-in for the IDE platform that loads this plug-in: the reflective calls, resolved by method id to JDK methods.
package com.jetbrains.codeWithMe.model

import java.lang.reflect.Method

object ReflectionUtil {
  private val readProperty: Method = System::class.java.getMethod("getProperty", String::class.java)
  private val writeProperty: Method = System::class.java.getMethod("setProperty", String::class.java, String::class.java)

  private val methods = mapOf(
    8627195401032758510L to readProperty,
    7745821533916227625L to readProperty,
    -9082325309229429777L to writeProperty,
  )

  @JvmStatic
  fun packArguments(vararg arguments: Any?): Array<Any?> = arrayOf(*arguments)

  @JvmStatic
  fun findMethod(id: Long, key: Long): Method = methods[id] ?: throw NoSuchMethodException(id.toString())

  @JvmStatic
  fun resolveMethod(id: Long, key: Long): Method = findMethod(id, key)
}
