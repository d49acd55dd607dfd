package com.altatix.projectmodel.gradle

/**
 * A project dependency of a build script. [path] is set for `project(":x")`, [accessor] for
 * `projects.x`; both are null when `project(…)` takes an expression.
 */
data class GradleProjectDep(
    val configuration: String,
    val path: String?,
    val accessor: String?,
    /** The 0-based line of the declaration. */
    val line: Int,
    /** The declaration as written. */
    val raw: String,
    /** Declared inside a block named for a test source set. */
    val test: Boolean,
)
