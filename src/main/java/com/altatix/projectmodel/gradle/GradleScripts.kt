/*
 * Finds project dependencies in Gradle build scripts with regular expressions. parse blanks
 * comments first and marks which offsets sit in test-named blocks. It then matches each
 * configuration call that wraps project(...) or a projects. accessor, extending each match to its
 * closing parenthesis on the same line for the raw text. uncommented is shared with GradleSettings
 * and GradleModules, and keeps every character in place so offsets and line counts stay true.
 */
package com.altatix.projectmodel.gradle

/** The project dependencies a build script declares, Groovy and Kotlin DSL alike. */
class GradleScripts private constructor(val projects: List<GradleProjectDep>) {

    companion object {
        // A configuration call, maybe a wrapper such as testFixtures(…), then project(…) or a projects. accessor.
        private val DEPENDENCY = Regex(
            """\b([A-Za-z_]\w*)\s*(?:\(\s*|\s+)(?:[A-Za-z_]\w*\s*\(\s*)?(?:project\s*\(([^)]*)\)|(projects(?:\.[A-Za-z_]\w*)+))"""
        )
        // The argument of project(…) when it is a literal: ":x", path: ':x' or path = ":x".
        private val PATH = Regex("""^\s*(?:path\s*[:=]\s*)?["']([^"']+)["']""")
        // A block is a test one when its head names a test source set, such as commonTest or jvmTest.
        private val TEST = Regex("""\b(?:test|\w*Test)\b""")

        fun parse(path: String, text: String): GradleScripts {
            val code = uncommented(text)
            val test = testBlocks(code)
            val projects = DEPENDENCY.findAll(code).map { match ->
                val start = match.range.first
                // The declaration runs on to the parenthesis that closes it.
                var open = match.value.count { it == '(' } - match.value.count { it == ')' }
                // open counts the parentheses the match left unclosed. For
                // implementation(project(":a")) the match ends after project's ')', leaving one
                // open, so end moves past the final ')'. The scan stops at a line end, so a
                // declaration spread over lines keeps only its first line.
                var end = match.range.last + 1
                while (open > 0 && end < code.length && code[end] != '\n') {
                    if (code[end] == '(') open++ else if (code[end] == ')') open--
                    end++
                }
                GradleProjectDep(
                    configuration = match.groupValues[1],
                    path = match.groups[2]?.let { PATH.find(it.value)?.groupValues?.get(1) },
                    accessor = match.groups[3]?.value,
                    line = code.substring(0, start).count { it == '\n' },
                    raw = code.substring(start, end).trim(),
                    test = test[start],
                )
            }.toList()
            return GradleScripts(projects)
        }

        /** For each offset of [code], whether it lies inside a block whose head names a test source set. */
        private fun testBlocks(code: String): BooleanArray {
            val inside = BooleanArray(code.length)
            val blocks = ArrayDeque<Boolean>()
            // Where the current statement began, just after the last '{', '}', ';' or line end, so
            // the text before a '{' is that block's head.
            var head = 0
            // A block is test when its head matches TEST or it sits inside a test block. In
            // sourceSets { jvmTest { dependencies { … } } }, every offset from jvmTest's '{' on is
            // marked, while testImplementation alone matches neither form.
            code.forEachIndexed { i, c ->
                when (c) {
                    '{' -> blocks.addLast(blocks.lastOrNull() == true || TEST.containsMatchIn(code.substring(head, i)))
                    '}' -> blocks.removeLastOrNull()
                }
                if (c in "{};\n") head = i + 1
                // An offset takes the flag of the innermost open block, so a '{' already counts as
                // inside the block it opens.
                inside[i] = blocks.lastOrNull() == true
            }
            return inside
        }

        /** [text] with its comments blanked, strings kept and lines where they were. */
        internal fun uncommented(text: String): String {
            val out = StringBuilder(text)
            // The quote that is open, or null; a string ends at its closing quote or a line end,
            // so comment markers inside strings are kept.
            var quote: Char? = null
            var i = 0
            while (i < text.length) {
                val c = text[i]
                if (quote != null) {
                    // A backslash skips the next character, so an escaped quote does not end the
                    // string.
                    if (c == '\\') i++ else if (c == quote || c == '\n') quote = null
                } else if (c == '"' || c == '\'') {
                    quote = c
                } else if (text.startsWith("//", i) || text.startsWith("/*", i)) {
                    val end = if (text[i + 1] == '/') text.indexOf('\n', i).let { if (it < 0) text.length else it }
                    else text.indexOf("*/", i + 2).let { if (it < 0) text.length else it + 2 }
                    // Only non-newline characters become spaces, so the offsets and lines of later
                    // code are unchanged.
                    for (j in i until end) if (text[j] != '\n') out.setCharAt(j, ' ')
                    i = end
                    continue
                }
                i++
            }
            return out.toString()
        }
    }
}
