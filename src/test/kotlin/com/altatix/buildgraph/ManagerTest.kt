/*
 * Tests DefaultBuildGraphManager through the Trees helpers: tree builds a folder from path and
 * text pairs, and graph builds the response for a root, with the reported root, unit ids or
 * readers passed in. The cases cover the root the compiler reports, matching projects to compiler
 * units, a failing reader, and two readers that claim one kind and dir.
 */
package com.altatix.buildgraph

import com.altatix.buildgraph.Trees.graph
import com.altatix.buildgraph.Trees.tree
import com.altatix.buildgraph.read.GraphReader
import com.altatix.buildgraph.read.ModuleRead
import com.altatix.buildgraph.read.NodeGraphReader
import com.altatix.buildgraph.read.ProjectRead
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files

class ManagerTest {

    @Test
    fun `the compiler's root is read and answered`() {
        val reported = tree("package.json" to """{"name": "app"}""")
        // The app project lives only in the reported folder, not in the empty temporary one handed
        // in, so finding it shows that the compiler's root is the one read.
        val response = graph(Files.createTempDirectory("elsewhere"), reported = reported)
        assertEquals(reported.toString(), response.root)
        assertEquals(listOf("app"), response.projects.map { it.name })
    }

    @Test
    fun `units are matched by kind and dir, node as typescript, maven never`() {
        val root = tree(
            "settings.gradle" to "include ':app'",
            "app/build.gradle" to "",
            "web/package.json" to """{"name": "web"}""",
            "svc/pom.xml" to "<project><artifactId>svc</artifactId></project>",
            "tool/Cargo.toml" to "[package]\nname = \"tool\"",
            "tool/src/main.rs" to "",
            // Files in node_modules and .git are not read.
            "web/node_modules/dep/package.json" to """{"name": "dep"}""",
            ".git/package.json" to """{"name": "git"}""",
        )
        // node:web takes typescript:web because a Node project matches a typescript unit of the
        // same dir. maven:svc stays without a unit though one with that id is reported. The
        // package.json files under node_modules and .git add no ids to the expected map.
        val response = graph(root, listOf("gradle:.", "typescript:web", "maven:svc", "node:web"))
        assertEquals(
            mapOf("gradle:." to "gradle:.", "node:web" to "typescript:web", "maven:svc" to null, "cargo:tool" to null),
            response.projects.associate { it.id to it.unit },
        )
    }

    @Test
    fun `a reader that throws is logged and the others still answer`() {
        val err = ByteArrayOutputStream()
        val saved = System.err
        // System.err is swapped so the failing reader's message can be checked, and restored in
        // finally even when graph throws.
        System.setErr(PrintStream(err))
        val response = try {
            // The first reader throws on every read, and the Node reader after it must still give
            // the app project.
            graph(tree("package.json" to """{"name": "app"}"""), readers = listOf(GraphReader { error("broken") }, NodeGraphReader()))
        } finally {
            System.setErr(saved)
        }
        assertEquals(listOf("app"), response.projects.map { it.name })
        assertTrue("broken" in err.toString())
    }

    @Test
    fun `two projects of one kind and dir keep the first`() {
        fun reader(label: String) = GraphReader {
            // Both readers claim kind x and the root dir and differ only in label.
            listOf(ProjectRead("x", label, "x", label, "", "x.txt", listOf(ModuleRead(label, label, "", "x.txt"))))
        }
        val response = graph(tree("x.txt" to ""), readers = listOf(reader("first"), reader("second")))
        assertEquals(listOf("first"), response.projects.map { it.label })
        // As the expected id shows, a module id is made from the kind x, the root dir written as .
        // and the module name.
        assertEquals(listOf("x:.|first"), response.modules.map { it.id })
    }
}
