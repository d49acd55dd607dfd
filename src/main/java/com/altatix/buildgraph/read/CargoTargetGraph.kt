/*
 * Turns a Cargo manifest tree and the folder's file list into one project. It finds the package
 * name and lists files relative to the manifest's folder. From manifest tables and conventional
 * file locations it collects lib, binary, test, example, bench and build-script targets, then
 * derives edges between them. Each target key starts with its kind, and the edge step finds the
 * lib and the build script by those prefixes, so the key format and the edge rules must change
 * together. It returns null when the name is missing or no target is found.
 */
package com.altatix.buildgraph.read

import tools.jackson.databind.JsonNode

/**
 * Reads a `Cargo.toml` parsed to a tree (TOML parsed to JSON) into one [ProjectRead]: the package's
 * library, binaries, tests, examples, benches, and build script are its targets. Every target other
 * than the lib and the build script reads from the lib, keyed by the target keys.
 */
object CargoTargetGraph {
    fun read(
        files: FolderFiles,
        manifest: String,
        toml: JsonNode,
    ): ProjectRead? {
        // Without a non-blank package name there is no project, so null is returned.
        val name = toml.path("package").path("name").asString()?.takeIf { it.isNotBlank() } ?: return null
        val dir = FolderFiles.parent(manifest)
        // Paths are made relative to the manifest folder so that checks like src/main.rs work at
        // any depth; a root manifest has an empty dir and keeps its paths unchanged.
        val own = files.under(dir).map { if (dir.isEmpty()) it else it.removePrefix("$dir/") }.toHashSet()
        val at = { path: String -> FolderFiles.join(dir, path) }

        val targets = mutableListOf<ModuleRead>()

        val lib = toml.path("lib")
        val libPath =
            lib.path("path").asString()?.takeIf { it.isNotBlank() }
                ?: "src/lib.rs".takeIf { it in own }
        // An empty [lib] table still declares a library, which then falls back to src/lib.rs.
        val hasLib = libPath != null || lib.isObject
        if (hasLib) {
            // For example, package my-crate gives the key lib:my_crate.
            val libName = lib.path("name").asString()?.takeIf { it.isNotBlank() } ?: name.replace('-', '_')
            targets += ModuleRead("lib:$libName", "lib", dir, at(libPath ?: "src/lib.rs"))
        }

        // Cargo picks binaries from src/main.rs (named like the package) and src/bin/.
        val bins = linkedMapOf<String, String>()
        if ("src/main.rs" in own) bins[name] = "src/main.rs"
        val binTable = toml.path("bin")
        if (binTable.isArray) {
            for (bin in binTable.values()) {
                val binName = bin.path("name").asString()?.takeIf { it.isNotBlank() } ?: continue
                // Without a path, a bin reuses the path already recorded for its name, such as
                // src/main.rs for a bin named like the package.
                val binPath = bin.path("path").asString()?.takeIf { it.isNotBlank() } ?: bins[binName] ?: "src/bin/$binName.rs"
                bins[binName] = binPath
            }
        }
        // putIfAbsent lets manifest entries win over discovered files of the same name.
        conventional(own, "src/bin").forEach { (binName, file) -> bins.putIfAbsent(binName, file) }
        bins.forEach { (binName, file) -> targets += ModuleRead("bin:$binName", binName, dir, at(file), true) }

        listOf("test" to "tests", "example" to "examples", "bench" to "benches").forEach { (kind, folder) ->
            conventional(own, folder).forEach { (target, file) ->
                targets += ModuleRead("$kind:$target", "$folder/$target", dir, at(file))
            }
        }

        val build = toml.path("package").path("build").asString()?.takeIf { it.isNotBlank() } ?: "build.rs".takeIf { it in own }
        if (build != null) targets += ModuleRead("custom-build:build-script-build", "build.rs", dir, at(build))
        if (targets.isEmpty()) return null

        val libKey = targets.find { it.key.startsWith("lib:") }?.key
        val buildKey = targets.find { it.key.startsWith("custom-build:") }?.key
        val edges =
            targets.flatMap { target ->
                val kind = target.key.substringBefore(':')
                buildList {
                    // Binaries read the lib on the exposed main scope; tests, examples and benches
                    // read it on the unexposed test scope.
                    if (libKey != null && kind != "lib" && kind != "custom-build") {
                        val scope = if (kind == "bin") "main" else "test"
                        add(EdgeRead(target.key, libKey, "uses the library", scope, scope == "main", manifest))
                    }
                    // Only the lib depends on the build script, unless there is no lib, in which
                    // case every other target does.
                    if (buildKey != null && kind != "custom-build" && (kind == "lib" || libKey == null)) {
                        add(EdgeRead(target.key, buildKey, "build script", "build", true, manifest))
                    }
                }
            }
        return ProjectRead(
            "cargo",
            "Cargo",
            "cargo",
            name,
            dir,
            manifest,
            targets,
            edges,
        )
    }

    /** `<folder>/<name>.rs` and `<folder>/<name>/main.rs`, one level down, sorted by name, one per name. */
    private fun conventional(
        own: Set<String>,
        folder: String,
    ): List<Pair<String, String>> =
        own.mapNotNull { path ->
            val rest = path.removePrefix("$folder/").takeIf { it != path } ?: return@mapNotNull null
            // For folder tests, tests/foo.rs and tests/foo/main.rs both map to foo; deeper files
            // like tests/foo/bar.rs are dropped.
            when {
                '/' !in rest && rest.endsWith(".rs") -> rest.removeSuffix(".rs") to path
                rest.count { it == '/' } == 1 && rest.endsWith("/main.rs") -> rest.substringBefore('/') to path
                else -> null
            }
        }.sortedBy { it.first }.distinctBy { it.first }
}
