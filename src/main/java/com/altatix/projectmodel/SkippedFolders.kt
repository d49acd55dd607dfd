/*
 * Tells whether a relative path lies under a build output folder. Only the folder parts count, so
 * build/pom.xml is skipped while a file named build is not.
 */
package com.altatix.projectmodel

/** Build output folders, whose copies of manifests are not projects of their own. */
object SkippedFolders {
    private val OUTPUT = setOf("build", "target", "dist", "out")

    /** True when a folder on [path], not the file's own name, is a build output folder. */
    fun skipped(path: String): Boolean = path.split('/').dropLast(1).any { it in OUTPUT }
}
