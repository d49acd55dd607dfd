/*
 * Reads every pyproject.toml under a folder and groups the projects into dependency graphs: one
 * for each uv workspace root and its matched members, and one for each remaining named project
 * together with the named projects it reaches through path sources. Manifests that cannot be read
 * or parsed are skipped. graph() turns each group into modules and edges, resolving the names from
 * dependencies() either through paths() or through `{ workspace = true }` sources, and taking
 * source lines from line(). All names pass through normalize before they are compared.
 */
package com.altatix.buildgraph.read

import com.altatix.projectmodel.TomlTree
import com.altatix.projectmodel.python.PythonDependencies
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper

/** Builds one graph per uv workspace, and one per standalone Python project. */
class PythonGraphReader : GraphReader {

  override fun read(files: FolderFiles): List<ProjectRead> {
    val projects = files
      .named("pyproject.toml")
      .mapNotNull { path ->
        val text = files.read(path) ?: return@mapNotNull null
        // runCatching turns a TOML syntax error into a skipped manifest, so one broken file does
        // not abort the read.
        val toml = runCatching { TOML.readTree(text) }.getOrNull() ?: return@mapNotNull null
        Project(path, text, toml)
      }
    val byDir = projects.associateBy { it.dir }
    val roots = projects.filter { it.uv?.get("workspace") != null }
    val taken = HashSet<String>()

    val workspaces = roots
      .mapNotNull { root ->
        val workspace = root.uv?.get("workspace")
        // Glob patterns are matched against the directories of all found manifests. Only
        // directories that hold a parsed pyproject.toml can become members.
        val members = WorkspaceGlobs.members(
          base = root.dir,
          patterns = workspace?.get("members").strings(),
          candidates = byDir.keys.toList(),
          excluded = workspace?.get("exclude").strings(),
        ).mapNotNull(byDir::get)
        // A root without a name is virtual and is not a module. Members without a name are dropped
        // too, because graph() keys modules by name.
        val all = buildList {
          if (root.name != null) add(root)
          addAll(members)
        }.filter { it.name != null }
        // Recorded so these manifests are not graphed again as standalone projects.
        taken.addAll(all.map { it.path })
        // The root is passed both as top and as workspace, so its [tool.uv.sources] act as a
        // fallback and the label reads "uv workspace". A workspace with no named project yields
        // null and is dropped.
        graph(files, root, all, byDir, root)
      }

    // A project nested under a workspace root belongs to that workspace, not to its own graph.
    val standalone = projects
      .filter { project ->
        project.name != null && project.path !in taken && roots.none { root ->
          root.dir.isEmpty() || project.dir.startsWith("${root.dir}/")
        }
      }
      .mapNotNull { top ->
        // The project first, then every named project it reaches through path sources.
        val found = LinkedHashMap<String, Project>()
        // Breadth-first walk over path sources. Keying `found` by manifest path stops cycles, and
        // `top` stays the first entry.
        val queue = ArrayDeque(listOf(top))
        while (queue.isNotEmpty()) {
          val project = queue.removeFirst()
          // put returns null only on a first visit, so each project is expanded exactly once.
          if (found.put(project.path, project) == null) {
            paths(project).values.mapNotNull { byDir[it] }.filter { it.name != null }.forEach(queue::addLast)
          }
        }
        found.values.toList()
      }
    // A project reached from another standalone project is part of that one's graph. Projects that
    // only reach each other are graphed once, from the first of them: unreached projects come first,
    // in order, then the others by how much they reach, so a cycle claims what it reaches first.
    val reached = standalone.flatMap { it.drop(1) }.map { it.path }.toSet()
    // Tracks every manifest already placed in a standalone graph. The filter below checks only a
    // graph's top, then claims all its members.
    val claimed = HashSet<String>()
    // sortedBy is stable. Example: A and B reach each other, both lists have size 2, so A keeps
    // its place, claims A and B, and B's list is skipped.
    return workspaces + standalone
      .sortedBy { if (it.first().path in reached) -it.size else Int.MIN_VALUE }
      .filter { graph -> graph.first().path !in claimed && claimed.addAll(graph.map { it.path }) }
      .mapNotNull { graph(files, it.first(), it, byDir, null) }
  }

