package com.altatix.buildgraph.read

/**
 * What a Gradle configuration means: the source set it adds the dependency to, and whether
 * it is exposed to whatever depends on the consuming module. Classifying on this, not on a
 * fixed configuration list, keeps a custom `<feature>Implementation` or `<flavor>Api`
 * classified like the built-in it extends.
 */
object GradleConfigurations {

    // Configurations that compile automatically but put their artifact on no source path.
    private val BUILD = listOf("kapt", "ksp", "annotationProcessor", "kotlinCompilerPluginClasspath")

    /**
     * A `test` flag or any configuration name containing "test" in any case makes it test scope,
     * checked before build scope, so `kaptTest` is test.
     */
    fun scope(configuration: String, test: Boolean): String = when {
        test || configuration.contains("test", ignoreCase = true) -> "test"
        // A prefix match also catches variants such as `kaptDebug` or `kspTest`.
        BUILD.any { configuration.startsWith(it) } -> "build"
        else -> "main"
    }

    /** True when this configuration's dependencies are exposed transitively to consumers. */
    fun exposed(configuration: String, scope: String): Boolean =
        scope == "main" && (configuration == "api" || configuration.endsWith("Api"))
}
