/*
 * Quotes the role and text of a pair and joins them into one JSON object string with role and
 * content keys.
 */
package com.telretix.client

import org.json.JSONObject

internal object MainActivityContextJsonClosure : (Pair<String, String>) -> CharSequence {
  override fun invoke(pair: Pair<String, String>): CharSequence {
    val (role, value) = pair
    return """{"role":${JSONObject.quote(role)},"content":${JSONObject.quote(value)}}"""
}
}
