/*
 * Checks GraphAnalysis on one fixed graph: a four-module chain with one unexposed link, an x/y
 * cycle entered from z, and a self-edge on z. The third Edge argument marks an edge as exposed,
 * and the tests expect cycles, depth, rebuild sets and critical paths to follow from that flag and
 * the edge direction.
 */
package com.altatix.buildgraph.analysis

import com.altatix.buildgraph.analysis.GraphAnalysis.Edge
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class GraphAnalysisTest {

    // app -> lib -> core -> base, with lib's edge to core not exposed; x <-> y, z -> x.
    private val analysis = GraphAnalysis(
        listOf("app", "lib", "core", "base", "x", "y", "z"),
        listOf(
            Edge("app", "lib", true), Edge("lib", "core", false), Edge("core", "base", true),
            Edge("x", "y", true), Edge("y", "x", true), Edge("z", "x", false), Edge("z", "z", true),
        ),
    )

    @Test
    fun `cycles and depth`() {
        // Only the x/y pair counts as a cycle; z's self-edge is not listed.
        assertEquals(listOf(listOf("x", "y")), analysis.cycles)
        // app sits three edges above base, and z reaches two levels down through x into y.
        assertEquals(listOf(3, 0, 0, 2), listOf("app", "base", "x", "z").map(analysis::depth))
    }

    @Test
    fun `rebuilds go on only through exposed edges`() {
        // lib is rebuilt as core's direct dependent, but app is not, because lib's edge to core is
        // not exposed.
        assertEquals(setOf("core", "lib"), analysis.rebuildSet("base"))
        // z is rebuilt as a direct dependent of x even though its edge is unexposed; the flag only
        // stops the change from spreading further.
        assertEquals(setOf("y", "z"), analysis.rebuildSet("x"))
    }

    @Test
    fun `critical path overall and among some modules`() {
        assertEquals(listOf("base", "core", "lib", "app"), analysis.criticalPath())
        // Paths run from dependency to dependent, so base comes first; the second call limits the
        // path to the given modules.
        assertEquals(listOf("x", "y", "z"), analysis.criticalPath(listOf("z", "x", "y")))
    }
}
