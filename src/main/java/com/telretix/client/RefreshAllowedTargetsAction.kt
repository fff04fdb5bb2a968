/*
 * Fetches the allowed target list with a bearer token and, on a 2xx reply with at least one
 * non-blank entry in "targets", replaces the activity's list on the UI thread; other outcomes
 * leave it unchanged.
 */
package com.telretix.client

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

internal class RefreshAllowedTargetsAction(
    private val url: String,
    private val token: String,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 8_000
            connection.readTimeout = 8_000
            connection.setRequestProperty("Authorization", "Bearer $token")
            val code = connection.responseCode
            // A null stream becomes an empty body through orEmpty.
            val body = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.readText().orEmpty()
            connection.disconnect()
            if (code !in 200..299) return
            // A missing "targets" key yields an empty array, which leaves the list unchanged.
            val array = JSONObject(body).optJSONArray("targets") ?: JSONArray()
            // Blank entries are dropped, so ["a", "", "b"] becomes [a, b].
            val targets = (0 until array.length()).mapNotNull { index ->
                array.optString(index).takeIf { it.isNotBlank() }
            }
            if (targets.isNotEmpty()) {
                activity.runOnUiThread { activity.allowedTargets = targets }
            }
        } catch (_: Exception) {
            // Сетевой сбой не меняет сохранённый список.
        }
    }
}
