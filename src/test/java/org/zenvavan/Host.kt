/*
 * Builds test Android app projects with the real Android plug-in and the fastcode plug-in, and
 * fakes the output of dexBuilderDebug with D8. It runs task actions directly instead of through a
 * build. Callers run app, then dexSamples, then createDexFile, which reads the archive folder, and
 * then fastCode. The init block prepares the Gradle jar folder when the object is first used.
 */
package org.zenvavan

import com.android.tools.r8.D8
import com.android.tools.r8.D8Command
import com.android.tools.r8.OutputMode
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import java.io.File
import java.nio.file.Files
import java.util.Properties
import java.util.zip.ZipFile

// Plays Gradle's and the Android plug-in's part, as ../shared/HOST.md says.
object Host {
    /**
     * The compiled sample classes, which also serve as the expected class set; the listing throws
     * if the folder is missing, for example before the tests are compiled.
     */
    val samples = File("target/test-classes/org/firstinspires/ftc/teamcode").listFiles()!!.toList()
    /**
     * The path is relative to the project folder, and the first test expects createDexFile to take
     * exactly this folder as its input.
     */
    const val archive = "build/intermediates/project_dex_archive/debug/dexBuilderDebug/out"

    init {
        // The copied Gradle jar's folder must look like a Gradle installation.
        val lib = File("target/gradle/lib")
        val jar = File(lib, "gradle-api-8.10.2.jar").absoluteFile
        File(lib, "plugins").mkdir()
        ZipFile(jar).use { zip ->
            for (e in zip.entries()) if (e.name.endsWith("-classpath.properties")) {
                val module = File(lib, e.name.replace("classpath.properties", "8.10.2.jar"))
                // The exists check lets later runs keep links made earlier, since
                // createSymbolicLink throws if the file already exists.
                if (!module.exists()) Files.createSymbolicLink(module.toPath(), jar.toPath())
                Properties().apply { load(zip.getInputStream(e)) }.getProperty("runtime").split(',')
                        .forEach { File(lib, it).createNewFile() }
            }
        }
    }

    fun app(evaluate: Boolean = true): Project {
        // Each call gets a new folder under target, so tests never share build outputs.
        val dir = Files.createTempDirectory(File("target").toPath(), "app").toFile()
        val project = ProjectBuilder.builder().withProjectDir(dir).build()
        project.pluginManager.apply("com.android.application")
        project.androidExt.apply {
            namespace = "org.firstinspires.ftc.teamcode"
            compileSdk = 34
            defaultConfig.minSdk = 24
        }
        project.pluginManager.apply("org.zenvavan.fastcode")
        // Evaluation runs the afterEvaluate hooks, and the first test skips it to see
        // createDexFile fail.
        if (evaluate) (project as ProjectInternal).evaluate()
        return project
    }

    /** Dexes the samples per class into the project dex archive, as dexBuilderDebug does. */
    fun dexSamples(project: Project): File {
        val out = project.file(archive)
        // Intermediate output with DexFilePerClassFile writes one dex file per class, which is the
        // archive layout that createDexFile merges; the min API of 24 matches minSdk.
        D8.run(D8Command.builder().addProgramFiles(samples.map { it.toPath() }).setIntermediate(true)
                .setMinApiLevel(24).setOutput(out.apply { mkdirs() }.toPath(), OutputMode.DexFilePerClassFile).build())
        return out
    }

    /** The example: `gradlew fastCode --ip=<args[0]>` on a new app. */
    @JvmStatic
    fun main(args: Array<String>) {
        val project = app()
        dexSamples(project)
        run(project.tasks.getByName("createDexFile"))
        run((project.tasks.getByName("fastCode") as FastCode).apply { ip = args[0] })
        println("\nMerged dex: ${project.file("build/dex/final/classes.dex")}")
        kotlin.system.exitProcess(0) // Gradle's threads keep running
    }

    fun run(task: Task) {
        // Only the output folders are created before the actions run; dependencies and up-to-date
        // checks are not run, so callers must order the tasks themselves.
        task.outputs.files.forEach { it.mkdirs() }
        task.actions.forEach { it.execute(task) }
    }
}
