// Stand-in for the IDE platform that loads this plug-in: reactive values.
package com.jetbrains.rd.util.reactive

open class Property<T>(@Volatile var value: T) {
  fun set(newValue: T) {
    value = newValue
  }
}

class OptProperty<T : Any>(value: T?) : Property<T?>(value)
