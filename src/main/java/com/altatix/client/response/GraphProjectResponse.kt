package com.altatix.client.response

/** One project of the tree; [unit] is the compiler unit it maps to, when the compiler reported one. */
data class GraphProjectResponse(
    val id: String,
    val kind: String,
    val label: String,
    val icon: String,
    val name: String,
    val dir: String,
    val manifest: String,
    val unit: String?,
    val criticalPath: List<String>,
)
