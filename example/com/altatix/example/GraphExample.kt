/*
 * Builds the graph for one folder named on the command line and prints it as indented JSON. The
 * folder's regular files are listed as sorted paths relative to it, with forward slashes. A stub
 * Compiler answers with that folder as its root and the remaining arguments as unit ids. Both go
 * to DefaultBuildGraphManager, whose suspend call runBlocking waits on.
 */
package com.altatix.example

import com.altatix.buildgraph.DefaultBuildGraphManager
import com.altatix.client.Json
import com.altatix.compiler.Compiler
import com.altatix.compiler.CompilerUnit
import com.altatix.compiler.CompilerUnits
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.invariantSeparatorsPathString

/**
 * Plays the library's caller: prints the build graph of the folder in args[0] as JSON. The unit
 * ids after it, such as "gradle:." or "typescript:web", are what its compiler reports.
 */
fun main(args: Array<String>) {
    val root = Path.of(args.firstOrNull() ?: ".").toAbsolutePath().normalize()
    // Sorting gives the manager the same file order on every run, whatever order the walk visits
    // them in.
    val files = Files.walk(root).use { paths ->
        paths.filter { Files.isRegularFile(it) }.map { root.relativize(it).invariantSeparatorsPathString }.sorted().toList()
    }
    // The compiler reports the folder as its root, and the given ids as its units.
    val compiler = object : Compiler {
        override suspend fun units(root: Path, files: List<String>) =
            CompilerUnits(root.toString(), args.drop(1).map(::CompilerUnit))
    }
    // The manager gets the absolute, normalized folder, so the root the stub reports is that same
    // path.
    val response = runBlocking { DefaultBuildGraphManager(compiler).graph(root, files) }
    println(Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(response))
}
