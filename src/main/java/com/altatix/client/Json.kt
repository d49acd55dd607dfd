/*
 * Holds one JsonMapper, built with default settings, that every caller shares.
 */
package com.altatix.client

import tools.jackson.databind.json.JsonMapper

/** The JSON mapper shared by the library and its callers. */
object Json {
    val mapper: JsonMapper = JsonMapper.builder().build()
}
