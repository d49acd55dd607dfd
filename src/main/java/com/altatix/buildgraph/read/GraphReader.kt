package com.altatix.buildgraph.read

/** Turns a parsed folder into the projects it builds. One implementation per project kind. */
fun interface GraphReader {
    /**
     * A folder may give several projects, or none of this kind.
     */
    fun read(files: FolderFiles): List<ProjectRead>
}
