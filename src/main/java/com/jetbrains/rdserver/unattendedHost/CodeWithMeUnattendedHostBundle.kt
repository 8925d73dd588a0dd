package com.jetbrains.rdserver.unattendedHost

import java.text.MessageFormat
import java.util.ResourceBundle

internal object CodeWithMeUnattendedHostBundle {
  private val bundle = ResourceBundle.getBundle("messages.CodeWithMeUnattendedHostBundle")

  // A key the bundle does not hold is its own message
  fun message(key: String, vararg params: Any?): String =
    if (bundle.containsKey(key)) MessageFormat.format(bundle.getString(key), *params) else key
}
