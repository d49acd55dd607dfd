/*
 * Graphs pnpm workspaces, lone packages, TypeScript project references and Python projects, then
 * checks the JSON and TOML helpers that give those manifests' line numbers. Workspace or path
 * links become edges, and names that match no member become unread entries. Every line number is
 * zero-based.
 */
package com.altatix.buildgraph.read

import com.altatix.buildgraph.Trees.graph
import com.altatix.buildgraph.Trees.links
import com.altatix.buildgraph.Trees.tree
import com.altatix.projectmodel.JsonLines
import com.altatix.projectmodel.TomlTree
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** Node workspaces, TypeScript references and Python projects, and the lines their manifests give. */
class NodeGraphTest {

    @Test
    fun `a pnpm workspace's members and their edges, and a lone package`() {
        val response = graph(
            tree(
                "package.json" to """{"name": "shop"}""",
                "pnpm-workspace.yaml" to "packages:\n  - 'packages/*'",
                "packages/a/package.json" to """
                    {
                      "name": "a",
                      "dependencies": {"b": "workspace:*", "left-pad": "1.0.0"},
                      "devDependencies": {
                        "c": "workspace:^",
                        "ghost": "workspace:*"
                      }
                    }
                """,
                "packages/b/package.json" to """{"name": "b", "bin": "cli.js"}""",
                "packages/c/package.json" to """{"name": "c"}""",
                "tools/package.json" to """{"name": "tools", "packageManager": "yarn@4.0.0"}""",
            ),
        )
        // The root package.json names the workspace. tools lies outside its globs and becomes its
        // own project, and its packageManager field gives the yarn label.
        assertEquals(listOf("shop pnpm workspace", "tools yarn package"), response.projects.map { "${it.name} ${it.label}" })
        assertEquals(listOf("a", "b", "c", "tools"), response.modules.map { it.key })
        // Only workspace: versions make edges: left-pad's plain version is skipped.
        // devDependencies give the dev scope.
        assertEquals(setOf("a>b:main", "a>c:dev"), response.links())
        // The dependencies edge is exposed and the devDependencies edge is not.
        assertEquals(listOf(true, false), response.edges.map { it.exposed })
        assertEquals(listOf("5 No package of this workspace is named ghost."), response.unread.map { "${it.line} ${it.reason}" })
    }

    @Test
    fun `TypeScript references, solution config left out`() {
        // The root config has an empty files list and only references, with a comment and trailing
        // commas, so the parser must accept JSON with comments.
        val response = graph(
            tree(
                "tsconfig.json" to """
                    {
                      "files": [],
                      // a solution config
                      "references": [{"path": "./a"}, {"path": "./b"}, {"path": "./gone"},],
                    }
                """,
                "a/tsconfig.json" to """{"references": [{"path": "../b"}]}""",
                "b/tsconfig.json" to """{"references": [{"path": "../a"}]}""",
            ),
        )
        assertEquals(listOf("typescript:."), response.projects.map { it.id })
        // The root config is expected to be left out, so only a and b are modules.
        assertEquals(listOf("a", "b"), response.modules.map { it.key })
        assertEquals(setOf("a>b:main", "b>a:main"), response.links())
        assertEquals(listOf(listOf("typescript:.|a", "typescript:.|b")), response.cycles)
        assertEquals(listOf("3 No tsconfig is at gone/tsconfig.json."), response.unread.map { "${it.line} ${it.reason}" })
    }

    @Test
    fun `a uv workspace, and standalone projects joined by path sources`() {
        // ws is a uv workspace whose members glob excludes packages/skip. apps/x (Poetry) and
        // apps/y (uv sources) name each other by path and have no workspace.
        val response = graph(
            tree(
                "ws/pyproject.toml" to """
                    [project]
                    name = "root"
                    [tool.uv.workspace]
                    members = ["packages/*"]
                    exclude = ["packages/skip"]
                """,
                "ws/packages/a/pyproject.toml" to """
                    [project]
                    name = "a"
                    dependencies = ["B>=1", "c"]
                    [tool.uv.sources]
                    b = { workspace = true }
                """,
                "ws/packages/b/pyproject.toml" to "[project]\nname = \"b\"",
                "ws/packages/c/pyproject.toml" to "[project]\nname = \"c\"",
                "ws/packages/skip/pyproject.toml" to "[project]\nname = \"skip\"",
                "apps/x/pyproject.toml" to """
                    [tool.poetry]
                    name = "x"
                    [tool.poetry.dependencies]
                    python = "^3.11"
                    y = { path = "../y" }
                """,
                "apps/y/pyproject.toml" to """
                    [project]
                    name = "y"
                    dependencies = ["x"]
                    [tool.uv.sources]
                    x = { path = "../x" }
                """,
            ),
        )
        // y joins x's project through their path sources, and the workspace root is a module as
        // well as the project.
        assertEquals(listOf("root uv workspace", "x Python"), response.projects.map { "${it.name} ${it.label}" })
        assertEquals(listOf("root", "a", "b", "c", "x", "y"), response.modules.map { it.key })
        // "B>=1" matches member b once the version is dropped and the name lower-cased. python in
        // Poetry's dependencies gives no edge.
        assertEquals(setOf("a>b:main", "x>y:main", "y>x:main"), response.links())
        // a's edge and y's edge point at their dependencies line (2). x's edge points at its y = {
        // path } line (4).
        assertEquals(listOf(2, 4, 2), response.edges.map { it.line })
        // c is a member but has no workspace source, so it is reported with its dependency line
        // and text instead of linked.
        assertEquals(listOf("ws/packages/a/pyproject.toml 2 c"), response.unread.map { "${it.file} ${it.line} ${it.text}" })
    }

    @Test
    fun `lines of JSON and TOML values`() {
        val json = "{\n  // note\n  \"dependencies\": {\n    \"left-pad\": \"1\",\n  },\n  \"references\": [\n    {\"path\": \"a\"},\n    {\"path\": \"b\"}\n  ]\n}"
        assertEquals(3, JsonLines.lineOf(json, listOf("dependencies", "left-pad")))
        assertNull(JsonLines.lineOf(json, listOf("left-pad")))
        // occurrences walks into arrays and returns each path value with its own line.
        assertEquals(listOf(6 to "a", 7 to "b"), JsonLines.occurrences(json, listOf("references", "path")))

        // The sample has a comment after a header, single and double quoted strings, an escaped
        // quote, a trailing comma and a quoted dotted key.
        val toml = TomlTree.parse(
            """
            [project]  # "not a value"
            name = "x"
            dependencies = [
              'first',
              "sec\"ond",
            ]
            [tool.uv.sources]
            "y.z" = { path = "../y" }
            """.trimIndent(),
        )!!
        assertEquals(listOf("x" to 1, "first" to 3, "sec\"ond" to 4, "../y" to 7), toml.elements.map { it.value to it.line })
        assertEquals(
            listOf(listOf("name") to 1, listOf("dependencies") to 2, listOf("y.z") to 7, listOf("path") to 7),
            toml.entries.map { it.key to it.line },
        )
        // A key with no value makes parse return null.
        assertNull(TomlTree.parse("name = "))
    }
}
