package com.altatix.client.response

/** The dependency graph of a project tree, with its analysis. */
data class BuildGraphResponse(
    val root: String,
    val projects: List<GraphProjectResponse>,
    val modules: List<GraphModuleResponse>,
    val edges: List<GraphEdgeResponse>,
    /** The longest chain over all projects, leaf first. */
    val criticalPath: List<String>,
    val cycles: List<List<String>>,
    val unread: List<GraphUnreadResponse>,
)
