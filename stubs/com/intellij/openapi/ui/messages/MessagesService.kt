// Stand-in for the IDE platform that loads this plug-in: the message dialog service; a dialog is printed and its first option taken.
package com.intellij.openapi.ui.messages

import com.intellij.openapi.project.Project
import javax.swing.Icon

class MessagesService {
  fun showMessageDialog(
    project: Project?,
    message: String,
    title: String,
    options: Array<String>,
    icon: Icon?,
    doNotAskOption: Any?,
  ): Int {
    println("Dialog [$title]: $message ${options.joinToString(prefix = "[", postfix = "]")}")
    return 0
  }

  companion object {
    private val instance = MessagesService()

    @JvmStatic
    fun getInstance(): MessagesService = instance
  }
}
