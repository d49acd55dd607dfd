/*
 * Holds a fixed list of slash-separated paths relative to a root directory and answers membership,
 * file-name, prefix and bounded-read queries against it. The constructor drops paths inside
 * skipped folders and builds a hash set, which exists and read both consult, so read only touches
 * listed paths. Companion helpers work purely on path strings.
 */
package com.altatix.buildgraph.read

import com.altatix.projectmodel.SkippedFolders
import java.nio.file.Files
import java.nio.file.Path

class FolderFiles(
    val root: Path,
    files: List<String>,
) {
    // Drops files that sit inside any skipped folder.
    val files: List<String> = files.filter { path -> SKIPPED.none { path.split('/').dropLast(1).contains(it) } }
    /**
     * A hash set gives constant-time lookups for exists and read.
     */
    private val known: Set<String> = HashSet(this.files)

    fun exists(path: String): Boolean = path in known

    /**
     * Matches the last segment only, so named("build.gradle") returns both "build.gradle" and
     * "app/build.gradle".
     */
    fun named(vararg names: String): List<String> =
        files.filter { it.substringAfterLast('/') in names && !SkippedFolders.skipped(it) }

    /**
     * The trailing slash keeps "src" from matching "srcx/a"; an empty dir stands for the root and
     * yields every file.
     */
    fun under(dir: String): Sequence<String> =
        if (dir.isEmpty()) files.asSequence() else files.asSequence().filter { it.startsWith("$dir/") }

    fun read(path: String): String? {
        if (path !in known) return null
        return try {
            val file = root.resolve(path).normalize()
            // Rejects paths that normalize outside root, non-regular files, and files over
            // MAX_BYTES (1 shl 20 = 1048576 bytes).
            if (!file.startsWith(root) || !Files.isRegularFile(file) || Files.size(file) > MAX_BYTES) {
                return null
            }
            Files.readString(file)
        } catch (_: Exception) {
            // Any failure, such as bytes that are not valid UTF-8, yields null, like an unknown
            // path.
            null
        }
    }

    companion object {
        private val SKIPPED =
            setOf(
                ".git",
                ".gradle",
                ".svelte-kit",
                ".next",
                ".nuxt",
                ".turbo",
                ".yarn",
                "__pycache__",
                "node_modules",
                "venv",
                ".venv",
            )

        private const val MAX_BYTES = 1L shl 20

        /**
         * Gives "" for a root-level name, e.g. "a.txt".
         */
        fun parent(path: String): String = path.substringBeforeLast('/', "")

        fun join(
            dir: String,
            name: String,
        ): String = if (dir.isEmpty()) name else "$dir/$name"

        // Normalizes a path relative to dir; returns null when ".." climbs above the root.
        fun resolve(
            dir: String,
            path: String,
        ): String? {
            val parts = ArrayList<String>()
            // A leading "/" ignores dir; e.g. resolve("a/b", "../c") is "a/c" and resolve("a",
            // "/x") is "x".
            for (part in (if (path.startsWith("/")) path else join(dir, path)).split('/')) {
                when (part) {
                    "", "." -> Unit
                    ".." -> if (parts.isEmpty()) return null else parts.removeAt(parts.lastIndex)
                    else -> parts += part
                }
            }
            // Gives "" when the parts cancel out, e.g. resolve("a", "..").
            return parts.joinToString("/")
        }
    }
}
