package com.altatix.sourceparser

import org.treesitter.TSNode

/** A node of a [SyntaxTree]; only named nodes are walked. */
class SyntaxNode internal constructor(internal val node: TSNode) {

    /** The grammar's name for the node, such as "import_spec". */
    val kind: String get() = node.type

    /** The named children, in order. */
    val children: List<SyntaxNode> get() = (0 until node.namedChildCount).map { SyntaxNode(node.getNamedChild(it)) }

    /** The 0-based row the node starts on. */
    val startLine: Int get() = node.startPoint.row

    /** The first named child of [kind], or null. */
    fun child(kind: String): SyntaxNode? = children.firstOrNull { it.kind == kind }

    /** The child in the grammar's field [name], or null. */
    fun field(name: String): SyntaxNode? = node.getChildByFieldName(name).takeUnless { it.isNull }?.let(::SyntaxNode)

    /** This node and its named descendants, depth first in source order. */
    fun walk(): List<SyntaxNode> = listOf(this) + children.flatMap { it.walk() }
}
