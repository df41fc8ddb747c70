// Stand-in for Gradle's Kotlin DSL jar, which no registry serves: the one operator Utils.kt uses.
package org.gradle.kotlin.dsl

import org.gradle.api.plugins.ExtensionContainer

operator fun ExtensionContainer.get(name: String): Any = getByName(name)
