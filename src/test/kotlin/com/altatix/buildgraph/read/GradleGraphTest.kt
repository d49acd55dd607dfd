/*
 * Graphs a Gradle build from its settings includes and checks project edges, analysis counts and
 * unread lines, then runs the script parser on every dependency form it recognises. Both
 * project(":path") calls and type-safe projects.* accessors resolve to modules, and line numbers
 * are zero-based.
 */
package com.altatix.buildgraph.read

import com.altatix.buildgraph.Trees.graph
import com.altatix.buildgraph.Trees.links
import com.altatix.buildgraph.Trees.tree
import com.altatix.projectmodel.gradle.GradleScripts
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class GradleGraphTest {

    @Test
    fun `a Gradle build's modules and project edges`() {
        // buildSrc holds its own settings file, and the tree expects only one project, shop.
        val response = graph(
            tree(
                "settings.gradle.kts" to """
                    rootProject.name = "shop"
                    include(":app", ":core:data")
                    include(":feature-login")
                """,
                "app/build.gradle.kts" to """
                    plugins { application }
                    dependencies {
                        implementation(project(":core:data"))
                        api(projects.featureLogin)
                        testImplementation(project(":feature-login"))
                        implementation(project(":missing"))
                    }
                """,
                "core/data/build.gradle.kts" to "",
                "feature-login/build.gradle" to "",
                "buildSrc/settings.gradle.kts" to "",
            ),
        )
        // buildSrc's settings file adds no project.
        assertEquals(listOf("shop"), response.projects.map { it.name })
        assertEquals(
            mapOf(":app" to true, ":core:data" to false, ":feature-login" to false),
            response.modules.associate { it.key to it.application },
        )
        // projects.featureLogin resolves to :feature-login, and its api and testImplementation
        // lines give a main-scope and a test-scope edge; the repeated main edge collapses in the
        // set.
        assertEquals(
            setOf(":app>:core:data:main", ":app>:feature-login:main", ":app>:feature-login:test"),
            response.links(),
        )
        // Only the api configuration's edge is expected to be exposed.
        assertEquals(listOf(true), response.edges.filter { it.kind == "api" }.map { it.exposed })
        // Each response carries the analysis: dependencies, dependents, rebuilds and depth, and the critical path.
        assertEquals(
            mapOf(":app" to listOf(2, 0, 0, 1), ":core:data" to listOf(0, 1, 1, 0), ":feature-login" to listOf(0, 1, 1, 0)),
            response.modules.associate { it.key to listOf(it.dependencies, it.dependents, it.transitiveDependents, it.depth) },
        )
        // The critical path uses project-qualified keys and runs from dependency to dependent.
        assertEquals(listOf("gradle:.|:core:data", "gradle:.|:app"), response.projects.single().criticalPath)
        // The :missing line is the sixth line of the trimmed script, counted from zero as 5.
        assertEquals(
            listOf("5 implementation(project(\":missing\")) No project of this build is at :missing."),
            response.unread.map { "${it.line} ${it.text} ${it.reason}" },
        )
    }

    @Test
    fun `project dependencies in each form`() {
        // The script mixes Groovy calls without parentheses, named path arguments in Kotlin and
        // Groovy syntax, a testFixtures wrapper, a non-literal path, commented-out lines and
        // Kotlin Multiplatform source sets.
        val script = """
            dependencies {
                implementation project(':a') // Groovy
                api(project(path = ":b"))
                testImplementation(testFixtures(project(path: ':c')))
                kapt(project(rootProject.ext.x))
                // implementation(project(":commented"))
                /* implementation(project(":commented")) */
            }
            kotlin {
                sourceSets {
                    commonTest.dependencies { implementation(projects.core.data) }
                    val jvmTest by getting {
                        dependencies { implementation(project(":d")) }
                    }
                }
            }
        """.trimIndent()
        // Each line shows line, configuration, path, accessor, test flag and raw text. A
        // non-literal path is still recorded with a null path, commented lines are skipped, and
        // dependencies inside commonTest or jvmTest are marked test even under implementation.
        assertEquals(
            listOf(
                "1 implementation :a null false implementation project(':a')",
                "2 api :b null false api(project(path = \":b\"))",
                "3 testImplementation :c null false testImplementation(testFixtures(project(path: ':c')))",
                "4 kapt null null false kapt(project(rootProject.ext.x))",
                "10 implementation null projects.core.data true implementation(projects.core.data)",
                "12 implementation :d null true implementation(project(\":d\"))",
            ),
            GradleScripts.parse("build.gradle", script).projects
                .map { "${it.line} ${it.configuration} ${it.path} ${it.accessor} ${it.test} ${it.raw}" },
        )
    }
}
