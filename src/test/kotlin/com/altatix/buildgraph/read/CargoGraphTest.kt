/*
 * Graphs a single Cargo package and checks that each target (library, binaries, tests and the
 * build script) becomes a module, with edges from every other target to the library.
 */
package com.altatix.buildgraph.read

import com.altatix.buildgraph.Trees.graph
import com.altatix.buildgraph.Trees.links
import com.altatix.buildgraph.Trees.tree
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CargoGraphTest {

    @Test
    fun `a Cargo package's targets and their edges`() {
        val response = graph(
            tree(
                "Cargo.toml" to "[package]\nname = \"my-crate\"",
                "src/lib.rs" to "",
                "src/main.rs" to "",
                "src/bin/tool.rs" to "",
                "tests/it.rs" to "",
                "build.rs" to "",
            ),
        )
        // The project id is the reader's prefix plus the package directory relative to the root,
        // here "."; the name comes from Cargo.toml.
        assertEquals(listOf("cargo:.|my-crate"), response.projects.map { "${it.id}|${it.name}" })
        // The library key turns the hyphen into an underscore while the default binary keeps
        // my-crate, and src/bin/tool.rs and tests/it.rs become targets named after their files.
        assertEquals(
            listOf("lib:my_crate", "bin:my-crate", "bin:tool", "test:it", "custom-build:build-script-build"),
            response.modules.map { it.key },
        )
        // The library's edge to the build script has scope build, and the test target's edge to
        // the library has scope test.
        assertEquals(
            setOf(
                "lib:my_crate>custom-build:build-script-build:build",
                "bin:my-crate>lib:my_crate:main",
                "bin:tool>lib:my_crate:main",
                "test:it>lib:my_crate:test",
            ),
            response.links(),
        )
    }
}