  /** One graph: members as modules, the dependencies between them as edges. */
  private fun graph(
    files: FolderFiles,
    top: Project,
    members: List<Project>,
    byDir: Map<String, Project>,
    workspace: Project?,
  ): ProjectRead? {
    // Returns null for an empty member list, which both callers' mapNotNull then drops.
    if (members.isEmpty()) return null
    // Both callers pass only projects with a non-null name, so the `!!` holds.
    val byName = members.associateBy { it.name!! }

    // A module counts as an application when it declares [project.scripts] or Poetry scripts.
    val modules = members.map { project ->
      val scripts =
        project.toml["project"]?.get("scripts") != null || project.toml["tool"]?.get("poetry")?.get("scripts") != null
      ModuleRead(
        key = project.name!!,
        name = project.name!!,
        dir = project.dir,
        manifest = project.path,
        application = scripts,
      )
    }

    // Null for standalone graphs, so only workspace members inherit the root's sources.
    val rootSources = workspace?.uv?.get("sources")
    val edges = mutableListOf<EdgeRead>()
    val unread = mutableListOf<UnreadRead>()
    for (project in members) {
      val sources = project.uv?.get("sources")
      val paths = paths(project)
      for ((kindScope, name) in dependencies(project)) {
        // Looks for an exact key first, then a key that normalizes to the name, then the same
        // search in the root's sources.
        val spec = sources?.get(name)
          ?: sources?.properties()?.firstOrNull { normalize(it.key) == name }?.value
          ?: rootSources?.properties()?.firstOrNull { normalize(it.key) == name }?.value
        // `{ workspace = true }`: resolved by name among the members.
        val workspaceRef = spec?.get("workspace")?.asBoolean() == true
        // A path source wins, but only when it points at a member of this graph. Otherwise only a
        // workspace reference resolves, and it resolves by name.
        val target = when {
          paths[name] != null -> byDir[paths.getValue(name)]?.takeIf { it in members }
          workspaceRef -> byName[name]
          else -> null
        }
        val line = line(project, name)
        when {
          // The branch order matters: this case catches a member name that did not resolve,
          // including a path that points outside the graph, before the generic workspace-ref
          // message.
          target == null && byName[name] != null && workspace != null ->
            unread.add(UnreadRead(
              project.path,
              line,
              name,
              "It names $name of this workspace without { workspace = true } in " +
                "[tool.uv.sources], so uv takes it from the package index.",
            ))
          target == null && workspaceRef ->
            unread.add(UnreadRead(project.path, line, name, "No project of this workspace is named $name."))
          // Dependencies outside the graph produce neither an edge nor an unread entry.
          target == null -> {}
          // A member depending on itself is not an edge.
          target.path != project.path -> {
            // Only the "dev" group maps to the "dev" scope. Every other group is "main" and has
            // the flag after the scope set to true.
            val development = kindScope.first == "dev"
            edges.add(EdgeRead(
              project.name!!,
              target.name!!,
              kindScope.first,
              if (development) "dev" else "main",
              !development,
              project.path,
              line,
            ))
          }
        }
      }
    }

    // Falls back to the directory's last segment. For a manifest at the folder root, it uses the
    // root folder's name, or "Python" when that is missing.
    val name = top.name
      ?: top.dir.substringAfterLast('/').ifEmpty { files.root.fileName?.toString() ?: "Python" }
    // The same pair can produce an edge from several sections with identical fields, so edges are
    // deduplicated.
    return ProjectRead(
      kind = "python",
      label = if (workspace != null) "uv workspace" else "Python",
      icon = "python",
      name = name,
      dir = top.dir,
      manifest = top.path,
      modules = modules,
      edges = edges.distinct(),
      unread = unread,
    )
  }

