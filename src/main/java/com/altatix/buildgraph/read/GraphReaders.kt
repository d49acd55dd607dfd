/*
 * Supplies the graph readers, one per project kind, as a new list of fresh instances on each call.
 */
package com.altatix.buildgraph.read

object GraphReaders {

    /** The readers, one per project kind. */
    fun all(): List<GraphReader> = listOf(
        GradleGraphReader(),
        MavenGraphReader(),
        NodeGraphReader(),
        TypeScriptGraphReader(),
        CargoGraphReader(),
        GoGraphReader(),
        PythonGraphReader(),
    )
}
