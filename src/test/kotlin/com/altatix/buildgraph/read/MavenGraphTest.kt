/*
 * Graphs a Maven reactor and checks that only the listed module poms become modules, that
 * dependencies resolve to sibling modules by group and artifact, and that scope sets each edge's
 * kind and exposure. A stray pom under target/classes, dependencyManagement entries and exclusions
 * must not add modules or edges.
 */
package com.altatix.buildgraph.read

import com.altatix.buildgraph.Trees.graph
import com.altatix.buildgraph.Trees.links
import com.altatix.buildgraph.Trees.tree
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MavenGraphTest {

    /**
     * Child poms name com.shop:parent as parent and no groupId of their own. The body string
     * starts with a newline, so it begins one line below artifactId.
     */
    private fun pom(artifact: String, body: String = "") = """
        <project>
          <parent><groupId>com.shop</groupId><artifactId>parent</artifactId></parent>
          <artifactId>$artifact</artifactId>
          $body
        </project>
    """

    @Test
    fun `a Maven build's modules and dependency edges`() {
        val core = pom("core")
        // core's pom is copied under target/classes, and the expected module list leaves the copy
        // out.
        val response = graph(
            tree(
                "pom.xml" to """
                    <project>
                      <groupId>com.shop</groupId>
                      <artifactId>parent</artifactId>
                      <packaging>pom</packaging>
                      <modules>
                        <module>core</module>
                        <module>web</module>
                        <module>app</module>
                        <module>ghost</module>
                      </modules>
                    </project>
                """,
                "core/pom.xml" to core,
                "core/target/classes/META-INF/maven/com.shop/core/pom.xml" to core,
                "web/pom.xml" to pom(
                    "web",
                    """
                    <packaging>war</packaging>
                    <dependencies>
                      <dependency><groupId>${'$'}{project.groupId}</groupId><artifactId>core</artifactId><scope>test</scope></dependency>
                    </dependencies>
                    """,
                ),
                "app/pom.xml" to pom(
                    "app",
                    """
                    <dependencies>
                      <dependency>
                        <groupId>com.shop</groupId>
                        <artifactId>core</artifactId>
                        <exclusions><exclusion><groupId>x</groupId><artifactId>y</artifactId></exclusion></exclusions>
                      </dependency>
                      <dependency><groupId>org.other</groupId><artifactId>core</artifactId></dependency>
                    </dependencies>
                    <dependencyManagement><dependencies>
                      <dependency><groupId>com.shop</groupId><artifactId>web</artifactId></dependency>
                    </dependencies></dependencyManagement>
                    """,
                ),
            ),
        )
        // The project id uses the root directory "." and the root artifactId as its name.
        assertEquals(listOf("maven:.|parent"), response.projects.map { "${it.id}|${it.name}" })
        // Only web, packaged as war, is expected to be an application.
        assertEquals(
            mapOf("core" to false, "web" to true, "app" to false),
            response.modules.associate { it.key to it.application },
        )
        // The ${project.groupId} placeholder is expected to resolve to com.shop. org.other:core,
        // the dependencyManagement entry and the exclusion give no edges.
        assertEquals(setOf("app>core:main", "web>core:test"), response.links())
        assertEquals(listOf("test false 6", "compile true 5"), response.edges.map { "${it.kind} ${it.exposed} ${it.line}" })
        assertEquals(listOf("8 No pom.xml is in ghost."), response.unread.map { "${it.line} ${it.reason}" })
    }
}
