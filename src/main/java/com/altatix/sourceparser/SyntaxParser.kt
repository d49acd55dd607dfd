/*
 * Turns source text into a SyntaxTree with tree-sitter, choosing the grammar by language name.
 * Each call builds a fresh TSParser, and the tree keeps the text so node spans can be read back.
 */
package com.altatix.sourceparser

import org.treesitter.TSLanguage
import org.treesitter.TSParser
import org.treesitter.TreeSitterGo

/** Parses source text into a [SyntaxTree] with tree-sitter's grammars. */
object SyntaxParser {

    /** The tree of [text] in [language]; only "go" has a grammar here, another language throws. */
    fun parse(language: String, text: String): SyntaxTree {
        val grammar: TSLanguage = when (language) {
            "go" -> TreeSitterGo()
            else -> throw IllegalArgumentException("No grammar for $language.")
        }
        // A parser is not shared between threads, so each parse takes its own.
        val parser = TSParser()
        parser.setLanguage(grammar)
        // The null first argument asks for a fresh parse with no earlier tree to reuse.
        return SyntaxTree(parser.parseString(null, text).rootNode, text)
    }
}
