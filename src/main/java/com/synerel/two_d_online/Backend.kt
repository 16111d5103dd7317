package com.synerel.two_d_online

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Base URL of the PHP backend; the system property backend.url points every call at another server. */
val BACKEND_URL: String
    get() = System.getProperty("backend.url", "https://api.example/backend/")

/** GETs an endpoint under [BACKEND_URL] (name and query) and parses its JSON; null on any failure. */
fun fetchBackendJson(endpointAndQuery: String): JSONObject? = try {
    // BACKEND_URL reads the system property on every call, so changing it redirects the very next
    // request.
    val conn = URL(BACKEND_URL + endpointAndQuery).openConnection() as HttpURLConnection
    conn.connectTimeout = 10000
    conn.readTimeout = 10000
    try {
        // Only HTTP 200 is parsed. Any other code, or a body that is not a JSON object, ends as
        // null.
        if (conn.responseCode == HttpURLConnection.HTTP_OK) JSONObject(conn.inputStream.bufferedReader().use { it.readText() }) else null
    } finally {
        conn.disconnect()
    }
} catch (e: Exception) {
    Log.e("Backend", "GET $endpointAndQuery failed: ${e.message}")
    null
}
