/*
 * Looks up the winning number for a date and a sales time, asking the backend's
 * get_winning_numbers.php first and falling back to a local copy. The local copy is one JSON
 * object in the "winning_numbers_cache" SharedPreferences file, keyed by date and then by time id,
 * with the number as a string. Each local operation reads that whole object, changes it and writes
 * it back. A successful network lookup is written into the same object, so later failures can
 * still answer.
 */
package com.synerel.two_d_online.store

import android.content.Context
import android.util.Log
import com.synerel.two_d_online.BACKEND_URL
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object WinningNumberStore {
    private const val TAG = "WinningNumberStore"
    private const val PREFS_NAME = "winning_numbers_cache"
    private const val KEY_WINNING_NUMBERS = "winning_numbers"
    /**
     * Read through a getter, so the current BACKEND_URL value is used on each request.
     */
    private val BASE_URL get() = BACKEND_URL

    private fun getPrefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Get winning number - tries API first, falls back to local cache
     * Returns empty string if not found anywhere
     */
    fun getWinningNumber(context: Context, date: String, timeId: String): String {
        // First get from local cache (fallback)
        val localValue = getFromLocalCache(context, date, timeId)

        // Try to fetch from API
        try {
            // The time id must parse as a nonzero integer to serve as session_id; "abc" becomes 0
            // and returns the local value without any request.
            val sessionId = timeId.toIntOrNull() ?: 0
            if (sessionId == 0) {
                Log.w(TAG, "Invalid session_id: $timeId")
                return localValue
            }

            val urlString = "${BASE_URL}get_winning_numbers.php?date=$date&session_id=$sessionId"
            val url = URL(urlString)
            // The request runs on the calling thread with 5 second timeouts; Android rejects
            // network calls on the main thread, and the catch below then returns the local value.
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 5000
            conn.readTimeout = 5000

            val responseCode = conn.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val reader = java.io.BufferedReader(java.io.InputStreamReader(conn.inputStream))
                val response = reader.readText()
                reader.close()
                conn.disconnect()

                Log.d(TAG, "API Response: $response")
                val json = JSONObject(response)
                // The reply counts only when status is the string "success" and data is a
                // non-empty object holding "number"; every other case falls through to the local
                // value.
                if (json.has("status") && json.getString("status") == "success") {
                    val data = json.optJSONObject("data")
                    if (data != null && data.length() > 0 && data.has("number")) {
                        val apiValue = data.getString("number")
                        Log.d(TAG, "Fetched winning number: $apiValue")

                        // Also save to local cache for fallback
                        saveToLocalCache(context, date, timeId, apiValue)

                        return apiValue
                    } else {
                        Log.w(TAG, "Empty data object in response")
                    }
                } else {
                    Log.w(TAG, "API returned error status")
                }
            } else {
                Log.e(TAG, "HTTP error: $responseCode")
            }
            conn.disconnect()
        } catch (e: Exception) {
            Log.e(TAG, "Get error: ${e.message}", e)
        }

        // Return local cache value as fallback
        return localValue
    }

    /**
     * Save to local cache (SharedPreferences) as fallback
     */
    private fun saveToLocalCache(context: Context, date: String, timeId: String, number: String) {
        // Saving time "2" as "07" on date d turns {"d":{"1":"45"}} into {"d":{"1":"45","2":"07"}};
        // an existing time id is overwritten.
        val prefs = getPrefs(context)
        val json = prefs.getString(KEY_WINNING_NUMBERS, "{}") ?: "{}"
        val jsonObj = JSONObject(json)
        val dateObj = jsonObj.optJSONObject(date) ?: JSONObject()
        dateObj.put(timeId, number)
        jsonObj.put(date, dateObj)
        prefs.edit().putString(KEY_WINNING_NUMBERS, jsonObj.toString()).apply()
    }

    /**
     * Get from local cache
     */
    private fun getFromLocalCache(context: Context, date: String, timeId: String): String {
        val prefs = getPrefs(context)
        val json = prefs.getString(KEY_WINNING_NUMBERS, "{}") ?: "{}"
        val jsonObj = JSONObject(json)
        val dateObj = jsonObj.optJSONObject(date)
        // A missing date or time id gives an empty string, the same result as a stored empty
        // number.
        return dateObj?.optString(timeId, "") ?: ""
    }

    /**
     * Save winning number - saves to local cache only
     */
    fun saveWinningNumber(context: Context, date: String, timeId: String, number: String) {
        // Save to local cache as fallback
        saveToLocalCache(context, date, timeId, number)
    }

    /**
     * Delete winning number from local cache
     */
    fun deleteWinningNumber(context: Context, date: String, timeId: String) {
        // Only the local copy changes; the backend is not called.
        deleteFromLocalCache(context, date, timeId)
    }

    /**
     * Delete from local cache
     */
    private fun deleteFromLocalCache(context: Context, date: String, timeId: String) {
        val prefs = getPrefs(context)
        val json = prefs.getString(KEY_WINNING_NUMBERS, "{}") ?: "{}"
        val jsonObj = JSONObject(json)
        val dateObj = jsonObj.optJSONObject(date)
        
        if (dateObj != null) {
            dateObj.remove(timeId)
            // A date whose last time id is removed is dropped, so getAllWinningNumbers lists no
            // empty dates.
            if (dateObj.length() == 0) jsonObj.remove(date) else jsonObj.put(date, dateObj)
        }
        // The object is written back even when nothing was removed.
        prefs.edit().putString(KEY_WINNING_NUMBERS, jsonObj.toString()).apply()
    }

    /**
     * Get all winning numbers from local cache
     */
    fun getAllWinningNumbers(context: Context): Map<String, Map<String, String>> {
        val prefs = getPrefs(context)
        val json = prefs.getString(KEY_WINNING_NUMBERS, "{}") ?: "{}"
        val jsonObj = JSONObject(json)
        val result = mutableMapOf<String, MutableMap<String, String>>()

        // Each date key is expected to hold an object of strings as saveToLocalCache writes it;
        // getJSONObject throws on anything else.
        jsonObj.keys().forEach { date ->
            val dateObj = jsonObj.getJSONObject(date)
            val timeMap = mutableMapOf<String, String>()
            dateObj.keys().forEach { timeId ->
                timeMap[timeId] = dateObj.getString(timeId)
            }
            result[date] = timeMap
        }
        return result
    }

    /**
     * Clear all cached data
     */
    fun clearAll(context: Context) {
        // Clears the whole preferences file, which in this store holds only the winning-number
        // key.
        getPrefs(context).edit().clear().apply()
    }
}
