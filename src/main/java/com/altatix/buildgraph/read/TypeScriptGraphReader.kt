/*
 * Starting from every tsconfig.json the folder lists, the reader follows each config's references
 * breadth-first and parses each file as JSON that may hold comments and trailing commas.
 * References that resolve to a read config become links, and union-find merges the links into
 * connected groups. Each group yields one project. Non-solution members become modules keyed by
 * folder, their links to other non-solution configs become edges, and references with no readable
 * config are reported as unread. Groups without links or modules produce nothing.
 */
package com.altatix.buildgraph.read

import com.altatix.projectmodel.JsonLines
import tools.jackson.core.json.JsonReadFeature
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

/**
 * Reads TypeScript projects from the tsconfig reference graph.
 *
 * Each connected group of referencing tsconfig files becomes one project, rooted at its shallowest config (solution
 * configs preferred). Solution configs are left out of the modules and edges.
 */
class TypeScriptGraphReader : GraphReader {
  /**
   * Each reference pairs a resolved config path with the line of its path value, or null when no
   * line matched.
   */
  private class Config(val path: String, val references: List<Pair<String, Int?>>, val solution: Boolean)

  override fun read(files: FolderFiles): List<ProjectRead> {
    val configs = hashMapOf<String, Config>()
    val pending = ArrayDeque(files.named("tsconfig.json"))
    while (pending.isNotEmpty()) {
      val path = pending.removeFirst()
      // References can form cycles or repeat, so a path is parsed once.
      if (path in configs) continue
      val text = files.read(path) ?: continue
      val config = config(path, text) ?: continue
      configs[path] = config
      // Only existing files are queued, but missing ones stay in references and are reported as
      // unread below.
      for ((reference, _) in config.references) if (reference !in configs && files.exists(reference)) pending.add(reference)
    }
    val unread = mutableMapOf<String, MutableList<UnreadRead>>()
    val links =
      configs.values.flatMap { config ->
        config.references.mapNotNull { (reference, line) ->
          if (reference in configs) return@mapNotNull config.path to reference
          // Misses are keyed by the referencing config, so each group reports only its own
          // members' misses.
          unread.getOrPut(config.path) { mutableListOf() } += UnreadRead(config.path, line, reference, "No tsconfig is at $reference.")
          null
        }
      }
    /**
     * A lone tsconfig with no resolved references yields no project, even if it had unread
     * references.
     */
    if (links.isEmpty()) return emptyList()
    // Union-find over linked configs; each root names one connected group.
    val joined = mutableMapOf<String, String>()
    fun find(value: String): String {
      val owner = joined[value] ?: return value
      if (owner == value) return value
      // Path compression points each visited node straight at its root.
      return find(owner).also { joined[value] = it }
    }
    links.forEach { (a, b) -> joined[find(a)] = find(b) }
    /**
     * For the manifest, "a/tsconfig.json" (1 slash) beats "a/b/tsconfig.json" (2). At equal depth
     * a solution config wins, then path order.
     */
    return links
      .flatMap { listOf(it.first, it.second) }
      .distinct()
      .groupBy { find(it) }
      .values
      .map { paths ->
        val outside =
          paths.minWith(
            compareBy<String> { path -> path.count { it == '/' } }
              .thenBy { !configs.getValue(it).solution }
              .thenBy { it },
          )
        // Solution configs still count when choosing the manifest but never become modules.
        val members = paths.filterNot { configs.getValue(it).solution }.sorted()
        ProjectRead(
          kind = "typescript",
          label = "TypeScript",
          icon = "typescript",
          name = FolderFiles.parent(outside).substringAfterLast('/').ifEmpty { files.root.fileName?.toString() ?: "TypeScript" },
          dir = FolderFiles.parent(outside),
          manifest = outside,
          modules =
            members.map { path ->
              ModuleRead(
                key(path),
                key(path).ifEmpty { "." }.substringAfterLast('/'),
                FolderFiles.parent(path),
                path,
              )
            },
          edges =
            paths
              .flatMap { path ->
                val config = configs.getValue(path)
                // Edges touching a solution config on either end are dropped, and distinct()
                // removes repeated references.
                if (config.solution) return@flatMap emptyList()
                config.references.filter { it.first in configs && !configs.getValue(it.first).solution }.map {
                  EdgeRead(key(path), key(it.first), "references", "main", true, path, it.second)
                }
              }.distinct(),
          unread = paths.flatMap { unread[it].orEmpty() },
        )
      }.filter { it.modules.isNotEmpty() }
  }

  private fun config(path: String, text: String): Config? {
    // Unparsable text returns null, so the path never enters configs and references to it are
    // reported as unread.
    val json = runCatching { JSONC.readTree(text) }.getOrNull() ?: return null
    val dir = FolderFiles.parent(path)
    // A line is found by matching the raw path string, so two references with the same string
    // share the first one's line.
    val lines = JsonLines.occurrences(text, listOf("references", "path"))
    val references =
      json["references"]?.values()?.mapNotNull { reference ->
        val value = reference["path"]?.asString() ?: return@mapNotNull null
        // A value without .json, such as "../core", names a folder and gets tsconfig.json
        // appended.
        val at = FolderFiles.resolve(dir, value) ?: return@mapNotNull null
        (if (at.endsWith(".json")) at else FolderFiles.join(at, "tsconfig.json")) to lines.firstOrNull { it.second == value }?.first
      } ?: emptyList()
    // A solution config only references others and lists no files of its own.
    val solution = references.isNotEmpty() && json["files"]?.let { it.isArray && it.size() == 0 } == true && json["include"] == null
    return Config(path, references, solution)
  }

  /**
   * "web/tsconfig.json" keys as "web", while "web/tsconfig.app.json" keeps its full path.
   */
  private fun key(path: String) = if (path.substringAfterLast('/') == "tsconfig.json") FolderFiles.parent(path) else path

  private companion object {
    val JSONC: JsonMapper = JsonMapper.builder().enable(JsonReadFeature.ALLOW_JAVA_COMMENTS, JsonReadFeature.ALLOW_TRAILING_COMMA).build()
  }
}
