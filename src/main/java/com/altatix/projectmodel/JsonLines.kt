/*
 * Finds the lines of keys and string values in JSON, with comments and trailing commas allowed, by
 * streaming tokens through one Jackson parser. Both lookups go through walk. It builds each
 * token's key path from the names of the enclosing objects and hands the token, its path and its
 * 0-based line to a callback that can stop the scan.
 */
package com.altatix.projectmodel

import tools.jackson.core.JsonToken
import tools.jackson.core.json.JsonReadFeature
import tools.jackson.databind.json.JsonMapper

/** Where properties and values stand in a JSON text, which a parsed tree no longer tells. */
object JsonLines {
    // tsconfig files allow comments and trailing commas.
    private val JSONC: JsonMapper =
        JsonMapper.builder().enable(JsonReadFeature.ALLOW_JAVA_COMMENTS, JsonReadFeature.ALLOW_TRAILING_COMMA).build()

    /** The 0-based line of the property at the key path [keys], or null when there is none. */
    fun lineOf(text: String, keys: List<String>): Int? {
        // Keeps the first match: once found is set, the callback returns false and the walk ends.
        var found: Int? = null
        walk(text) { token, path, line, _ ->
            if (token == JsonToken.PROPERTY_NAME && path == keys) found = line
            found == null
        }
        return found
    }

    /** Each string value at the key path [keys], arrays passed through, as (line, value) in file order. */
    fun occurrences(text: String, keys: List<String>): List<Pair<Int, String>> {
        val found = mutableListOf<Pair<Int, String>>()
        walk(text) { token, path, line, value ->
            if (token == JsonToken.VALUE_STRING && path == keys) found += line to value
            // Never stops early, so every match is collected; since arrays add no path, keys
            // [files] matches both strings of "files": ["a", "b"].
            true
        }
        return found
    }

    /** Hands each token to [visit] with its key path and 0-based line, until [visit] says stop or the text breaks off. */
    private fun walk(text: String, visit: (JsonToken, List<String>, Int, String) -> Boolean) {
        // A parse error ends the walk quietly; matches the callback took before it are kept.
        runCatching {
            JSONC.createParser(text).use { parser ->
                while (true) {
                    val token = parser.nextToken() ?: break
                    // Only names and string values are visited, so numbers, booleans and nulls
                    // never match.
                    if (token != JsonToken.PROPERTY_NAME && token != JsonToken.VALUE_STRING) continue
                    // The names of the enclosing objects make the path; arrays add nothing to it.
                    val path = generateSequence(parser.streamReadContext()) { it.parent }
                        .filter { it.inObject() }.mapNotNull { it.currentName() }.toList().asReversed()
                    // Jackson's line numbers start at 1; for a property name, the value handed on
                    // is the name itself.
                    if (!visit(token, path, parser.currentTokenLocation().lineNr - 1, parser.string)) break
                }
            }
        }
    }
}
