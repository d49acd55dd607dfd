/*
 * Filters candidate directory paths down to workspace members by turning each glob pattern into a
 * matcher and testing each candidate's path relative to base. Candidates outside base never match.
 */
package com.altatix.buildgraph.read

import java.nio.file.FileSystems
import java.nio.file.Path
import java.nio.file.PathMatcher

/**
 * Resolves workspace glob patterns to member directories.
 */
object WorkspaceGlobs {

    /**
     * Expand [patterns] into directories from [candidates], relative to [base].
     *
     * Patterns starting with `!` exclude matches, as do all of [excluded]. The base itself never matches.
     */
    fun members(
        base: String,
        patterns: List<String>,
        candidates: List<String>,
        excluded: List<String> = emptyList(),
    ): List<String> {
        val takeMatchers = patterns.filterNot { it.startsWith("!") }.mapNotNull { matcher(it) }
        // Negated patterns lose their "!" and join excluded as drop rules; blank or unparsable
        // patterns are skipped silently.
        val dropMatchers = (patterns
            .filter { it.startsWith("!") }
            .map { it.removePrefix("!") } + excluded)
            .mapNotNull { matcher(it) }

        return candidates.filter { dir ->
            if (dir == base) return@filter false
            // With base "packages", the candidate "packages/a" is tested as "a", while "other/a"
            // is rejected.
            val relative = if (base.isEmpty()) dir
            else if (dir.startsWith("$base/")) dir.removePrefix("$base/") else return@filter false
            val path = Path.of(relative)
            // A candidate is kept only if some include pattern matches and no drop pattern does,
            // so a list of only negated patterns gives an empty result.
            takeMatchers.any { it.matches(path) } && dropMatchers.none { it.matches(path) }
        }
    }

    /** Compile one pattern into a glob matcher; blank or invalid patterns give `null`. */
    private fun matcher(pattern: String): PathMatcher? {
        val cleaned = pattern.trim().removePrefix("./").trimEnd('/')
        if (cleaned.isEmpty()) return null
        return runCatching { FileSystems.getDefault().getPathMatcher("glob:$cleaned") }.getOrNull()
    }
}
