/*
 * Reads a per-day sales and profit summary from the backend on an IO thread. The screen shows it
 * as a date range, one row per day, and the total profit. The load is keyed on user, sub-user and
 * base date.
 */
package com.synerel.two_d_online

import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** One day of a range summary: that day's sales and profit. */
data class RangeDayRow(val date: String, val totalSales: Int, val profit: Int)

/** Blocking: reads get_range_summary.php; null when it cannot be read. */
fun fetchRangeSummary(userId: Int, subUserId: Int, baseDate: String?): RangeSummaryResponse? {
    var query = "get_range_summary.php?user_id=$userId&sub_user_id=$subUserId"
    /**
     * A null base date leaves the parameter out; otherwise the date is URL-encoded.
     */
    if (baseDate != null) query += "&base_date=" + URLEncoder.encode(baseDate, "UTF-8")
    val json = fetchBackendJson(query)
    /**
     * A failed request and a false or absent success flag both give null, which the screen shows
     * as no data.
     */
    if (json == null || !json.optBoolean("success")) return null
    /**
     * Fields are read with get*, so data, rows and each row's date, total_sales and profit must be
     * present.
     */
    val data = json.getJSONObject("data")
    val rows = data.getJSONArray("rows")
    return RangeSummaryResponse(
        rows = (0 until rows.length()).map { i ->
            rows.getJSONObject(i).let { RangeDayRow(it.getString("date"), it.getInt("total_sales"), it.getInt("profit")) }
        },
        totalProfit = data.getInt("total_profit"),
        rangeStart = data.getString("range_start"),
        rangeEnd = data.getString("range_end")
    )
}

@Composable
fun RangeSummaryScreen(onBack: () -> Unit, userId: Int, subUserId: Int, baseDate: String?) {
    var summary by remember { mutableStateOf<RangeSummaryResponse?>(null) }
    var isLoading by remember { mutableStateOf(true) }

    // Re-runs the fetch whenever any of the three keys changes, with the blocking call moved to
    // Dispatchers.IO.
    LaunchedEffect(userId, subUserId, baseDate) {
        summary = withContext(Dispatchers.IO) { fetchRangeSummary(userId, subUserId, baseDate) }
        // isLoading only goes from true to false. On a later key change, the earlier summary stays
        // on screen until the new result replaces it.
        isLoading = false
    }

    ReportScaffold(title = "ရက်အလိုက် စာရင်း", onBack = onBack) {
        val data = summary
        when {
            isLoading -> CircularProgressIndicator()
            data == null -> Text("စာရင်းမရှိပါ")
            else -> {
                Text("${formatDate(data.rangeStart)} - ${formatDate(data.rangeEnd)}")
                SummaryRow("ရက်စွဲ", "ရောင်းကြေး / အမြတ်", isBold = true)
                data.rows.forEach { row ->
                    SummaryRow(formatDate(row.date), "${formatCurrency(row.totalSales)} / ${formatCurrency(row.profit)}")
                }
                SummaryRow("စုစုပေါင်း အမြတ်", formatCurrency(data.totalProfit), isBold = true)
            }
        }
    }
}
