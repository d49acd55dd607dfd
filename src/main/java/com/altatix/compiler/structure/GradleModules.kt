/*
 * Lists the subprojects of a Gradle build in one folder. It picks the Kotlin settings script over
 * the Groovy one, reads it from disk and takes its include paths from GradleSettings. Each path
 * maps to a folder under dir. That folder's build script, Kotlin first, is searched for an
 * application plugin after GradleScripts blanks its comments.
 */
package com.altatix.compiler.structure

import com.altatix.projectmodel.gradle.GradleScripts
import com.altatix.projectmodel.gradle.GradleSettings
import java.nio.file.Files
import java.nio.file.Path

/** The projects a Gradle settings file includes, found where Gradle looks for them by default. */
object GradleModules {

    /** An included project: its Gradle [path], its [name], its [dir] relative to the root, and whether it is runnable. */
    data class Module(val path: String, val name: String, val dir: String, val application: Boolean)

    /**
     * Kotlin DSL names come first, so with both present the .kts file wins; the same holds for
     * BUILD.
     */
    private val SETTINGS = listOf("settings.gradle.kts", "settings.gradle")
    private val BUILD = listOf("build.gradle.kts", "build.gradle")
    // `plugins { application }`, id("application"), id 'com.android.application' or apply plugin: 'application'.
    private val APPLICATION = Regex(
        """\bplugins\s*\{[^}]*(?<![\w.\-"'`])application(?![\w.\-"'`])|""" +
            """\b(?:id|plugin\s*:)\s*\(?\s*["'](?:com\.android\.)?application["']"""
    )

    /** The projects that the settings file in [dir] includes; [files] are relative to [root]. */
    fun of(root: Path, files: List<String>, dir: String): List<Module> {
        /**
         * A file counts as present only if it is in this list; the disk is touched just to read
         * the text of listed files.
         */
        val known = files.toHashSet()
        /**
         * No settings file, or one that can't be read, gives no modules.
         */
        val settings = SETTINGS.map { join(dir, it) }.firstOrNull { it in known } ?: return emptyList()
        val text = read(root, settings) ?: return emptyList()
        return GradleSettings.parse(settings, text).includes.map { path ->
            // ":a:b" stands in the folder a/b and is named b.
            val folder = join(dir, path.trim(':').replace(':', '/'))
            val script = BUILD.map { join(folder, it) }.firstOrNull { it in known }
            // A project with no build script, or one that can't be read, is not an application.
            val application = script?.let { read(root, it) }?.let { APPLICATION.containsMatchIn(GradleScripts.uncommented(it)) } == true
            // For path :a:b with dir x, the folder is x/a/b and the name b.
            Module(path, path.substringAfterLast(':'), folder, application)
        }
    }

    /**
     * An empty dir is the root itself, so no leading slash is added.
     */
    private fun join(dir: String, name: String) = if (dir.isEmpty()) name else "$dir/$name"

    private fun read(root: Path, path: String): String? = runCatching { Files.readString(root.resolve(path)) }.getOrNull()
}
