// Stand-in for the IDE platform that loads this plug-in: starters, found by their command id in the plug-in's META-INF/plugin.xml.
package com.intellij.openapi.application

import com.intellij.ide.CliResult
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

interface ApplicationStarter {
  val isHeadless: Boolean get() = true

  val requiredModality: Int get() = NON_MODAL

  fun premain(args: List<String>) {}

  fun main(args: List<String>) {}

  fun canProcessExternalCommandLine(): Boolean = false

  suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult =
    throw UnsupportedOperationException("${javaClass.name} takes no command line")

  companion object {
    const val NON_MODAL: Int = 1
    const val ANY_MODALITY: Int = 2
    const val NOT_IN_EDT: Int = 3

    // Looks the id up among the appStarter entries of every META-INF/plugin.xml on the class path
    fun findStarter(id: String): ApplicationStarter? {
      val loader = ApplicationStarter::class.java.classLoader
      for (url in loader.getResources("META-INF/plugin.xml")) {
        val entries = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
          .getElementsByTagName("appStarter")
        for (i in 0 until entries.length) {
          val entry = entries.item(i) as Element
          if (entry.getAttribute("id") == id) {
            return Class.forName(entry.getAttribute("implementation"), true, loader)
              .getDeclaredConstructor().newInstance() as ApplicationStarter
          }
        }
      }
      return null
    }
  }
}

abstract class ModernApplicationStarter : ApplicationStarter {
  abstract suspend fun start(args: List<String>)
}
