package com.jetbrains.rdserver.links.publishing

import com.intellij.openapi.application.PathManager
import java.nio.file.Files

// Publishes the links of this host in the system folder, for tools on this machine to read
class LinkPublisher {
  fun publish(joinLink: String, gatewayLink: String) {
    Files.writeString(PathManager.getSystemDir().resolve(LINKS_FILE_NAME), "$joinLink\n$gatewayLink\n")
  }

  companion object {
    const val LINKS_FILE_NAME = "remote-dev-links.txt"

    private val instance = LinkPublisher()

    @JvmStatic
    fun getInstance(): LinkPublisher = instance
  }
}
