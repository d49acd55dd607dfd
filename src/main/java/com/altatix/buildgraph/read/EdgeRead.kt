package com.altatix.buildgraph.read

/** A connection one target reads from another: the first target uses the second. */
data class EdgeRead(
    /** The key of the target doing the reading, within this package. */
    val from: String,
    /** The key of the target being read, within this package. */
    val to: String,
    /** The thing being used: the arrow's label. */
    val kind: String,
    /** The configuration it arrives on. */
    val scope: String,
    /** Whether the reader exposes it onward. */
    val exposed: Boolean,
    /** The build file the connection was read from, within the project. */
    val file: String,
    /** The 0-based line of the connection in that file, when the reader can find it. */
    val line: Int? = null,
)
