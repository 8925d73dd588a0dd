/*
 * Asks the running IntelliJ platform application to exit.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.ApplicationManager

internal class StartExitApplication {
    fun run() {
        // The flags mean the exit is not forced, is treated as already confirmed, and does not
        // restart.
        ApplicationManager.getApplication().exit(false, true, false)
    }
}
