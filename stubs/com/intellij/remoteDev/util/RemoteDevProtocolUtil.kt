// Stand-in for the IDE platform that loads this plug-in: the links a remote client joins a host by. Each value of the
// connection goes into the link, URL-encoded.
package com.intellij.remoteDev.util

import java.net.URLEncoder

class SshLinkConnectionDetails(
  private val ideHome: String,
  private val projectPath: String,
  private val host: String?,
  private val port: Int?,
  private val user: String?,
) {
  fun toParams(): Map<String, String> =
    listOf("ideHome" to ideHome, "projectPath" to projectPath, "host" to host, "port" to port?.toString(), "user" to user)
      .mapNotNull { (name, value) -> value?.let { name to it } }
      .toMap()
}

object RemoteDevProtocolUtil {
  fun createHttpUrl(params: Map<String, String>): String = "https://remote-dev.example/join#" + query(params)

  fun createGatewayUrl(params: Map<String, String>): String = "remote-dev://connect#" + query(params)

  private fun query(params: Map<String, String>): String =
    params.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, Charsets.UTF_8)}" }
}
