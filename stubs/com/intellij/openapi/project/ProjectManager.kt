// Stand-in for the IDE platform that loads this plug-in: the project manager. A project is a folder; opening one is printed.
package com.intellij.openapi.project

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

class ProjectManager {
  val defaultProject = Project(null)

  val openProjects: MutableList<Project> = CopyOnWriteArrayList()

  fun loadAndOpenProject(path: String): Project {
    require(Files.isDirectory(Path.of(path))) { "Not a project folder: $path" }
    println("Project opened: $path")
    return Project(path).also { openProjects.add(it) }
  }

  companion object {
    private val instance = ProjectManager()

    @JvmStatic
    fun getInstance(): ProjectManager = instance
  }
}
