/*
 * Finds every file named Cargo.toml, reads it and parses it as TOML. It then passes the folder,
 * the manifest's path and the tree to CargoTargetGraph.read. A file that can't be read or parsed,
 * or for which that call returns null, adds nothing to the result.
 */
package com.altatix.buildgraph.read

import tools.jackson.dataformat.toml.TomlMapper

/** Hands each Cargo.toml of the folder, parsed, to [CargoTargetGraph]: one project per package. */
class CargoGraphReader : GraphReader {

    override fun read(files: FolderFiles): List<ProjectRead> = files.named("Cargo.toml").mapNotNull { path ->
        val text = files.read(path) ?: return@mapNotNull null
        // A manifest that can't be parsed is skipped; a virtual workspace gives no project.
        val toml = runCatching { TOML.readTree(text) }.getOrNull() ?: return@mapNotNull null
        CargoTargetGraph.read(files, path, toml)
    }

    private companion object {
        val TOML: TomlMapper = TomlMapper.builder().build()
    }
}
