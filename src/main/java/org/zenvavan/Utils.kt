/*
 * Helpers for Gradle build logic that give tasks file properties under the build directory, fetch
 * the Android app extension, and convert Gradle file types to java.io and NIO.
 */
package org.zenvavan

import com.android.build.gradle.internal.dsl.BaseAppModuleExtension
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.FileSystemLocation
import org.gradle.api.file.RegularFile
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Provider
import org.gradle.kotlin.dsl.get
import java.io.File
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path

/**
 * The property starts lazily at this build-directory subpath, and callers may still set another
 * value.
 */
fun Task.directoryProperty(path: String): DirectoryProperty {
    val dir = project.layout.buildDirectory.dir(path)
    return project.objects.directoryProperty().apply { set(dir) }
}

fun Task.fileProperty(path: String): RegularFileProperty {
    val file = project.layout.buildDirectory.file(path)
    return project.objects.fileProperty().apply { set(file) }
}

/**
 * Streams the file's bytes and leaves the stream open.
 */
fun OutputStream.write(file: RegularFile) {
    Files.copy(file.asPath, this)
}

/**
 * Fails if no android extension exists or if it is not an application module's.
 */
val Project.androidExt
    get() = extensions["android"] as BaseAppModuleExtension

val FileSystemLocation.asPath: Path
    get() = asFile.toPath()

/**
 * Resolves the provider right away, so it fails when no value is set.
 */
fun Provider<RegularFile>.toFile(): File = get().asFile
