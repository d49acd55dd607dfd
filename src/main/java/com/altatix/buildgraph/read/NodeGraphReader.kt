/*
 * Reads every package.json under a folder tree and turns each into a project description. Parsed
 * manifests are first checked for workspace globs, and each one whose globs match other manifest
 * folders becomes a workspace whose member modules are linked by dependency edges. The root and
 * members of such a workspace are claimed, and every unclaimed parsed manifest becomes a
 * single-module package. Workspaces come before lone packages in the result.
 */
package com.altatix.buildgraph.read

import com.altatix.client.Json
import com.altatix.projectmodel.JsonLines
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor
import tools.jackson.databind.JsonNode

/**
 * Node.js projects, one manifest per folder. A `package.json` is a workspace
 * root when it declares `workspaces` or sits beside a `pnpm-workspace.yaml`
 * and matches member packages; otherwise the folder is a lone package.
 */
class NodeGraphReader : GraphReader {

    override fun read(files: FolderFiles): List<ProjectRead> {
        val manifests = files.named("package.json")
        // Folders of all manifests, including unparseable ones, so globs can match a member whose
        // JSON later fails and is dropped.
        val packages = manifests.map { FolderFiles.parent(it) }
        // Unreadable or invalid JSON manifests are skipped silently.
        val parsed = manifests.mapNotNull { path ->
            files.read(path)?.let { text -> runCatching { Json.mapper.readTree(text) }.getOrNull()?.let { path to it } }
        }
        // Holds manifest paths; it is checked only by the lone pass, not when matching members of
        // later workspaces.
        val claimed = mutableSetOf<String>()
        val workspaces = parsed.mapNotNull { (path, json) ->
            val dir = FolderFiles.parent(path)
            val patterns = patterns(files, dir, json) ?: return@mapNotNull null
            val members = WorkspaceGlobs.members(dir, patterns, packages)
            // The root is claimed only when some member matches, so a root whose globs match
            // nothing gets a null workspace and is read as a lone package.
            if (members.isNotEmpty()) claimed += listOf(path) + members.map { FolderFiles.join(it, "package.json") }
            workspace(files, path, json, members)
        }
        val lone = parsed.filter { it.first !in claimed }.map { (path, json) -> lone(files, path, json) }
        return workspaces + lone
    }

    private fun lone(files: FolderFiles, path: String, json: JsonNode): ProjectRead {
        val dir = FolderFiles.parent(path)
        val name = json["name"]?.asString()
            ?: dir.substringAfterLast('/').ifEmpty { files.root.fileName?.toString() ?: "package" }
        // The last argument is true when the manifest has a bin entry or a start script.
        val module = ModuleRead(name, name, dir, path, json["bin"] != null || json["scripts"]?.get("start") != null)
        return ProjectRead("node", manager(files, dir, json) + " package", "node", name, dir, path, listOf(module))
    }

    /** Declared workspace globs from `package.json` `workspaces` or `pnpm-workspace.yaml`. */
    private fun patterns(files: FolderFiles, dir: String, json: JsonNode): List<String>? {
        val declared = json["workspaces"]
            ?.let { node -> if (node.isArray) node.values().mapNotNull { it.asString() } else node["packages"]?.values()?.mapNotNull { it.asString() } }
        if (declared != null) return declared
        return files.read(FolderFiles.join(dir, "pnpm-workspace.yaml"))?.let { text ->
            val parsed = runCatching { Yaml(SafeConstructor(LoaderOptions())).load<Any?>(text) }.getOrNull()
            @Suppress("UNCHECKED_CAST")
            (parsed as? Map<String, Any?>)?.get("packages") as? List<*>
        }?.mapNotNull { it as? String }
    }

    private fun workspace(files: FolderFiles, path: String, root: JsonNode, members: List<String>): ProjectRead? {
        if (members.isEmpty()) return null
        val dir = FolderFiles.parent(path)
        val sources = listOf(path) + members.map { FolderFiles.join(it, "package.json") }
        val loaded = sources
            .mapNotNull { source -> files.read(source)?.let { text -> runCatching { Json.mapper.readTree(text) }.getOrNull()?.let { json -> Triple(source, text, json) } } }
        val modules = loaded.map { (source, _, json) ->
            val folder = FolderFiles.parent(source)
            val name = json["name"]?.asString() ?: folder.substringAfterLast('/').ifEmpty { "root" }
            ModuleRead(name, name, folder, source, json["bin"] != null || json["scripts"]?.get("start") != null)
        }
        // For duplicate names, the last module wins.
        val modulesByName = modules.associateBy { it.key }
        val edges = mutableListOf<EdgeRead>()
        val unread = mutableListOf<UnreadRead>()
        loaded.forEachIndexed { index, (source, text, json) ->
            val module = modules[index]
            for (field in FIELDS) {
                json[field]?.properties().orEmpty().forEach { (name, version) ->
                    val spec = version.asString().orEmpty()
                    val target = modulesByName[name]
                    val line = JsonLines.lineOf(text, listOf(field, name))
                    when {
                        // Self-references are skipped. devDependencies edges get "dev" and a false
                        // flag; all other fields get "main" and true.
                        target != null && target.key != module.key -> {
                            val dev = field == "devDependencies"
                            edges += EdgeRead(module.key, target.key, field, if (dev) "dev" else "main", !dev, source, line)
                        }
                        // Only workspace: specs with no matching member are reported; external
                        // packages are ignored.
                        target == null && spec.startsWith("workspace:") ->
                            unread += UnreadRead(source, line, "\"$name\": \"$spec\"", "No package of this workspace is named $name.")
                    }
                }
            }
        }
        val linked = edges.flatMap { listOf(it.from, it.to) }.toSet()
        // The root module is hidden unless some edge touches it.
        val shown = modules.filterNot { it.manifest == path && it.key !in linked }
        val manager = manager(files, dir, root)
        val name = root["name"]?.asString() ?: dir.substringAfterLast('/').ifEmpty { "workspace" }
        return ProjectRead("node", "$manager workspace", "node", name, dir, path, shown, edges.distinct(), unread)
    }

    /** Package manager declared in the manifest, else inferred from lockfiles, else npm. */
    private fun manager(files: FolderFiles, dir: String, root: JsonNode): String {
        root["packageManager"]?.asString()?.substringBefore('@')?.takeIf { it.isNotBlank() }?.let { return it }
        return LOCKS.entries.firstOrNull { files.exists(FolderFiles.join(dir, it.key)) }?.value ?: "npm"
    }

    private companion object {
        val FIELDS = listOf("dependencies", "peerDependencies", "optionalDependencies", "devDependencies")
        /**
         * The insertion order is kept, so the first existing file wins, e.g. pnpm-lock.yaml over
         * yarn.lock.
         */
        val LOCKS = linkedMapOf(
            "pnpm-lock.yaml" to "pnpm",
            "pnpm-workspace.yaml" to "pnpm",
            "yarn.lock" to "yarn",
            "bun.lock" to "bun",
            "bun.lockb" to "bun",
            "package-lock.json" to "npm",
        )
    }
}
