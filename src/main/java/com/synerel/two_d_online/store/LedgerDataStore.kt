package com.synerel.two_d_online.store

import android.content.Context
import com.synerel.two_d_online.fetchBackendJson
import java.net.URLEncoder

/**
 * The amounts already taken on each number in a session, from get_admin_aggregated_numbers.php.
 */
object LedgerDataStore {
    /** Blocking: call off the main thread. Empty when the backend cannot be read. */
    fun fetchAggregatedNumbers(ctx: Context, date: String, sessionId: Int): Map<String, Int> {
        // With no ADMIN_ID saved, admin_id=0 is still sent.
        val adminId = ctx.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).getInt("ADMIN_ID", 0)
        val json = fetchBackendJson(
            "get_admin_aggregated_numbers.php?admin_id=$adminId&session_id=$sessionId&date=" + URLEncoder.encode(date, "UTF-8")
        ) ?: return emptyMap()
        if (!json.optBoolean("success")) return emptyMap()
        val data = json.getJSONObject("data")
        // Each key is a number and its value the amount; a value that is not an integer throws.
        return data.keys().asSequence().associateWith { data.getInt(it) }
    }
}
