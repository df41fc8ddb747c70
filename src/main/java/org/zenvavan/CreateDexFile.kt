/*
 * Gradle task that merges every .dex file under its input directories into one indexed dex output
 * with D8. Inputs are tracked by relative path, and the minimum API level comes from the Android
 * default config when the task is created.
 */
package org.zenvavan

import com.android.tools.r8.D8
import com.android.tools.r8.D8Command
import com.android.tools.r8.OutputMode
import org.gradle.api.DefaultTask
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction

open class CreateDexFile : DefaultTask() {
    @get:InputFiles
    @get:PathSensitive(PathSensitivity.RELATIVE)
    val inputDir: ConfigurableFileCollection = project.files()

    @OutputDirectory
    val dexFinal: DirectoryProperty = directoryProperty("dex/final")
    private val minSdkVersion = project.androidExt.defaultConfig.minSdkVersion!!.apiLevel

    @TaskAction
    fun run() {
        val files = inputDir.asFileTree.filter { it.extension == "dex" }.map { it.toPath() }
        val command = D8Command.builder().let {
            it.setMinApiLevel(minSdkVersion)
            // Desugaring is turned off, so D8 only merges the input dex code.
            it.setDisableDesugaring(true)
            it.addProgramFiles(files)
            it.setOutput(dexFinal.get().asPath, OutputMode.DexIndexed)
            it.build()
        }

        D8.run(command)
    }
}
