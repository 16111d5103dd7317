package com.synerel.two_d_online.store

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.synerel.two_d_online.BACKEND_URL
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Central store for closed number logic.
 * Backed by a PHP API on the server.
 */
object CloseNumberStore {

    private val CLOSED_NUMBERS_URL get() = "${BACKEND_URL}get_closed_numbers.php"
    /**
     * With a duration of zero, currentTime - lastFetchTime < 0 never holds for a forward-moving
     * clock, so the cached branch is never taken and every call goes to the network.
     */
    private const val CACHE_DURATION = 0L  // No cache - always fetch fresh

    /**
     * These fields are written on the executor thread and read from the main thread and callers,
     * so they are volatile.
     */
    @Volatile private var closedNumbers: Set<String> = emptySet()
    @Volatile private var lastFetchTime: Long = 0L
    @Volatile private var lastDate: String = ""
    @Volatile private var lastSessionId: Int = 0

    data class Entry(
        val number: String,
        val amount: Int
    )

    /**
     * Fetch closed numbers from the server via the PHP API.
     * Invalidates cache when date or session changes.
     */
    fun fetchClosedNumbers(context: Context, callback: (Set<String>) -> Unit) {
        val currentTime = System.currentTimeMillis()

        // Get current date and session from SharedPreferences
        val prefs = context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        /**
         * If SELECTED_DATE is missing, today's date in yyyy-MM-dd is used, so a missing preference
         * still yields a date to compare against lastDate.
         */
        val currentDate = prefs.getString("SELECTED_DATE", dateFormat.format(Date())) ?: dateFormat.format(Date())
        val currentSessionId = prefs.getInt("SELECTED_SESSION_ID", 0)

        // Check if cache is still valid (and date/session haven't changed)
        if (currentTime - lastFetchTime < CACHE_DURATION && closedNumbers.isNotEmpty()
            && lastDate == currentDate && lastSessionId == currentSessionId) {
            Log.d("CloseNumberStore", "Returning cached closed numbers: $closedNumbers")
            callback(closedNumbers)
            return
        }

        // Fetch from server in background thread
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        /**
         * The callback fires on the main thread through the handler only when the fetch succeeds;
         * the cached branch above would call it synchronously on the caller's thread instead.
         */
        executor.execute {
            try {
                // Get user's admin ID for filtering
                val adminId = prefs.getInt("ADMIN_ID", 0)

                // An ADMIN_ID of 0 or below, including a missing one, sends no admin_id parameter
                // at all.
                val urlString = if (adminId > 0) {
                    "$CLOSED_NUMBERS_URL?admin_id=$adminId"
                } else {
                    CLOSED_NUMBERS_URL
                }

                Log.d("CloseNumberStore", "Fetching closed numbers from: $urlString")

                val url = URL(urlString)
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 5000
                connection.readTimeout = 5000

                val responseCode = connection.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8))
                    val response = reader.use { it.readText() }

                    Log.d("CloseNumberStore", "Response: $response")

                    val jsonResponse = JSONObject(response)
                    // Anything other than status "success", including a missing status, counts as
                    // failure.
                    if (jsonResponse.has("status") && jsonResponse.getString("status") == "success") {
                        val dataArray = jsonResponse.getJSONArray("data")
                        val newClosedNumbers = mutableSetOf<String>()

                        // Numbers are matched as exact strings, so "05" and "5" count as different
                        // numbers.
                        for (i in 0 until dataArray.length()) {
                            val obj = dataArray.getJSONObject(i)
                            // A data element with no "number" field throws here; the catch below
                            // then reports the error and nothing is replaced.
                            val number = obj.getString("number")
                            newClosedNumbers.add(number)
                        }

                        // Update cache
                        closedNumbers = newClosedNumbers
                        // lastFetchTime holds the time captured before the request started, not
                        // the time it finished.
                        lastFetchTime = currentTime

                        // Store current date and session for cache validation
                        lastDate = currentDate
                        lastSessionId = currentSessionId

                        Log.d("CloseNumberStore", "Fetched closed numbers: $newClosedNumbers")

                        // Return result on main thread
                        handler.post {
                            callback(newClosedNumbers)
                        }
                    } else {
                        Log.e("CloseNumberStore", "API returned error status")
                        handler.post {
                            // On failure the callback is not called, so no entry passes unchecked;
                            // the user is told instead.
                            Toast.makeText(context, jsonResponse.optString("message", "Error fetching closed numbers"), Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    Log.e("CloseNumberStore", "HTTP error: $responseCode")
                    handler.post {
                        Toast.makeText(context, "Server Error: $responseCode", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                Log.e("CloseNumberStore", "Error fetching closed numbers: ${e.message}")
                e.printStackTrace()
                handler.post {
                    Toast.makeText(context, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
        executor.shutdown()
    }

    /**
     * Force refresh closed numbers from server (ignore cache)
     */
    fun forceRefresh(context: Context, callback: (Set<String>) -> Unit) {
        lastFetchTime = 0L  // Invalidate cache
        // Clearing here means getClosedNumbers holds nothing until the fetch that follows
        // succeeds.
        closedNumbers = emptySet()  // Clear cache
        fetchClosedNumbers(context, callback)
    }

    /**
     * Check if a number is closed
     */
    fun isClosedNumber(number: String): Boolean = closedNumbers.contains(number)

    /**
     * Get current closed numbers (may be empty if not fetched yet)
     */
    fun getClosedNumbers(): Set<String> = closedNumbers

    /**
     * Entries keep their input order; duplicates of an open number all survive. An empty input
     * list still triggers a fetch and returns an empty list.
     */
    fun resolveEntries(
        context: Context,
        entries: List<Entry>,
        callback: (List<Entry>) -> Unit
    ) {
        fetchClosedNumbers(context) { closed ->
            Log.d("CloseNumberStore", "resolveEntries - closed numbers: $closed")

            // Filter out closed numbers
            val filteredEntries = entries.filter { entry ->
                val isBlocked = closed.contains(entry.number)
                Log.d("CloseNumberStore", "Checking ${entry.number}: blocked = $isBlocked")
                !isBlocked  // Only keep numbers that are NOT blocked
            }

            callback(filteredEntries)
        }
    }

    /**
     * Check entries against closed numbers and separate allowed from blocked
     * @param context Context for reading preferences
     * @param entries List of entries to check
     * @param callback Callback with (allowedEntries, blockedEntries)
     */
    fun checkEntriesForClosedNumbers(
        context: Context,
        entries: List<Entry>,
        callback: (List<Entry>, List<Entry>) -> Unit
    ) {
        fetchClosedNumbers(context) { closed ->
            Log.d("CloseNumberStore", "checkEntriesForClosedNumbers - closed numbers: $closed")

            val allowedEntries = mutableListOf<Entry>()
            val blockedEntries = mutableListOf<Entry>()

            // Every entry goes to exactly one of the two lists, so allowed plus blocked always
            // equals the input size, with order kept in each.
            entries.forEach { entry ->
                if (closed.contains(entry.number)) {
                    Log.d("CloseNumberStore", "BLOCKED: ${entry.number}")
                    blockedEntries.add(entry)
                } else {
                    Log.d("CloseNumberStore", "ALLOWED: ${entry.number}")
                    allowedEntries.add(entry)
                }
            }

            Log.d("CloseNumberStore", "Result - allowed: ${allowedEntries.map { it.number }}, blocked: ${blockedEntries.map { it.number }}")
            callback(allowedEntries, blockedEntries)
        }
    }
}
