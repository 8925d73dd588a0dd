/*
 * Command-line helpers that print to standard output. A bad line prints its message and the usage,
 * then returns exit code 1. A good start prints its links between two rules of 72 asterisks.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import java.net.NetworkInterface
import org.apache.commons.cli.HelpFormatter
import org.apache.commons.cli.Options

data class OptionWithError(val value: String, val error: String? = null)

internal fun buildNoLobbyStarterCliOptions(): Options = UnattendedStarterUtil.buildCommonRemoteModeCliOptions()

internal fun printHelpAndExitWithError(message: String, options: Options): CliResult {
  println(message)
  HelpFormatter().printHelp("${UnattendedHostStarter.cliPrefix} ${UnattendedHostStarter.canonicalCommandName}", options)
  /**
   * Exit code 1 is what the tests expect for an unknown option.
   */
  return CliResult(1, message)
}

internal fun prettyPrintLinks(directLink: String, joinLink: String?, gatewayLink: String?, errors: List<String>) {
  val rule = "*".repeat(72)
  println(rule)
  println("Direct link: $directLink")
  // A null join or gateway link is left out, while the direct link is always printed; any errors
  // follow the closing rule.
  joinLink?.let { println("Join link: $it") }
  gatewayLink?.let { println("Gateway link: $it") }
  println(rule)
  errors.forEach { println(it) }
}

// The first address of this machine that another machine can reach it by
internal fun getSshHostAddress(): String =
  NetworkInterface.networkInterfaces().toList().flatMap { it.inetAddresses().toList() }
    .firstOrNull { !it.isLoopbackAddress && !it.isLinkLocalAddress }?.hostAddress
  ?: throw IllegalStateException("This machine has no address but loopback")

/**
 * A missing or blank user.name property throws rather than yielding an empty name.
 */
internal fun getUserName(): String =
  System.getProperty("user.name")?.takeIf { it.isNotBlank() } ?: throw IllegalStateException("The user name is unknown")
