// Stand-in for the IDE platform that loads this plug-in: the application's lifetime.
package com.intellij.openapi.rd.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationImpl
import com.jetbrains.rd.util.lifetime.Lifetime

fun Application.getLifetime(): Lifetime = (this as ApplicationImpl).lifetime
