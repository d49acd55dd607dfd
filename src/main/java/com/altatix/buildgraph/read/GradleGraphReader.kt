package com.altatix.buildgraph.read

import com.altatix.compiler.structure.GradleModules
import com.altatix.projectmodel.gradle.GradleProjectDep
import com.altatix.projectmodel.gradle.GradleScripts
import com.altatix.projectmodel.gradle.GradleSettings

/**
 * Reads the Gradle kind [GradleScripts] and [GradleSettings] parse. `project(path)` dependencies
 * resolve to the walked modules; `projects.foo.bar` accessors that match a module of this build
 * resolve too. Anything else stays an [UnreadRead].
 */
internal class GradleGraphReader : GraphReader {

    /**
     * Each settings file outside buildSrc yields its own project, so nested builds are read
     * separately.
     */
    override fun read(files: FolderFiles): List<ProjectRead> = files.named(*SETTINGS.toTypedArray())
        // Settings files inside buildSrc belong to build logic, not to the build being read.
        .filterNot { "buildSrc" in it.split('/') }
        .mapNotNull { read(files, it) }

    private fun read(files: FolderFiles, settings: String): ProjectRead? {
        val dir = FolderFiles.parent(settings)
        val text = files.read(settings) ?: return null
        // With settings at the folder root `dir` is empty, so the name falls back to the root
        // folder's name.
        val name = GradleSettings.parse(settings, text).rootProjectName
            ?: dir.substringAfterLast('/').ifEmpty { files.root.fileName?.toString() ?: "Gradle build" }

        // Every module of this build that has a build script.
        val included = GradleModules.of(files.root, files.files, dir).mapNotNull { module ->
            script(files, module.dir)?.let {
                ModuleRead(module.path, module.name, module.dir, it, module.application)
            }
        }
        // The root module has key ":" and is kept only when it has its own build script.
        val modules = listOfNotNull(script(files, dir)?.let {
            ModuleRead(":", name, dir, it)
        }) + included

        val byPath = modules.associateBy { it.key }
        // The root is left out because `accessor(":")` gives a bare "projects.". For example,
        // `:feature-login` -> `projects.featureLogin`.
        val byAccessor = modules.filter { it.key != ":" }.associateBy { accessor(it.key) }
        val edges = mutableListOf<EdgeRead>()
        val unread = mutableListOf<UnreadRead>()

        for (module in modules) {
            // An unreadable script is skipped without recording its dependencies as unread.
            for (dep in GradleScripts.parse(module.manifest, files.read(module.manifest) ?: continue).projects) {
                // A path that matches no module still falls back to the accessor lookup.
                val target = dep.path?.let(byPath::get) ?: dep.accessor?.let(byAccessor::get)
                if (target == null) {
                    unread += UnreadRead(module.manifest, dep.line, dep.raw, reason(dep))
                } else if (target.key != module.key) {
                    val scope = GradleConfigurations.scope(dep.configuration, dep.test)
                    edges += EdgeRead(
                        module.key, target.key, dep.configuration, scope,
                        GradleConfigurations.exposed(dep.configuration, scope), module.manifest, dep.line,
                    )
                }
            }
        }
        // The root project is shown only when an edge links it to a module of this build.
        val linked = edges.flatMap { listOf(it.from, it.to) }.toSet()
        // The result is null when no module has a build script and the root is not linked.
        val shown =
            modules.filterNot { it.key == ":" && it.key !in linked }.takeIf { it.isNotEmpty() } ?: return null
        return ProjectRead("gradle", "Gradle", "gradle", name, dir, settings, shown, edges.distinct(), unread)
    }

    private fun reason(dep: GradleProjectDep): String = when {
        dep.path != null -> "No project of this build is at ${dep.path}."
        dep.accessor != null -> "No project of this build has the accessor ${dep.accessor}."
        else -> "The project is named by code, which is not run to read the graph."
    }

    /**
     * `build.gradle.kts` wins when both scripts exist.
     */
    private fun script(files: FolderFiles, dir: String): String? =
        BUILD.map { FolderFiles.join(dir, it) }.firstOrNull { files.exists(it) }

    companion object {
        private val SETTINGS = listOf("settings.gradle.kts", "settings.gradle")
        private val BUILD = listOf("build.gradle.kts", "build.gradle")

        /**
         * `:core:data` -> `projects.core.data`. Segments are split on `-`/`_` and lowerCamelCased.
         */
        fun accessor(path: String): String = "projects." + path.trim(':').split(':').joinToString(".") { segment ->
            segment.split('-', '_').filter { it.isNotEmpty() }
                .mapIndexed { i, word -> if (i == 0) word.replaceFirstChar { it.lowercase() } else word.replaceFirstChar { it.uppercase() } }
                .joinToString("")
        }
    }
}
