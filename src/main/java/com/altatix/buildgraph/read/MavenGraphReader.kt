/*
 * Turns the pom.xml files of the folder into Maven projects. Each pom is parsed once by a
 * streaming XML pass into a Pom, keyed by path. Poms that another pom names as a module are set
 * aside, and each remaining one is walked breadth first through its modules to collect one build.
 * Within a build, dependencies are matched to the build's own poms by groupId and artifactId to
 * give edges. Module entries that point at no file are reported as unread.
 */
package com.altatix.buildgraph.read

import java.io.StringReader
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.XMLStreamConstants

/**
 * Reads Maven builds. Each pom.xml that no other read pom lists as a `<module>` starts a project,
 * whose modules are the poms its `<modules>` reach, transitively. Dependencies between them are
 * edges by scope.
 */
class MavenGraphReader : GraphReader {

    /**
     * A dependency entry as written: any coordinate may be absent, and line is the 0-based line of
     * its opening dependency tag.
     */
    private class Dependency(val groupId: String?, val artifactId: String?, val scope: String?, val line: Int)

    /**
     * The parts of one pom the graph uses; modules pairs each module value with the 0-based line
     * of its tag.
     */
    private class Pom(
        val path: String,
        val artifactId: String,
        val groupId: String?,
        val packaging: String,
        val main: Boolean,
        val modules: List<Pair<String, Int>>,
        val dependencies: List<Dependency>,
    )

    override fun read(files: FolderFiles): List<ProjectRead> {
        /**
         * Keyed by path, the same form target gives, so a module entry finds its child pom by
         * lookup; poms that can't be read or parsed are absent from the map.
         */
        val poms = files.named("pom.xml").mapNotNull { path -> files.read(path)?.let { pom(path, it) } }
            .associateBy { it.path }
        /**
         * Every pom path that some read pom names as a module, whether or not a parsed pom exists
         * there.
         */
        val listed = poms.values.flatMap { pom -> pom.modules.mapNotNull { (module, _) -> target(pom, module) } }.toSet()
        /**
         * Each unlisted pom is a top; a top whose walk yields no module gives no project.
         */
        return poms.values.filter { it.path !in listed }.mapNotNull { project(files, it, poms) }
    }

    private fun project(files: FolderFiles, top: Pom, poms: Map<String, Pom>): ProjectRead? {
        // Ordered by first visit, so modules keep the breadth-first order of the walk, and a pom
        // reached from two parents is kept once.
        val build = linkedMapOf<String, Pom>()
        val unread = mutableListOf<UnreadRead>()
        val queue = ArrayDeque(listOf(top))
        while (queue.isNotEmpty()) {
            val pom = queue.removeFirst()
            // Each pom is walked once, so modules that list each other end.
            if (build.put(pom.path, pom) != null) continue
            for ((module, line) in pom.modules) {
                val path = target(pom, module) ?: continue
                val child = poms[path]
                if (child != null) queue += child
                // A pom that is there but can't be parsed is skipped, not reported.
                else if (!files.exists(path)) unread += UnreadRead(
                    pom.path, line, "<module>$module</module>",
                    "No pom.xml is in ${FolderFiles.parent(path).ifEmpty { "the folder" }}.",
                )
            }
        }
        // Dependencies resolve only inside this build: one whose coordinates match no pom of the
        // walk is dropped. When two poms share coordinates, the later one in walk order wins.
        val byCoordinates = build.values.associateBy { it.groupId to it.artifactId }
        val edges = build.values.flatMap { pom ->
            pom.dependencies.mapNotNull { dependency ->
                val groupId = dependency.groupId?.replace("\${project.groupId}", pom.groupId.orEmpty())
                // A literal ${project.groupId} becomes the declaring pom's groupId, its own or its
                // parent's, or empty when it has neither.
                val target = byCoordinates[groupId to dependency.artifactId] ?: return@mapNotNull null
                // No scope means compile. Only test scope gives a test edge, and only compile
                // scope is exposed; for example scope runtime gives kind runtime, scope main, not
                // exposed.
                val kind = dependency.scope ?: "compile"
                EdgeRead(
                    pom.artifactId, target.artifactId, kind, if (kind == "test") "test" else "main",
                    kind == "compile", pom.path, dependency.line,
                )
            }
        }.distinct()
        // An aggregator at the top is shown only when an edge links it.
        val linked = edges.flatMap { listOf(it.from, it.to) }.toSet()
        // The top is dropped only when it has pom packaging and its artifactId is on no edge;
        // every other walked pom becomes a module keyed by artifactId. The last flag is set for
        // war packaging or a build that names a mainClass.
        val modules = build.values.filterNot { it == top && it.packaging == "pom" && it.artifactId !in linked }.map {
            ModuleRead(it.artifactId, it.artifactId, FolderFiles.parent(it.path), it.path, it.packaging == "war" || it.main)
        }
        // Returning null here also drops any unread entries gathered for this top.
        if (modules.isEmpty()) return null
        return ProjectRead(
            "maven", "Maven", "maven", top.artifactId, FolderFiles.parent(top.path), top.path, modules, edges, unread,
        )
    }

