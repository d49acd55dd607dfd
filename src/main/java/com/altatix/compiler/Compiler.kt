/*
 * Defines what a caller hands the graph: a suspendable units call that takes a root and its
 * relative file paths, and answers with the units it builds and the root it read them from.
 */
package com.altatix.compiler

import java.nio.file.Path

/** The compiler the library's caller hands in; the graph asks it which units a tree builds. */
interface Compiler {
    suspend fun units(root: Path, files: List<String>): CompilerUnits
}

/** The compiler's view of a tree: the [root] it read from and the units it found there. */
data class CompilerUnits(val root: String, val units: List<CompilerUnit>)

/** A unit, named by an [id] such as "typescript:web" or "gradle:.". */
data class CompilerUnit(val id: String)
