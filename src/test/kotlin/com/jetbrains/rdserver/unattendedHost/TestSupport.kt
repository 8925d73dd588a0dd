/*
 * Helpers shared by the unattended host tests: free ports, fresh IDE folders, further command
 * lines and captured standard output.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.ide.CommandLineProcessor
import com.intellij.util.application
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking

/**
 * Binding port 0 lets the system pick a free port; the socket is closed before its number is
 * returned.
 */
fun freePort(): Int = ServerSocket(0).use { it.localPort }

// Points the platform's home, config and system folders at fresh ones
fun useFreshIdeFolders(): Path {
  val root = Files.createTempDirectory("ide-test")
  for (name in listOf("home", "config", "system")) {
    System.setProperty("ide.$name.path", root.resolve(name).toString())
  }
  return root
}

// A further command line, as the launcher hands it on
fun processCommandLine(vararg words: String): CliResult =
  runBlocking { CommandLineProcessor.processExternalCommandLine(words.toList(), null).future.await() }

fun captureOut(block: () -> Unit): String {
  val original = System.out
  val buffer = ByteArrayOutputStream()
  // Autoflush is on, so println output reaches the buffer at once; finally restores System.out
  // even when the block throws.
  System.setOut(PrintStream(buffer, true))
  try {
    block()
  }
  finally {
    System.setOut(original)
  }
  return buffer.toString()
}

fun awaitEventThread() = application.invokeAndWait {}
