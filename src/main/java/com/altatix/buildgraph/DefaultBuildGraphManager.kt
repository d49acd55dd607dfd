/*
 * Builds a build-graph response for a folder and its files. It first asks the compiler for a
 * resolved root and its unit ids. Then, on the IO dispatcher, it runs every graph reader over the
 * folder's files and drops duplicate projects. Module keys and edge endpoints are prefixed with
 * their project id so projects cannot clash. The prefixed ids and edges go into GraphAnalysis,
 * whose results fill the module, project and whole-graph fields of the response.
 */
package com.altatix.buildgraph

import com.altatix.buildgraph.analysis.GraphAnalysis
import com.altatix.buildgraph.read.FolderFiles
import com.altatix.buildgraph.read.GraphReader
import com.altatix.buildgraph.read.GraphReaders
import com.altatix.buildgraph.read.ProjectRead
import com.altatix.client.response.BuildGraphResponse
import com.altatix.client.response.GraphEdgeResponse
import com.altatix.client.response.GraphModuleResponse
import com.altatix.client.response.GraphProjectResponse
import com.altatix.client.response.GraphUnreadResponse
import com.altatix.compiler.Compiler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.nio.file.Path

/**
 * The order of readers matters: when two readers yield the same kind and directory, only the first
 * one's project is kept.
 */
class DefaultBuildGraphManager(
    private val compiler: Compiler,
    private val readers: List<GraphReader> = GraphReaders.all(),
) : BuildGraphManager {

    override suspend fun graph(root: Path, files: List<String>): BuildGraphResponse {
        val status = compiler.units(root, files)
        // Only the unit ids are kept, as a set, so unit() can test membership.
        val units = status.units.map { it.id }.toSet()
        // The folder comes from the compiler's reported root, not from the root argument, and it
        // is also the root given in the response.
        val folder = Path.of(status.root)

        // Reading a project tree is blocking filesystem work, so it runs on the IO dispatcher;
        // runInterruptible keeps it cancellable.
        return runInterruptible(Dispatchers.IO) {
            assemble(folder, FolderFiles(folder, files), units)
        }
    }

    private fun assemble(root: Path, files: FolderFiles, units: Set<String>): BuildGraphResponse {
        // A reader that throws must not hide the other readers' projects - log it and go on.
        val read = readers.flatMap { reader ->
            try {
                reader.read(files)
            } catch (error: Exception) {
                System.err.println(
                    "Reading the build graph with ${reader.javaClass.simpleName} failed: " +
                        "${error::class.simpleName}: ${error.message}"
                )
                emptyList()
            }
        }
        // Two readers can surface the same project tree under the same kind. Keep the first so
        // their node ids cannot collide.
        val projects =
            read.map { project -> project to "${project.kind}:${project.dir.ifEmpty { "." }}" }
                .distinctBy { it.second }
        // Joins a project id and a module key, for example "node:web" and "app" give
        // "node:web|app". A project with an empty dir gets an id like "gradle:.".
        val id = { project: String, key: String -> "$project|$key" }

        // Both ends of an edge are prefixed with the same project id, so every edge stays inside
        // its own project.
        val edges = projects.flatMap { (project, pid) ->
            project.edges.map { edge ->
                GraphEdgeResponse(
                    from = id(pid, edge.from),
                    to = id(pid, edge.to),
                    kind = edge.kind,
                    scope = edge.scope,
                    exposed = edge.exposed,
                    file = edge.file,
                    line = edge.line
                )
            }
        }
        val modules = projects.flatMap { (project, pid) ->
            project.modules.map { module -> id(pid, module.key) to module }
        }
        // A single analysis covers modules and edges from all projects, so dependencies, depth and
        // cycles are computed over the combined graph.
        val analysis =
            GraphAnalysis(modules.map { it.first }, edges.map { GraphAnalysis.Edge(it.from, it.to, it.exposed) })

        return BuildGraphResponse(
            root = root.toString(),
            projects = projects.map { (project, pid) ->
                GraphProjectResponse(
                    id = pid,
                    kind = project.kind,
                    label = project.label,
                    icon = project.icon,
                    name = project.name,
                    dir = project.dir,
                    manifest = project.manifest,
                    unit = unit(project, units),
                    criticalPath = analysis.criticalPath(project.modules.map { id(pid, it.key) })
                )
            },
            modules = modules.map { (moduleId, module) ->
                GraphModuleResponse(
                    id = moduleId,
                    project = moduleId.substringBefore('|'),
                    key = module.key,
                    name = module.name,
                    dir = module.dir,
                    manifest = module.manifest,
                    application = module.application,
                    dependencies = analysis.dependencies(moduleId),
                    dependents = analysis.dependents(moduleId),
                    transitiveDependents = analysis.rebuilds(moduleId),
                    depth = analysis.depth(moduleId)
                )
            },
            edges = edges,
            criticalPath = analysis.criticalPath(),
            cycles = analysis.cycles,
            unread = projects.flatMap { (project, pid) ->
                project.unread.map { GraphUnreadResponse(pid, it.file, it.line, it.text, it.reason) }
            }
        )
    }

    /**
     * Builds the unit id the compiler would use for this project and returns it only if the
     * compiler reported it. For example, a node project in "web" maps to "typescript:web", and a
     * gradle project with an empty dir maps to "gradle:.". If the id is not in units, the result
     * is null.
     */
    private fun unit(project: ProjectRead, units: Set<String>): String? {
        val dir = project.dir.ifEmpty { "." }
        val candidate = when (project.kind) {
            "node" -> "typescript:$dir"
            "maven" -> return null // maven projects map to no unit
            else -> "${project.kind}:$dir"
        }
        return candidate.takeIf { it in units }
    }
}
