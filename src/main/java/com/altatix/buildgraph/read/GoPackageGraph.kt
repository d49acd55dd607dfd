package com.altatix.buildgraph.read

import com.altatix.projectmodel.go.GoMod
import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxParser
import com.altatix.sourceparser.SyntaxTree

/** How folders under a `go.mod` give up the Go packages and import edges inside them. */
internal object GoPackageGraph {

    // Folders the go tool never walks into.
    private val SKIPPED = setOf("vendor", "testdata")

    fun read(files: FolderFiles, manifest: String, mod: GoMod, others: Map<String, GoMod>): ProjectRead? {
        val module = mod.module ?: return null
        val dir = FolderFiles.parent(manifest)
        // A `go.mod` folder below this one is its own module — not this one's to claim.
        val nested = others.keys.map { FolderFiles.parent(it) }
            .filter { it != dir && (dir.isEmpty() || it.startsWith("$dir/")) }.toSet()
        // Another module whose path extends this one's owns the imports under its path.
        val longer = others.values.mapNotNull { it.module }.filter { it.startsWith("$module/") }

        val goFiles = files.under(dir).filter { it.endsWith(".go") && own(dir, it, nested) }.toList()
        // With no own .go files, this go.mod gives no project.
        if (goFiles.isEmpty()) return null

        // Shallowest folder first, then by name.
        val byFolder = goFiles.groupBy { FolderFiles.parent(it) }
            .toSortedMap(compareBy<String> { it.count { c -> c == '/' } }.thenBy { it })

        // A package's import path is the module path plus its folder.
        val pathOf = { folder: String ->
            if (folder == dir) module else "$module/${folder.removePrefix(if (dir.isEmpty()) "" else "$dir/")}"
        }

        // The files are read in parallel, the folders walked in order.
        val parsed = goFiles.parallelStream().map { it to (files.read(it)?.imports() ?: GoFile(null, emptyList())) }
            .toList().toMap()

        val packages = byFolder.map { (folder, names) ->
            val sources = names.filterNot { it.endsWith("_test.go") }.sorted()
            // Only a non-test file declaring package main makes the folder runnable.
            val runnable = sources.any { parsed.getValue(it).pkg == "main" }
            val name = if (folder == dir) module.substringAfterLast('/') else folder.removePrefix(if (dir.isEmpty()) "" else "$dir/")
            ModuleRead(
                key = pathOf(folder),
                name = name,
                dir = folder,
                manifest = sources.firstOrNull { it.endsWith("/main.go") || it == "main.go" } ?: sources.firstOrNull() ?: names.sorted().first(),
                application = runnable,
            )
        }
        val packageByPath = packages.associateBy { it.key }

        // Keyed by import path: the first import site is kept for the message, and the set counts
        // every file that reached it.
        val missing = linkedMapOf<String, Pair<UnreadRead, MutableSet<String>>>()
        val edges = linkedMapOf<Triple<String, String, String>, EdgeRead>()
        for ((folder, names) in byFolder) {
            val from = pathOf(folder)
            for (file in names.sorted()) {
                val isTest = file.endsWith("_test.go")
                for ((imported, line) in parsed.getValue(file).imports) {
                    // Standard library and other modules' imports are skipped here, so only edges
                    // inside this module are built.
                    if (imported != module && !imported.startsWith("$module/")) continue   // only this module's own packages bind
                    if (longer.any { imported == it || imported.startsWith("$it/") }) continue
                    val target = packageByPath[imported]
                    if (target == null) {           // no package of this module at that path
                        missing.getOrPut(imported) {
                            UnreadRead(file, line, "import \"$imported\"", "") to mutableSetOf()
                        }.second.add(file)
                        continue
                    }
                    // A test file in the same folder importing its own package makes no edge.
                    if (target.key == from) continue
                    val scope = if (isTest) "test" else "main"
                    // Files are walked in sorted order, so each edge keeps the first file and line
                    // that made it.
                    edges.putIfAbsent(Triple(from, target.key, scope),
                        EdgeRead(from, target.key, "import", scope, !isTest, file, line))
                }
            }
        }
        // A test import of a package the folder already imports is the same edge twice over.
        val keptEdges = edges.values.filter { it.scope == "main" || Triple(it.from, it.to, "main") !in edges }

        val unread = missing.map { (imported, pending) ->
            val (first, reachedFrom) = pending
            // An import of the bare module path names the root folder as ".".
            val folder = imported.removePrefix(module).removePrefix("/").ifEmpty { "." }
            // For example, three files importing one missing path give " (and 2 other files)", and
            // two give " (and 1 other file)".
            val spread = if (reachedFrom.size > 1) " (and ${reachedFrom.size - 1} other file${if (reachedFrom.size > 2) "s" else ""})" else ""
            first.copy(reason = "No package of this module is in $folder in this folder$spread: it may be generated and not made yet, or ignored.")
        }

        return ProjectRead(
            kind = "go", label = "Go module", icon = "go",
            name = module.substringAfterLast('/'), dir = dir, manifest = manifest,
            modules = packages, edges = keptEdges, unread = unread,
        )
    }

    /** Whether [file] belongs to the module rooted at [dir], and not to one nested inside it. */
    private fun own(dir: String, file: String, nested: Set<String>): Boolean {
        val folder = FolderFiles.parent(file)
        val relative = if (dir.isEmpty()) folder else folder.removePrefix(dir).removePrefix("/")
        // Only the part below the module root is checked, so a dot or underscore folder above
        // go.mod doesn't hide the module.
        if (relative.split('/').any { it in SKIPPED || it.startsWith('.') || it.startsWith('_') }) return false
        // Files at or under a nested go.mod folder belong to that module.
        return nested.none { folder == it || folder.startsWith("$it/") }
    }

    private fun String.imports(): GoFile? {
        // A file that fails to parse yields null, and the caller counts it with no package name
        // and no imports.
        val tree = runCatching { SyntaxParser.parse("go", this@imports) }.getOrNull() ?: return null
        val pkg = tree.root.children.firstOrNull { it.kind == "package_clause" }
            ?.child("package_identifier")?.let(tree::text)
        return GoFile(
            pkg = pkg,
            imports = tree.root.children.filter { it.kind == "import_declaration" }
                .flatMap { it.walk().filter { n -> n.kind == "import_spec" } }
                .mapNotNull { spec -> spec.field("path")?.let { tree.unquote(it)?.let { path -> path to spec.startLine } } },
        )
    }

    /** A string literal's value, or `null` when it has none. */
    private fun SyntaxTree.unquote(literal: SyntaxNode): String? {
        val raw = text(literal).trim()
        if (raw.length < 2) return null
        // An empty literal gives null, so that import is dropped.
        return raw.substring(1).dropLast(1).ifEmpty { null }   // drops the quote or the raw-string backtick
    }

    private class GoFile(val pkg: String?, val imports: List<Pair<String, Int>>)
}
