/*
 * Checks the show-dialog starter in two ways: as a further command line, and when started on its
 * own.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.rd.util.getLifetime
import com.intellij.util.application
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ShowDialogStarterTest {
  @Test
  fun `an unknown dialog shows the error dialog and fails with 1`() {
    lateinit var result: CliResult
    // The second word names the dialog; an unknown one must print a line that starts with "Error
    // dialog" and ends with the result's message.
    val printed = captureOut { result = processCommandLine("show-dialog", "no-such-dialog") }
    assertEquals(1, result.exitCode())
    assertTrue(printed.lines().any { it.startsWith("Error dialog") && it.endsWith(result.message()!!) })
  }

  @Test
  fun `started on its own, it exits the application`() {
    var exited = false
    // Termination of the application lifetime is what counts as having exited.
    application.getLifetime().onTermination { exited = true }
    ApplicationStarter.findStarter("show-dialog")!!.main(listOf("show-dialog"))
    assertTrue(exited)
  }
}
