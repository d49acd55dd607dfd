package com.altatix.client.response

/** A dependency between two module ids: [from] uses [to]. */
data class GraphEdgeResponse(
    val from: String,
    val to: String,
    val kind: String,
    val scope: String,
    val exposed: Boolean,
    val file: String,
    val line: Int?,
)
