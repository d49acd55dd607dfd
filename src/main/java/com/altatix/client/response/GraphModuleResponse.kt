package com.altatix.client.response

/** One module, with the counts the analysis gives for it. */
data class GraphModuleResponse(
    val id: String,
    val project: String,
    val key: String,
    val name: String,
    val dir: String,
    val manifest: String,
    val application: Boolean,
    val dependencies: Int,
    val dependents: Int,
    val transitiveDependents: Int,
    val depth: Int,
)
