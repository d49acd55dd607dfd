package com.altatix.buildgraph.read

/** A read-model project snapshot. */
data class ProjectRead(
    val kind: String,
    val label: String,
    val icon: String,
    val name: String,
    val dir: String,
    val manifest: String,
    val modules: List<ModuleRead>,
    val edges: List<EdgeRead> = emptyList(),
    val unread: List<UnreadRead> = emptyList(),
)
