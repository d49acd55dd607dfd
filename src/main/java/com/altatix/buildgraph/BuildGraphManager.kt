/*
 * Declares the contract for building a project build graph from a root and a list of files.
 */
package com.altatix.buildgraph

import com.altatix.client.response.BuildGraphResponse
import java.nio.file.Path

interface BuildGraphManager {
    suspend fun graph(root: Path, files: List<String>): BuildGraphResponse
}