    /** The pom a `<module>` names: a folder's pom.xml, or the .xml file itself. */
    private fun target(pom: Pom, module: String): String? =
        FolderFiles.resolve(FolderFiles.parent(pom.path), module.trim())
            ?.let { if (it.endsWith(".xml")) it else FolderFiles.join(it, "pom.xml") }

    /** The parts of a pom the graph needs, or null when it can't be parsed or names no artifactId. */
    private fun pom(path: String, text: String): Pom? = runCatching {
        // A single streaming pass: stack holds the element names from the root down, so the joined
        // path, such as project/dependencies/dependency/scope, tells where each closing tag sits.
        val reader = XML.createXMLStreamReader(StringReader(text))
        val stack = mutableListOf<String>()
        // Values of every other element by slash path, local names only, so namespaces are
        // ignored; a repeated path keeps its last value.
        val values = hashMapOf<String, String>()
        val modules = mutableListOf<Pair<String, Int>>()
        val dependencies = mutableListOf<Dependency>()
        // The child values of the dependency being read, emptied when its closing tag records
        // them.
        val dependency = hashMapOf<String, String>()
        val content = StringBuilder()
        // 0-based line of the latest element at depth three, such as a module or a dependency;
        // everything read under it shares that line.
        var line = 0
        var main = false
        while (reader.hasNext()) {
            when (reader.next()) {
                XMLStreamConstants.START_ELEMENT -> {
                    stack += reader.localName
                    // Text is gathered afresh for each element, so an element's value is the text
                    // after its last child closes.
                    content.clear()
                    // StAX line numbers start at 1, so one is taken off.
                    if (stack.size == 3) line = reader.location.lineNumber - 1
                }
                XMLStreamConstants.CHARACTERS, XMLStreamConstants.CDATA -> content.append(reader.text)
                XMLStreamConstants.END_ELEMENT -> {
                    val at = stack.joinToString("/")
                    val value = content.toString().trim()
                    when {
                        // For example module core inside project/modules gives the pair (core,
                        // line of that tag).
                        at == "project/modules/module" -> modules += value to line
                        at == "project/dependencies/dependency" -> {
                            dependencies += Dependency(dependency["groupId"], dependency["artifactId"], dependency["scope"], line)
                            dependency.clear()
                        }
                        // Only direct children of a dependency are kept in it; deeper ones, such
                        // as those under exclusions, fall to the else branch and land in values.
                        stack.size == 4 && at.startsWith("project/dependencies/dependency/") -> dependency[reader.localName] = value
                        // A mainClass anywhere below project/build, in any plugin, marks the pom
                        // as runnable; its value is not kept.
                        at.startsWith("project/build/") && reader.localName == "mainClass" -> main = true
                        else -> values[at] = value
                    }
                    stack.removeAt(stack.lastIndex)
                    content.clear()
                }
            }
        }
        // The return inside the inline runCatching leaves pom with null when artifactId is
        // missing; packaging defaults to jar, and groupId falls back to the parent's.
        Pom(
            path,
            values["project/artifactId"] ?: return null,
            values["project/groupId"] ?: values["project/parent/groupId"],
            values["project/packaging"] ?: "jar",
            main,
            modules,
            dependencies,
        )
    }.getOrNull()

    private companion object {
        val XML: XMLInputFactory = XMLInputFactory.newInstance()
    }
}
