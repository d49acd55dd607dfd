/*
 * Reads a settings script after GradleScripts.uncommented blanks its comments. Every include call,
 * with or without parentheses, contributes its quoted arguments. These are given one leading colon
 * and deduplicated in order, and rootProject.name is the first quoted assignment found.
 */
package com.altatix.projectmodel.gradle

/** A settings.gradle(.kts): the root project's name and the project paths it includes. */
class GradleSettings private constructor(val rootProjectName: String?, val includes: List<String>) {

    companion object {
        private val ROOT_NAME = Regex("""rootProject\.name\s*=\s*["']([^"']*)["']""")
        // `include(":a", ":b")` in either DSL, or Groovy's `include ':a', ':b'`, over lines.
        private val INCLUDE = Regex("""\binclude\s*(?:\(([^)]*)\)|((?:["'][^"']*["']\s*,\s*)*["'][^"']*["']))""")
        private val QUOTED = Regex("""["']([^"']*)["']""")

        fun parse(path: String, text: String): GradleSettings {
            val code = GradleScripts.uncommented(text)
            // Only one group is filled per match; for include 'a', ":b:" the quoted names give :a
            // and :b once colons are trimmed, and blank names are dropped.
            val includes = INCLUDE.findAll(code).flatMap { match ->
                QUOTED.findAll(match.groupValues[1] + match.groupValues[2]).map { it.groupValues[1] }
            }.filter { it.isNotBlank() }.map { ":" + it.trim(':') }.distinct().toList()
            return GradleSettings(ROOT_NAME.find(code)?.groupValues?.get(1), includes)
        }
    }
}
