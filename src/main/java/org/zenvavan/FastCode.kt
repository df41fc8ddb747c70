/*
 * Gradle task that reads the merged dex file, lists the enabled op-mode classes in it, and sends
 * that list plus the dex to the robot controller over TCP. Classes are indexed by dotted name
 * together with their annotations, and any carrying the disabled annotation are dropped. The
 * socket payload is a fixed signature, the byte length of the list, the list itself, then the dex.
 */
package org.zenvavan

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option
import org.jf.dexlib2.DexFileFactory
import org.jf.dexlib2.Opcodes
import org.jf.dexlib2.iface.value.StringEncodedValue
import java.io.DataOutputStream
import java.io.IOException
import java.net.Socket

private val prefix = "com.qualcomm.robotcore.eventloop.opmode."
private val disabledAnnotation = "${prefix}Disabled"

val annotations = arrayOf("${prefix}Autonomous", "${prefix}TeleOp")

val signature = byteArrayOf(3, 6, 5)

/** The TCP port of the robot controller's service. */
const val PORT = 6365

open class FastCode : DefaultTask() {
    @get:Internal
    @set:Option(option = "ip", description = "The robot controller's address")
    var ip: String? = null

    @get:InputFile
    val dexFile = fileProperty("dex/final/classes.dex")

    @TaskAction
    fun run() {
        val address = ip ?: throw GradleException("No robot address: pass --ip=<robot address>")
        // Turns a dex type descriptor into a dotted name, e.g. Lcom/x/Foo; becomes com.x.Foo.
        fun className(type: String) = type.drop(1).dropLast(1).replace('/', '.')
        val classes = DexFileFactory.loadDexFile(dexFile.toFile(), Opcodes.getDefault()).classes
                .associate { c -> className(c.type) to c.annotations.associateBy { className(it.type) } }
                .filterValues { disabledAnnotation !in it }
        // One line per enabled op mode, all Autonomous before all TeleOp.
        val opModes = annotations.joinToString("") { type ->
            classes.filterValues { type in it }.entries.joinToString("") { (name, found) ->
                val value = found.getValue(type).elements.firstOrNull { it.name == "name" }?.value
                // A missing, non-string or blank name value falls back to the simple class name,
                // so com.x.Drive under TeleOp gives the line "TeleOp\tDrive\tcom.x.Drive".
                val opMode = (value as? StringEncodedValue)?.value?.takeIf { it.isNotBlank() }
                "${type.removePrefix(prefix)}\t${opMode ?: name.substringAfterLast('.')}\t$name\n"
            }
        }.toByteArray()

        try {
            Socket(address, PORT).use {
                DataOutputStream(it.getOutputStream()).run {
                    write(signature)
                    // The length counts bytes of the encoded list, not characters, and is written
                    // as a four-byte big-endian int.
                    writeInt(opModes.size)
                    write(opModes)
                    write(dexFile.get())
                }
            }
        } catch (e: IOException) {
            throw GradleException("Unable to send to the robot at $address:$PORT: $e", e)
        }
    }
}
