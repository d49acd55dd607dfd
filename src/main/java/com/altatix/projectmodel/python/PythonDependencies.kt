/*
 * Reduces Python package names to one comparable form. normalize lower-cases a name and turns each
 * run of -, _ or . into one -. requirement normalizes the leading name of a requirement, so "
 * Foo_Bar.baz>=1.0" gives foo-bar-baz.
 */
package com.altatix.projectmodel.python

/** Python package names as the packaging standards compare them. */
object PythonDependencies {
    // PEP 508: a name starts and ends with a letter or digit.
    private val NAME = Regex("""^\s*([A-Za-z0-9](?:[A-Za-z0-9._-]*[A-Za-z0-9])?)""")
    private val SEPARATORS = Regex("[-_.]+")

    /** PEP 503: lower case, each run of -, _ and . as one -. */
    fun normalize(name: String): String = name.lowercase().replace(SEPARATORS, "-")

    /** The normalized name a PEP 508 requirement starts with, or null when it starts with none. */
    fun requirement(spec: String): String? = NAME.find(spec)?.groupValues?.get(1)?.let(::normalize)
}
