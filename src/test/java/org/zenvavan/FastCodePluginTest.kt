/*
 * Tests the fastcode plug-in on throwaway Android app projects built by Host. They cover the task
 * wiring, the single added service dependency, merging the per-class dex archive into one
 * classes.dex, and sending op modes and dex over a socket. Each test builds its own project. The
 * sending test plays the robot's side with a local ServerSocket on PORT.
 */
package org.zenvavan

import org.gradle.api.GradleException
import org.jf.dexlib2.DexFileFactory
import org.jf.dexlib2.Opcodes
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.io.DataInputStream
import java.io.File
import java.net.ServerSocket

class FastCodePluginTest {
    @Test
    fun applyingRegistersTheTasks() {
        val project = Host.app()
        val createDexFile = project.tasks.getByName("createDexFile") as CreateDexFile
        assertEquals(setOf("createDexFile"), project.tasks.getByName("fastCode").dependsOn)
        assertTrue(project.tasks.getByName("dexBuilderDebug") in createDexFile.dependsOn)
        assertEquals(setOf(project.file(Host.archive)), createDexFile.inputDir.files)

        // If the project is not evaluated, looking up createDexFile throws, and the expected
        // message is on the cause, not on the outer exception.
        val e = assertThrows(Exception::class.java) { Host.app(evaluate = false).tasks.getByName("createDexFile") }
        assertTrue(e.cause!!.message!!.contains("android gradle plugin is unsupported"))
    }

    @Test
    fun addsTheServiceOnce() {
        val project = Host.app()
        // Both classpaths are resolved before the check, and the service must still appear exactly
        // once in implementation, so resolving more than one configuration must not add it twice.
        for (name in listOf("debugCompileClasspath", "releaseRuntimeClasspath")) {
            project.configurations.getByName(name).incoming.resolutionResult.root
        }
        val added = project.configurations.getByName("implementation").dependencies.map { "${it.group}:${it.name}:${it.version}" }
        assertEquals(listOf("org.zenvavan:fastcode-service:1.0"), added)
        assertTrue(project.repositories.any { it.name == "MavenLocal" })
    }

    @Test
    fun createDexFileMergesTheArchive() {
        val project = Host.app()
        // A file that is not dex sits in the archive folder, yet the expected class set holds only
        // the samples, so the merge must leave it out.
        File(Host.dexSamples(project), "stray.txt").writeText("not dex")
        Host.run(project.tasks.getByName("createDexFile"))
        val dex = DexFileFactory.loadDexFile(project.file("build/dex/final/classes.dex"), Opcodes.getDefault())
        assertEquals(Host.samples.map { "Lorg/firstinspires/ftc/teamcode/${it.nameWithoutExtension};" }.toSet(),
                dex.classes.map { it.type }.toSet())
    }

    @Test
    fun fastCodeSendsTheOpModesAndDex() {
        val project = Host.app()
        Host.dexSamples(project)
        Host.run(project.tasks.getByName("createDexFile"))
        val fastCode = project.tasks.getByName("fastCode") as FastCode
        // With no ip set, the task fails, and its message points to the --ip option.
        assertTrue(assertThrows(GradleException::class.java) { Host.run(fastCode) }.message!!.contains("--ip=<robot address>"))

        fastCode.ip = "127.0.0.1"
        // Host.run returns before accept is called, so the task's connection waits in the server's
        // backlog and its bytes wait in the socket buffers until they are read here.
        ServerSocket(PORT).use { server ->
            Host.run(fastCode)
            DataInputStream(server.accept().getInputStream()).use {
                // As read here, the stream holds a 3-byte signature, then an int length and that
                // many bytes of tab-separated kind, name and class lines, then the dex up to the
                // end of the stream.
                assertArrayEquals(signature, it.readNBytes(3))
                val p = "org.firstinspires.ftc.teamcode."
                // ParkOp (disabled) and Helper (unannotated) are absent, and ManualOp (no name)
                // and ZoneOp (blank name) are listed under their simple class names.
                assertEquals("Autonomous\tAuto\t${p}AutoOp\nAutonomous\tZoneOp\t${p}ZoneOp\n" +
                        "TeleOp\tDrive\t${p}DriveOp\nTeleOp\tManualOp\t${p}ManualOp\n", String(it.readNBytes(it.readInt())))
                assertArrayEquals(project.file("build/dex/final/classes.dex").readBytes(), it.readAllBytes())
            }
        }
        // Once the server is closed, sending again fails with a message naming the address and
        // port.
        assertTrue(assertThrows(GradleException::class.java) { Host.run(fastCode) }.message!!.contains("127.0.0.1:$PORT"))
    }
}
