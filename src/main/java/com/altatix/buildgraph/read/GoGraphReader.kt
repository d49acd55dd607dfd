/*
 * Turns the go.mod and go.work files found in a folder into Go project records. Every readable
 * go.mod is parsed once into a map keyed by manifest path, and three stages use that map. Each
 * go.work becomes a workspace project of the modules its use lines name. Modules outside
 * workspaces that are linked by relative replace directives form one project per group. Any module
 * left after that is read alone by GoPackageGraph. The project helper builds module records and
 * require edges, and local supplies replace targets for both grouping and edges.
 */
package com.altatix.buildgraph.read

import com.altatix.projectmodel.go.GoMod

class GoGraphReader : GraphReader {

    override fun read(files: FolderFiles): List<ProjectRead> {
        // Files that cannot be read are dropped.
        val mods = files.named("go.mod").mapNotNull { path ->
            val mod = files.read(path)?.let { GoMod(it) } ?: return@mapNotNull null
            path to mod
        }.toMap()
        val works = files.named("go.work").mapNotNull { path ->
            val work = files.read(path)?.let { GoMod(it, true) } ?: return@mapNotNull null
            work(files, path, work, mods)
        }
        // These manifest paths belong to a workspace, so they are kept out of replace grouping.
        val worked = works.flatMap { it.modules }.map { it.manifest }.toSet()
        // Modules outside a workspace that are tied together by local replace directives
        val replaces = mods.filterKeys { it !in worked }.mapValues { (path, mod) ->
            local(path, mod).mapNotNull { (_, dir) ->
                FolderFiles.join(dir, "go.mod").takeIf { it in mods }
            }
        }
        // A group takes every module its replaces reach, transitively, itself first.
        val reach = replaces.mapValues { (path, _) ->
            val members = linkedSetOf(path)
            val queue = ArrayDeque(members)
            // filter(members::add) passes on only paths not seen before, so a cycle ends the walk;
            // with A replacing B and B replacing C, A reaches [A, B, C].
            while (queue.isNotEmpty()) replaces[queue.removeFirst()].orEmpty().filter(members::add).forEach(queue::addLast)
            members
        }
        // A module that another one replaces is a member there, so it starts a group only in a cycle
        // that nothing else reaches. Modules no other one replaces come first, in order, then the
        // others by how much they reach, so a cycle claims what it replaces before that can start.
        val targets = replaces.values.flatten().toSet()
        val claimed = HashSet<String>()
        // Modules that no other module replaces get Int.MIN_VALUE and keep their map order under
        // the stable sort. A module with no replaces of its own is skipped. addAll claims the
        // whole group, so later entries already inside it are filtered out; if C replaces A and A
        // and B replace each other, C claims A and B.
        val replaced = reach.entries.sortedBy { (path, members) -> if (path in targets) -members.size else Int.MIN_VALUE }
            .filter { (path, members) -> replaces.getValue(path).isNotEmpty() && path !in claimed && claimed.addAll(members) }
            .mapNotNull { (path, members) -> project(files, path, members.toList(), mods) }
        // Both the group manifest and every member manifest count as taken.
        val taken = worked + replaced.flatMap { listOf(it.manifest) + it.modules.map(ModuleRead::manifest) }
        val alone = mods.filterKeys { it !in taken }.mapNotNull { (path, mod) ->
            GoPackageGraph.read(files, path, mod, mods)
        }
        return works + replaced + alone
    }

    private fun work(files: FolderFiles, path: String, work: GoMod, mods: Map<String, GoMod>): ProjectRead? {
        val dir = FolderFiles.parent(path)
        val unread = mutableListOf<UnreadRead>()
        val used = work.all("use").mapNotNull { use ->
            val word = use.words.firstOrNull() ?: return@mapNotNull null
            val at = FolderFiles.resolve(dir, word) ?: return@mapNotNull null
            val goMod = FolderFiles.join(at, "go.mod")
            if (goMod in mods) return@mapNotNull goMod
            // An empty resolved folder stands for the root.
            val where = at.ifEmpty { "the folder" }
            unread.add(UnreadRead(path, use.line, "use $word", "No go.mod is in $where."))
            null
        }
        // Returns null when no use line resolved to a known go.mod.
        return project(files, path, used, mods, unread)
    }

    // Replace directives that point at a relative folder, as (module path, resolved folder)
    private fun local(path: String, mod: GoMod): List<Pair<String, String>> {
        val dir = FolderFiles.parent(path)
        return mod.all("replace").mapNotNull { replace ->
            val arrow = replace.words.indexOf("=>")
            val target = replace.words.getOrNull(arrow + 1) ?: return@mapNotNull null
            // A negative or zero index means the line has no arrow or no module before it. For
            // ["m", "=>", "../x"], arrow is 1 and target is "../x".
            if (arrow <= 0 || !target.startsWith("./") && !target.startsWith("../")) return@mapNotNull null
            val resolved = FolderFiles.resolve(dir, target) ?: return@mapNotNull null
            // The key is the module path on the left of the arrow.
            replace.words.first() to resolved
        }
    }

    private fun project(
        files: FolderFiles,
        manifest: String,
        members: List<String>,
        mods: Map<String, GoMod>,
        unread: List<UnreadRead>? = null,
    ): ProjectRead? {
        if (members.isEmpty()) return null
        // distinct drops repeated members, and a go.mod without a module line yields no module.
        val modules = members.distinct().mapNotNull { path ->
            val name = mods[path]?.module ?: return@mapNotNull null
            val dir = FolderFiles.parent(path)
            ModuleRead(
                name,
                name.substringAfterLast('/'),
                dir,
                path,
                files.exists(FolderFiles.join(dir, "main.go")) ||
                    files.under(FolderFiles.join(dir, "cmd")).any { it.endsWith(".go") },
            )
        }
        val byPath = modules.associateBy(ModuleRead::key)
        val edges = modules.flatMap { module ->
            val mod = mods.getValue(module.manifest)
            // Maps a replaced module path to the member whose folder is the replace target.
            val replacing = local(module.manifest, mod).mapNotNull { (from, dir) ->
                val target = modules.firstOrNull { it.dir == dir } ?: return@mapNotNull null
                from to target
            }.toMap()
            mod.all("require").mapNotNull { require ->
                val word = require.words.firstOrNull() ?: return@mapNotNull null
                // A direct module-name match wins over a replace. Requires outside the members and
                // requires of the module itself give no edge.
                val target = byPath[word] ?: replacing[word] ?: return@mapNotNull null
                if (target.key == module.key) null else EdgeRead(
                    module.key,
                    target.key,
                    "require",
                    "main",
                    true,
                    module.manifest,
                    require.line,
                )
            }
        }
        val dir = FolderFiles.parent(manifest)
        val work = manifest.endsWith("go.work")
        // A workspace is named after its folder, then the root folder, then fixed text. A module
        // project takes its first member's name.
        val name = if (work) dir.substringAfterLast('/').ifEmpty { files.root.fileName?.toString() ?: "Go workspace" }
        else modules.first().name
        // Repeated require lines collapse into one edge.
        return ProjectRead("go", if (work) "Go workspace" else "Go", "go", name, dir, manifest, modules, edges.distinct(), unread.orEmpty())
    }
}
