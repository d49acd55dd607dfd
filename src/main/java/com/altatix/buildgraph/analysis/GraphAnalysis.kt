package com.altatix.buildgraph.analysis

import org.jgrapht.alg.connectivity.KosarajuStrongConnectivityInspector
import org.jgrapht.graph.DefaultDirectedGraph
import org.jgrapht.graph.DefaultEdge

/**
 * Analysis of a directed module graph. Construct it with the modules and edges and query it.
 *
 * Self-edges and edges whose endpoints aren't in [modules] are ignored.
 */
public class GraphAnalysis(modules: List<String>, edges: List<Edge>) {

    /**
     * A directed edge `from` → `to` meaning `from` depends on `to`. `exposed` is true when `from`'s public types can mention
     * `to`'s types (e.g. an `api` dependency) — the edge that matters for rebuild propagation.
     */
    public data class Edge(val from: String, val to: String, val exposed: Boolean)

    private val ids = modules.distinct()
    private val known = ids.toHashSet()
    private val edges = edges.filter { it.from != it.to && it.from in known && it.to in known }
    private val needs: Map<String, Set<String>> = this.edges.groupBy { it.from }.mapValues { it.value.map { e -> e.to }.toSet() }
    private val neededBy: Map<String, List<Edge>> = this.edges.groupBy { it.to }

    // The condensation feeds cycle reporting, depth, and the critical path alike.
    private val members: List<List<String>>
    private val component: Map<String, Int>

    /** Groups of modules that depend on each other in a cycle (each strongly-connected group of two or more modules). */
    public val cycles: List<List<String>>

    init {
        val graph = DefaultDirectedGraph<String, DefaultEdge>(DefaultEdge::class.java)
        ids.forEach { graph.addVertex(it) }
        this.edges.forEach { graph.addEdge(it.from, it.to) }
        // Sorting the members and then the components fixes the indices, so results don't depend
        // on the inspector's order.
        members = KosarajuStrongConnectivityInspector(graph).stronglyConnectedSets().map { it.sorted() }.sortedBy { it.first() }
        component = members.flatMapIndexed { i, set -> set.map { it to i } }.toMap()
        cycles = members.filter { it.size > 1 }
    }

    /** Longest-path depth of each component, 0 at the leaves. Independent of any root, so [depth] and [criticalPath] both read it. */
    private val groupDepth: IntArray by lazy {
        val groups = members.size
        // depends-on edges between components, always acyclic; work upward from the components that depend on nothing.
        val below = Array(groups) { hashSetOf<Int>() }
        this.edges.forEach {
            val from = component.getValue(it.from)
            val to = component.getValue(it.to)
            // Using a set counts duplicate edges once, so waitingOn matches the number of entries
            // in feeds and each count reaches zero.
            if (from != to) below[from] += to
        }
        val waitingOn = IntArray(groups) { below[it].size }
        val feeds = Array(groups) { mutableListOf<Int>() }
        below.forEachIndexed { from, tos -> tos.forEach { feeds[it] += from } }

        val depth = IntArray(groups)
        val ready = ArrayDeque(members.indices.filter { waitingOn[it] == 0 })
        while (ready.isNotEmpty()) {
            val group = ready.removeFirst()
            // A component holds several modules, so it stands that many modules tall.
            for (up in feeds[group]) {
                // Depth adds the size of the component below, so a leaf of one module gives its
                // dependent depth 1, and a two-module cycle gives 2.
                depth[up] = maxOf(depth[up], depth[group] + members[group].size)
                waitingOn[up]--
                if (waitingOn[up] == 0) ready += up
            }
        }
        depth
    }

    /** How many modules [module] depends on, i.e. its direct dependencies. */
    public fun dependencies(module: String): Int = needs[module]?.size ?: 0

    /** How many modules depend on [module], i.e. its direct dependents (its reverse dependencies). */
    public fun dependents(module: String): Int = neededBy[module]?.map { it.from }?.toSet()?.size ?: 0

    /** The number of modules that rebuild when [module] changes. */
    public fun rebuilds(module: String): Int = rebuildSet(module).size

    /**
     * Everything that rebuilds when [module] changes: its direct consumers, plus, transitively, the consumers of modules
     * reached through an exposed edge. [module] itself is excluded.
     */
    public fun rebuildSet(module: String): Set<String> {
        val out = hashSetOf<String>()
        val visited = hashSetOf(module)
        val queue = ArrayDeque<String>().apply { add(module) }
        while (queue.isNotEmpty()) {
            val changed = queue.removeFirst()
            (neededBy[changed] ?: emptyList()).forEach { e ->
                out += e.from
                // Only exposed edges carry the change further; other consumers are counted but not
                // expanded. The visited set makes each module expand once, so cycles end.
                if (e.exposed && visited.add(e.from)) queue += e.from
            }
        }
        // A cycle of exposed edges can lead back to the changed module, so it is removed here
        // rather than kept out of the walk.
        return out - module
    }

    /** The depth of [module]'s component: how many modules stand below it on the longest chain; 0 for a leaf or an unknown module. */
    public fun depth(module: String): Int = component[module]?.let { groupDepth[it] } ?: 0

    /**
     * The single longest chain of modules, listed leaf-first (leaves first, the deepest dependent last).
     *
     * [among] restricts which modules may start the chain (the top entry); the walk downward is not restricted by it.
     * The entry is the candidate with the greatest depth plus component size, ties going to the smallest name, and each
     * downward step picks, among equally deep components, the one with the smallest first module name.
     */
    public fun criticalPath(among: Collection<String>? = null): List<String> {
        val allowed = among?.toSet()
        // Names outside the graph are dropped; if no candidate is left, the result is an empty
        // path.
        val candidates = ids.filter { allowed == null || it in allowed }
        val entry = candidates
            .maxWithOrNull(
                compareBy<String> { depth(it) + members[component.getValue(it)].size }
                    .thenByDescending { it },
            ) ?: return emptyList()
        var group = component.getValue(entry)
        val chain = mutableListOf(members[group]) // entry first
        while (true) {
            // Step down to a dependency component sitting exactly one component lower; ties go to the smallest first name.
            val next = members[group]
                .flatMap { needs[it] ?: emptySet() }
                .map { component.getValue(it) }
                .filter { it != group }
                .distinct()
                .filter { groupDepth[it] + members[it].size == groupDepth[group] }
                .minByOrNull { members[it].first() } ?: break
            group = next
            chain += members[group]
        }
        // The chain is built entry-first, so it is reversed to list leaves first.
        return chain.asReversed().flatten()
    }
}
