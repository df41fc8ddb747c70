package org.zenvavan

private val prefix = "com.qualcomm.robotcore.eventloop.opmode."
private val disabledAnnotation = "${prefix}Disabled"

/**
 * Fully qualified names of the op mode annotations, built from the shared package prefix.
 */
val annotations = arrayOf("${prefix}Autonomous", "${prefix}TeleOp")

val signature = byteArrayOf('\u0003'.toByte(),
        '\u0006'.toByte(), '\u0005'.toByte())
