/*
 * Gradle plugin that registers a hook to inject the service dependency and wires two tasks:
 * fastCode depends on createDexFile, which depends on the Android debug dex task. When
 * createDexFile is configured, it finds that dex task by one of two names, fails if neither
 * exists, and feeds the dex task's output directory into the merge task's inputs.
 */
package org.zenvavan

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.tasks.TaskContainer
import kotlin.reflect.KClass

class FastCodePlugin : Plugin<Project> {
    override fun apply(project: Project) {
        addService(project)
        project.tasks.register(FastCode::class) { it.dependsOn("createDexFile") }
        project.tasks.register(CreateDexFile::class) { task ->
            /* The debug dex task is named either dexBuilderDebug or
             * transformClassesWithDexBuilderForDebug, depending on the
             * Android Gradle Plugin version; either works */
            val dexTask = project.tasks.firstOrNull {
                it.name == "dexBuilderDebug" || it.name == "transformClassesWithDexBuilderForDebug"
            } ?: throw IllegalStateException("This version of the android gradle plugin is unsupported\nUnable to find android dex task (dexBuilderDebug/transformClassesWithDexBuilderForDebug)")
            task.dependsOn(dexTask)

            val dexOutputs = dexTask.outputs.files
            // For dexBuilderDebug, the first output path containing project_dex_archive is used;
            // for the transform task, the subdirectory 0 of its first output.
            val dexDir = if (dexTask.name == "dexBuilderDebug") {
                dexOutputs.firstOrNull { it.path.contains("project_dex_archive") }
                        ?: errorOut("Unable to find identify output path for $dexTask ")
            } else {
                dexOutputs.first().toPath().resolve("0")
            }

            print(dexDir)
            task.inputDir.from(dexDir)
        }
    }

    private fun errorOut(specialMessage: String): Nothing
            = throw IllegalStateException("""This version of the Android Gradle Plugin is unsupported
                |$specialMessage""".trimMargin())

    private fun addService(project: Project) {
        project.gradle.addListener(DependencyInjector(project))
    }

    // Registers the task under the class name with its first letter lowercased
    private fun <T : Task> TaskContainer.register(kClass: KClass<T>, action: (T) -> Unit = {}) {
        // E.g. FastCode becomes fastCode and CreateDexFile becomes createDexFile, the name
        // fastCode depends on.
        register(kClass.simpleName!!.decapitalize(), kClass.java, action)
    }
}
