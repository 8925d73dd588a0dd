// Stand-in for the IDE platform that loads this plug-in: its launcher. It starts the starter that the first argument names,
// then reads further command lines from standard input, one a line, as a second launch would send them.
package com.intellij.idea

import com.intellij.ide.CommandLineProcessor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.rd.util.getLifetime
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

object Main {
  @JvmStatic
  fun main(args: Array<String>) {
    val app = ApplicationManager.getApplication()
    val exited = CountDownLatch(1)
    app.getLifetime().onTermination { exited.countDown() }

    val arguments = args.toList()
    val starter = arguments.firstOrNull()?.let { ApplicationStarter.findStarter(it) } ?: IdeStarter()
    try {
      starter.premain(arguments)
      runBlocking {
        if (starter is ModernApplicationStarter) starter.start(arguments) else starter.main(arguments)
      }
    }
    catch (e: Throwable) {
      System.err.println("Start failed: $e")
      exitProcess(1)
    }

    thread(isDaemon = true, name = "command lines") {
      val currentDirectory = System.getProperty("user.dir")
      System.`in`.bufferedReader().forEachLine { line ->
        val words = line.split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) return@forEachLine
        try {
          val result = runBlocking { CommandLineProcessor.processExternalCommandLine(words, currentDirectory).future.await() }
          println("Exit code: ${result.exitCode()}")
          result.message()?.let(::println)
        }
        catch (e: Exception) {
          println("Command line failed: $e")
        }
      }
      app.exit(false, true, false)
    }
    exited.await()
    exitProcess(0)
  }
}
