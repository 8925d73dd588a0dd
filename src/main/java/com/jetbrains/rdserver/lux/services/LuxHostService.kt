/*
 * Keeps one flag for the shared instance: postponeWelcomeFrameShowing sets it and logs it, and
 * since its setter is private and sets only true, it then stays set.
 */
package com.jetbrains.rdserver.lux.services

import com.intellij.openapi.diagnostic.Logger

class LuxHostService {
  @Volatile
  var isWelcomeFrameShowingPostponed: Boolean = false
    private set

  fun postponeWelcomeFrameShowing() {
    isWelcomeFrameShowingPostponed = true
    logger.info("Welcome frame showing postponed")
  }

  companion object {
    private val logger = Logger.getInstance(LuxHostService::class.java)
    private val instance = LuxHostService()

    @JvmStatic
    fun getInstance(): LuxHostService = instance
  }
}
