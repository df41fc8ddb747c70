/*
 * Runs a one-shot hook that can add to the project's dependencies just before the first
 * resolution.
 */
package org.zenvavan

import org.gradle.api.Project
import org.gradle.api.artifacts.DependencyResolutionListener
import org.gradle.api.artifacts.ResolvableDependencies
import org.gradle.api.artifacts.dsl.DependencyHandler

abstract class AbstractResolver(val project: Project) : DependencyResolutionListener {
    override fun beforeResolve(dependencies: ResolvableDependencies) {
        resolve(project.dependencies)
        // Unregistering here keeps the hook from running again on later resolutions.
        project.gradle.removeListener(this)
    }

    override fun afterResolve(dependencies: ResolvableDependencies) { }

    open fun resolve(dependencies: DependencyHandler) {}
}