  /**
   * Every requirement, as `((group, section), dependency-name)`, once per name and group.
   */
  private fun dependencies(project: Project): List<Pair<Pair<String, String>, String>> {
    val toml = project.toml
    val found = mutableListOf<Pair<Pair<String, String>, String>>()
    // The first element is the group used as the edge kind: "dependencies",
    // "optional-dependencies" or "dev". The second names the TOML section.
    val standardDependencies = "dependencies" to "dependencies"
    // Entries here are requirement strings. Any that requirement() cannot turn into a name are
    // skipped.
    toml["project"]?.get("dependencies")?.values()?.forEach { spec ->
      requirement(spec)?.let { found.add(standardDependencies to it) }
    }
    toml["project"]?.get("optional-dependencies")?.properties()?.forEach { entry ->
      val section = "optional-dependencies" to "optional-dependencies"
      entry.value.values().forEach { spec ->
        requirement(spec)?.let { found.add(section to it) }
      }
    }
    toml["dependency-groups"]?.properties()?.forEach { entry ->
      val section = "dev" to "dependency-groups"
      entry.value.values().forEach { spec ->
        requirement(spec)?.let { found.add(section to it) }
      }
    }
    project.uv?.get("dev-dependencies")?.values()?.forEach { spec ->
      val section = "dev" to "dev-dependencies"
      requirement(spec)?.let { found.add(section to it) }
    }
    val poetry = toml["tool"]?.get("poetry")
    // Poetry uses dependency names as keys. The "python" key is the interpreter constraint, not a
    // package.
    poetry?.get("dependencies")?.properties()?.forEach { entry ->
      if (entry.key != "python") {
        val name = normalize(entry.key)
        val section = "dependencies" to "tool.poetry.dependencies"
        found.add(section to name)
      }
    }
    poetry?.get("group")?.properties()?.forEach { entry ->
      entry.value["dependencies"]?.properties()?.forEach { dependency ->
        val name = normalize(dependency.key)
        val section = "dev" to "tool.poetry.group"
        found.add(section to name)
      }
    }
    // Keeps the first entry for each name and group. For example, a name in both
    // [dependency-groups] and tool.uv dev-dependencies keeps the "dependency-groups" section.
    return found.distinctBy { it.second to it.first.first }
  }

  private fun paths(project: Project): Map<String, String> {
    val pairs = buildList {
      // The specs are collected from uv sources, Poetry dependencies and Poetry groups, in that
      // order.
      addAll(project.uv?.get("sources")?.properties()?.map { it.key to it.value }.orEmpty())
      project.toml["tool"]?.get("poetry")?.let { poetry ->
        addAll(poetry["dependencies"]?.properties()?.map { it.key to it.value }.orEmpty())
        addAll(
          poetry["group"]
            ?.properties()
            ?.flatMap { group -> group.value["dependencies"]?.properties()?.map { dependency -> dependency.key to dependency.value }.orEmpty() }
            .orEmpty(),
        )
      }
    }
    // Only specs with a string `path` that resolves against the project directory count. toMap
    // lets a later Poetry entry override a uv source with the same normalized name.
    return pairs.mapNotNull { (name, spec) ->
      val path = spec["path"]?.asString() ?: return@mapNotNull null
      val dir = FolderFiles.resolve(project.dir, path) ?: return@mapNotNull null
      normalize(name) to dir
    }.toMap()
  }

  /**
   * A null node gives an empty list.
   */
  private fun JsonNode?.strings(): List<String> = this?.values()?.mapNotNull { it.asString() }.orEmpty()

  private fun requirement(spec: JsonNode): String? = spec.asString()?.let(PythonDependencies::requirement)

  /**
   * Reparses the manifest text on every call. It first matches array elements whose requirement
   * yields the name, then single-segment keys such as Poetry or source tables. It returns null
   * when the text does not parse.
   */
  private fun line(project: Project, name: String): Int? {
    val tree = TomlTree.parse(project.text) ?: return null
    return tree.elements
      .firstOrNull { entry -> PythonDependencies.requirement(entry.value) == name }
      ?.line
      ?: tree.entries.firstOrNull { entry -> entry.key.size == 1 && normalize(entry.key.first()) == name }?.line
  }

  /**
   * dir, name and uv are getters, so they are recomputed from path and toml on each access.
   */
  private class Project(val path: String, val text: String, val toml: JsonNode) {
    val dir: String get() = FolderFiles.parent(path)
    val name: String?
      get() = (toml["project"]?.get("name") ?: toml["tool"]?.get("poetry")?.get("name"))
        ?.asString()
        ?.let(Companion::normalize)
    val uv: JsonNode? get() = toml["tool"]?.get("uv")
  }

  private companion object {
    val TOML: TomlMapper = TomlMapper.builder().build()

    fun normalize(name: String): String = PythonDependencies.normalize(name)
  }
}
