/*
 * Writes throwaway source trees to disk and runs the real graph manager over them with a stub
 * compiler, so reader tests can assert on a whole BuildGraphResponse. tree gives each call a fresh
 * temp directory under target/trees, graph lists that directory's files and hands them to
 * DefaultBuildGraphManager, and links shortens the edges for set comparisons.
 */
package com.altatix.buildgraph

import com.altatix.buildgraph.read.GraphReader
import com.altatix.buildgraph.read.GraphReaders
import com.altatix.client.response.BuildGraphResponse
import com.altatix.compiler.Compiler
import com.altatix.compiler.CompilerUnit
import com.altatix.compiler.CompilerUnits
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.invariantSeparatorsPathString
import kotlin.io.path.writeText

/** Writes trees of files and graphs them as a caller would. */
object Trees {

    fun tree(vararg files: Pair<String, String>): Path {
        val root = Files.createDirectories(Path.of("target", "trees")).let { Files.createTempDirectory(it, "tree") }.toRealPath()
        // Parent directories are created first so nested paths such as src/bin/tool.rs can be
        // written; trimIndent lets tests pass indented raw strings.
        for ((path, text) in files) root.resolve(path).also { Files.createDirectories(it.parent) }.writeText(text.trimIndent())
        return root
    }

    /** The graph of [root], with a compiler that reports [reported] as its root and [units] as its units. */
    fun graph(
        root: Path,
        units: List<String> = emptyList(),
        readers: List<GraphReader> = GraphReaders.all(),
        reported: Path = root,
    ): BuildGraphResponse {
        // Paths are relative to reported, slash-separated and sorted, so the file list is the same
        // on every platform and walk order.
        val files = Files.walk(reported).use { paths ->
            paths.filter { Files.isRegularFile(it) }.map { reported.relativize(it).invariantSeparatorsPathString }.sorted().toList()
        }
        // The stub ignores its arguments and always answers with reported as root and the given
        // unit names.
        val compiler = object : Compiler {
            override suspend fun units(root: Path, files: List<String>) =
                CompilerUnits(reported.toString(), units.map(::CompilerUnit))
        }
        return runBlocking { DefaultBuildGraphManager(compiler, readers).graph(root, files) }
    }

    /** Edges as "from>to:scope", module keys without their project. */
    fun BuildGraphResponse.links(): Set<String> =
        edges.map { "${it.from.substringAfter('|')}>${it.to.substringAfter('|')}:${it.scope}" }.toSet()
}
