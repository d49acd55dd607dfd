package com.altatix.buildgraph.read

/**
 * A read that was not found.
 *
 * @property file Path of the file.
 * @property line Line number, or `null` when there is none.
 * @property text The line's text.
 * @property reason Why this read is reported.
 */
data class UnreadRead(
    val file: String,
    val line: Int?,
    val text: String,
    val reason: String,
)
