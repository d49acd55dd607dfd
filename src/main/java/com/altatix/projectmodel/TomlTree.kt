/*
 * Locates string values and key = value entries in TOML text by line. parse first lets Jackson
 * reject text that isn't TOML. tokens then scans the text into strings, bare words, punctuation
 * and line ends. A second pass walks those tokens, tracking open arrays and inline tables to
 * decide when a token may begin a key. The results are two flat lists in file order, with no link
 * between an entry and its values.
 */
package com.altatix.projectmodel

import tools.jackson.dataformat.toml.TomlMapper

/**
 * Where string values and keys stand in a TOML text. Jackson's TOML parser checks the text but
 * keeps no lines, so a light scan of the checked text finds them.
 */
class TomlTree private constructor(val elements: List<Element>, val entries: List<Entry>) {

    /** A string value, alone or in an array, on its 0-based [line]. */
    data class Element(val value: String, val line: Int)

    /** A `key = value`, its dotted [key] split into parts, on its 0-based [line]. */
    data class Entry(val key: List<String>, val line: Int)

    /**
     * kind is 's', 'w', '\n' or the punctuation character itself; text is empty except for strings
     * and words.
     */
    private class Token(val kind: Char, val text: String, val line: Int)

    companion object {
        private val TOML: TomlMapper = TomlMapper.builder().build()
        private const val PUNCTUATION = "[]{},=."
        /**
         * Escape letters and their characters; any other escaped character is kept as itself, so a
         * backslash before a quote gives the quote.
         */
        private val ESCAPES = mapOf('n' to '\n', 't' to '\t', 'r' to '\r', 'b' to '\b', 'f' to '\u000c')

        /** The tree of [text], or null when it is not TOML. */
        fun parse(text: String): TomlTree? {
            // The token pass relies on this check and only ever sees text Jackson accepted.
            if (runCatching { TOML.readTree(text) }.isFailure) return null
            val tokens = tokens(text)
            val elements = mutableListOf<Element>()
            val entries = mutableListOf<Entry>()
            // The arrays ('[') and inline tables ('{') the scan is inside of.
            val open = ArrayDeque<Char>()
            // A key may start a line outside any value, or follow '{' or ',' in an inline table.
            var keyNext = true
            var i = 0
            while (i < tokens.size) {
                val token = tokens[i]
                // A '[' where a key could start, outside any value, opens a header such as
                // [dependencies] or [[bin]]; its whole line is skipped.
                if (keyNext && open.isEmpty() && token.kind == '[') {
                    // A [table] or [[array]] header holds no entry and no value.
                    while (i < tokens.size && tokens[i].kind != '\n') i++
                    continue
                }
                // A dotted key is gathered from quoted or bare parts joined by '.', such as
                // a."b".c giving [a, b, c]. It counts as an entry only when '=' follows; otherwise
                // the tokens fall through and are read as values.
                if (keyNext && (token.kind == 's' || token.kind == 'w')) {
                    val parts = mutableListOf<String>()
                    var j = i
                    while (j < tokens.size && (tokens[j].kind == 's' || tokens[j].kind == 'w')) {
                        parts += tokens[j++].text
                        if (j < tokens.size && tokens[j].kind == '.') j++ else break
                    }
                    // The entry takes the line of its first key part, and after '=' a value is
                    // expected, not a key.
                    if (j < tokens.size && tokens[j].kind == '=') {
                        entries += Entry(parts, token.line)
                        keyNext = false
                        i = j + 1
                        continue
                    }
                }
                // Every string not taken as a key part is a value element, inside arrays and
                // inline tables too.
                when (token.kind) {
                    's' -> elements += Element(token.text, token.line)
                    '[', '{' -> open.addLast(token.kind)
                    ']', '}' -> open.removeLastOrNull()
                }
                // A line end restarts keys only at top level, so strings on later lines of a
                // multi-line array stay values. Inside an inline table a key follows '{' or ',';
                // inside an array a ',' is followed by another value.
                keyNext = when (token.kind) {
                    '\n' -> open.isEmpty()
                    '{' -> true
                    ',' -> open.lastOrNull() == '{'
                    else -> false
                }
                i++
            }
            return TomlTree(elements, entries)
        }

        /** Strings ('s', quotes removed), bare words ('w'), punctuation and line ends, comments dropped. */
        private fun tokens(text: String): List<Token> {
            val out = mutableListOf<Token>()
            var line = 0
            var i = 0
            while (i < text.length) {
                val c = text[i]
                when {
                    // Each line end is its own token and advances the line count.
                    c == '\n' -> out += Token('\n', "", line++).also { i++ }
                    // A comment runs to its line end, which is left to be read as a token.
                    c == '#' -> while (i < text.length && text[i] != '\n') i++
                    c == '"' || c == '\'' -> {
                        val start = line
                        // Three quotes open a multi-line string that only the same three close; a
                        // single quote closes at the next same quote.
                        val quote = if (text.startsWith("$c$c$c", i)) "$c$c$c" else "$c"
                        val value = StringBuilder()
                        i += quote.length
                        while (i < text.length && !text.startsWith(quote, i)) {
                            var char = text[i]
                            // Only basic ("") strings have escapes.
                            if (c == '"' && char == '\\' && i + 1 < text.length) char = text[++i].let { ESCAPES[it] ?: it }
                            // Newlines inside a multi-line string advance the count, while the
                            // token keeps the line it started on.
                            if (text[i] == '\n') line++
                            value.append(char)
                            i++
                        }
                        i += quote.length
                        out += Token('s', value.toString(), start)
                    }
                    // Each of []{},=. is a token of its own, so a dotted key splits at its dots.
                    c in PUNCTUATION -> out += Token(c, "", line).also { i++ }
                    c.isWhitespace() -> i++
                    else -> {
                        val start = i
                        // A bare word runs until whitespace, punctuation, '#' or a quote, so
                        // numbers, booleans and dates come out as words.
                        while (i < text.length && !text[i].isWhitespace() && text[i] !in "$PUNCTUATION#\"'") i++
                        out += Token('w', text.substring(start, i), line)
                    }
                }
            }
            return out
        }
    }
}
