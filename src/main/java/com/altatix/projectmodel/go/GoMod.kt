/*
 * Splits a go.mod or go.work text into directives by keyword. Each line is broken into words, with
 * comments dropped and quotes removed. A two-word line ending in ( opens a block: the following
 * lines become entries of that keyword until a line starting with ). Any other line is an entry of
 * its first word. Entries keep file order per keyword.
 */
package com.altatix.projectmodel.go

/**
 * A go.mod text, or a go.work one when [work] is set, read directive by directive: both
 * `require a v1` and a `require ( … )` block give entries of `require`.
 */
class GoMod(text: String, work: Boolean = false) {

    /** One entry of a directive: its [words] after the keyword, unquoted, and its 0-based [line]. */
    data class Entry(val words: List<String>, val line: Int)

    /**
     * Filled by init; module is declared below init, so it reads the filled map.
     */
    private val entries = linkedMapOf<String, MutableList<Entry>>()

    init {
        var block: String? = null
        text.lines().forEachIndexed { line, source ->
            val words = words(source)
            val keyword = block
            when {
                words.isEmpty() -> Unit
                // Inside a block, a line whose first word is ) closes it, and the rest of that
                // line is ignored.
                keyword != null && words.first() == ")" -> block = null
                keyword != null -> entries.getOrPut(keyword) { mutableListOf() } += Entry(words, line)
                // Only a two-word line opens a block: require ( does, while require ( a v1 is read
                // as one require entry whose words start with (.
                words.size == 2 && words[1] == "(" -> block = words[0]
                else -> entries.getOrPut(words[0]) { mutableListOf() } += Entry(words.drop(1), line)
            }
        }
    }

    /** The path of the `module` directive; null in a go.work or when absent. */
    val module: String? = if (work) null else all("module").firstOrNull()?.words?.firstOrNull()

    /** Every entry of the [keyword] directive, in file order. */
    fun all(keyword: String): List<Entry> = entries[keyword].orEmpty()

    private companion object {
        // Alternatives in order: a // comment to the line end, a double-quoted string with
        // escapes, a raw backquoted string, a parenthesis, or a run of other non-space characters;
        // escapes stay as written once quotes are removed.
        val WORD = Regex("""//.*|"(?:[^"\\]|\\.)*"|`[^`]*`|[()]|[^\s()"`]+""")

        /** The words of a line with quotes removed, up to a `//` comment. */
        fun words(line: String): List<String> = WORD.findAll(line).map { it.value }
            .takeWhile { !it.startsWith("//") }
            .map { if (it.length > 1 && it.first() in "\"`") it.substring(1, it.length - 1) else it }
            .toList()
    }
}
