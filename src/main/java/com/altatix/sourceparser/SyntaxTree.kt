/*
 * Wraps a tree-sitter root with the UTF-8 bytes of its source, so text can cut a node's span by
 * its byte offsets and decode it.
 */
package com.altatix.sourceparser

import org.treesitter.TSNode

/** A parsed source: its [root] node, and the text each node spans. */
class SyntaxTree internal constructor(root: TSNode, text: String) {

    // tree-sitter's offsets count UTF-8 bytes, not chars.
    private val bytes = text.toByteArray(Charsets.UTF_8)

    val root = SyntaxNode(root)

    /** The source text of [node]. */
    fun text(node: SyntaxNode): String =
        String(bytes, node.node.startByte, node.node.endByte - node.node.startByte, Charsets.UTF_8)
}
