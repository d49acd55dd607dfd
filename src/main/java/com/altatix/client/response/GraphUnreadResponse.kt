package com.altatix.client.response

/** A declaration of a project that could not be read into the graph, and why. */
data class GraphUnreadResponse(
    val project: String,
    val file: String,
    val line: Int?,
    val text: String,
    val reason: String,
)
