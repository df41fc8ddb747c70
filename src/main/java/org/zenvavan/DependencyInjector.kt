/*
 * Before the first resolution, adds Maven local and an implementation dependency on the service
 * artifact, versioned by the bundled version.txt resource.
 */
package org.zenvavan

import org.gradle.api.Project
import org.gradle.api.artifacts.dsl.DependencyHandler

class DependencyInjector(project: Project) : AbstractResolver(project) {
    override fun resolve(dependencies: DependencyHandler) {
        project.repositories.mavenLocal()
        val url = this::class.java.getResource("/version.txt")
        val curVersion = url.readBytes().toString(Charsets.UTF_8)
        dependencies.add("implementation", "org.zenvavan:fastcode-service:$curVersion")
    }
}
