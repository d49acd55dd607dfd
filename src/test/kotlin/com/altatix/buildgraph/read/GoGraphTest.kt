/*
 * Graphs Go trees in two shapes and checks the go.mod parser alone. In a go.work, each used
 * directory's go.mod gives one module, and require lines give edges. Outside a workspace, replace
 * paths pull further modules into the first one's project. In a lone module without a workspace,
 * each package directory is a module and import lines give edges. Line numbers in unread entries
 * and directives are counted from zero.
 */
package com.altatix.buildgraph.read

import com.altatix.buildgraph.Trees.graph
import com.altatix.buildgraph.Trees.links
import com.altatix.buildgraph.Trees.tree
import com.altatix.projectmodel.go.GoMod
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class GoGraphTest {

    @Test
    fun `a go work's modules, a replace chain's, and their require edges`() {
        // The use block lists ./gone, which has no go.mod, and a chain under chain/a links three
        // modules only through replace paths.
        val response = graph(
            tree(
                "go.work" to "go 1.22\n\nuse (\n\t./api\n\t./web\n\t./gone\n)",
                "api/go.mod" to "module example.com/api",
                "web/go.mod" to "module example.com/web\n\nrequire example.com/api v0.0.0",
                "web/main.go" to "package main",
                "chain/a/go.mod" to "module example.com/a\nrequire example.com/b v0.0.0\nreplace example.com/b => ../b",
                "chain/b/go.mod" to "module example.com/b\nrequire example.com/c v0.0.0\nreplace example.com/c => ../c",
                "chain/c/go.mod" to "module example.com/c",
            ),
        )
        // b and c get no project of their own: the one at chain/a reaches them through its replace
        // lines.
        assertEquals(listOf("go:.|Go workspace", "go:chain/a|Go"), response.projects.map { "${it.id}|${it.label}" })
        assertEquals(
            listOf("example.com/api", "example.com/web", "example.com/a", "example.com/b", "example.com/c"),
            response.modules.map { it.key },
        )
        // web holds a package main file, so it counts as an application.
        assertEquals(true, response.modules.single { it.key == "example.com/web" }.application)
        assertEquals(
            setOf("example.com/web>example.com/api:main", "example.com/a>example.com/b:main", "example.com/b>example.com/c:main"),
            response.links(),
        )
        assertEquals(listOf("go.work 5 No go.mod is in gone."), response.unread.map { "${it.file} ${it.line} ${it.reason}" })
    }

    @Test
    fun `a lone module's packages and import edges`() {
        // main.go imports a standard package, a local package, a missing one and one under
        // plugins, which has its own go.mod.
        val response = graph(
            tree(
                "go.mod" to "module example.com/tool",
                "main.go" to """
                    package main

                    // Ünïcödé before the imports must not shift them.
                    import (
                        "fmt"
                        "example.com/tool/internal/util"
                        "example.com/tool/gone"
                        "example.com/tool/plugins/p"
                    )
                """,
                "internal/util/util.go" to "package util",
                "internal/util/util_test.go" to "package util\n\nimport \"example.com/tool/internal/helper\"",
                "internal/helper/helper.go" to "package helper",
                "plugins/go.mod" to "module example.com/tool/plugins",
                "plugins/p/p.go" to "package p",
            ),
        )
        // Only the root package, which declares package main, is an application; plugins/p is
        // listed as a package even though plugins has its own go.mod.
        assertEquals(
            mapOf(
                "example.com/tool" to true, "example.com/tool/internal/util" to false,
                "example.com/tool/internal/helper" to false, "example.com/tool/plugins/p" to false,
            ),
            response.modules.associate { it.key to it.application },
        )
        // The import in util_test.go gives a test-scope edge, and fmt and plugins/p give no edge.
        assertEquals(
            setOf(
                "example.com/tool>example.com/tool/internal/util:main",
                "example.com/tool/internal/util>example.com/tool/internal/helper:test",
            ),
            response.links(),
        )
        assertEquals(listOf("main.go 6"), response.unread.map { "${it.file} ${it.line}" })
        assertEquals(true, response.unread.single().reason.startsWith("No package of this module is in gone"))
    }

    @Test
    fun `go mod directives, single and in blocks`() {
        val mod = GoMod(
            """
            module "example.com/m" // the module
            require example.com/a v1.0.0
            require (
                example.com/b v1.2.0 // indirect
                `example.com/c` v0.1.0
            )
            replace example.com/a => ../a
            """.trimIndent(),
        )
        // The quotes around the module path and the trailing comment are stripped.
        assertEquals("example.com/m", mod.module)
        // Each directive keeps its words and its zero-based line; block entries count as separate
        // directives, with the // indirect comment and backquotes removed.
        assertEquals(
            listOf(listOf("example.com/a", "v1.0.0") to 1, listOf("example.com/b", "v1.2.0") to 3, listOf("example.com/c", "v0.1.0") to 4),
            mod.all("require").map { it.words to it.line },
        )
        assertEquals(listOf(listOf("example.com/a", "=>", "../a")), mod.all("replace").map { it.words })
        // With work set and no module directive, module is null.
        assertNull(GoMod("use ./a", work = true).module)
    }
}
