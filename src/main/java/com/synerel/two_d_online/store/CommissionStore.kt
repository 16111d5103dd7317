/*
 * Reads a sub-user's vouchers from get_vouchers.php and maps each JSON voucher to a Voucher with
 * its number and amount pairs. getSubmissions reuses that read without any session or date filter.
 * It keeps only each voucher's date, session name and items.
 */
package com.synerel.two_d_online.store

import com.synerel.two_d_online.fetchBackendJson
import java.net.URLEncoder

/**
 * A commission's submissions are its sub-user's vouchers, read from get_vouchers.php.
 */
object CommissionStore {
    data class Submission(val date: String, val timeOfDay: String, val items: List<Pair<String, Int>>)

    data class Voucher(
        val id: Int,
        val voucherNo: Int,
        val totalAmount: Int,
        val date: String,
        val sessionName: String,
        val items: List<Pair<String, Int>>
    )

    /** Blocking: call off the main thread. Session 0 and an empty date mean no filter. */
    fun fetchVouchers(subUserId: String, sessionId: Int = 0, date: String = ""): List<Voucher> {
        var query = "get_vouchers.php?sub_user_id=" + URLEncoder.encode(subUserId, "UTF-8")
        if (sessionId > 0) query += "&session_id=$sessionId"
        if (date.isNotEmpty()) query += "&date=" + URLEncoder.encode(date, "UTF-8")
        val json = fetchBackendJson(query) ?: return emptyList()
        /**
         * A failed read and any status other than "success" both give an empty list, so callers
         * cannot tell a failure from having no vouchers.
         */
        if (json.optString("status") != "success") return emptyList()
        val data = json.getJSONArray("data")
        return (0 until data.length()).map { i ->
            val v = data.getJSONObject(i)
            val items = v.getJSONArray("items")
            // A voucher without voucher_no falls back to its id. date and session_name become
            // empty strings when absent, while id, total_amount and items must be present.
            Voucher(
                id = v.getInt("id"),
                voucherNo = v.optInt("voucher_no", v.getInt("id")),
                totalAmount = v.getInt("total_amount"),
                date = v.optString("date"),
                sessionName = v.optString("session_name"),
                items = (0 until items.length()).map { j ->
                    items.getJSONObject(j).let { it.getString("number") to it.getInt("amount") }
                }
            )
        }
    }

    /**
     * timeOfDay holds the voucher's session name.
     */
    fun getSubmissions(commissionId: String): List<Submission> =
        fetchVouchers(commissionId).map { Submission(it.date, it.sessionName, it.items) }
}
