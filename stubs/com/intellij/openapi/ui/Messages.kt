// Stand-in for the IDE platform that loads this plug-in: message dialogs, printed instead of shown.
package com.intellij.openapi.ui

object Messages {
  @JvmStatic
  fun showErrorDialog(message: String, title: String) {
    println("Error dialog [$title]: $message")
  }
}
