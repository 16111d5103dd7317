/*
 * Exposes Compose-observable refresh state plus read-only views over saved preferences, sales
 * times, ledger totals and commission submissions. Every getter that calls requireCtx needs the
 * static appContext set first, or it throws IllegalStateException. The selected date and session
 * from preferences feed the ledger aggregate and the Settings rate lookups. Callers bump
 * refreshKey through notifyDataChanged so that composables reading it recompose and re-query these
 * getters.
 */
package com.synerel.two_d_online.ledger

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.synerel.two_d_online.CommissionActivity
import com.synerel.two_d_online.store.CommissionStore
import com.synerel.two_d_online.store.LedgerDataStore
import com.synerel.two_d_online.store.SalesTimeStore
import com.synerel.two_d_online.store.SellerPrefs
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AppState {
    companion object { @JvmStatic var appContext: Context? = null }

    /**
     * Only this property is snapshot state; a composable that reads it recomposes after each
     * increment, while the getters below are recomputed on every access but not observed.
     */
    var refreshKey by mutableStateOf(0)   // used as a tick
        private set

    fun notifyDataChanged() { refreshKey++ }

    private fun requireCtx(): Context = appContext
        ?: throw IllegalStateException("AppState.appContext not set")

    // selected date from prefs, falling back to today
    val currentDateString: String
        get() {
            val prefs = requireCtx().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
            val s = prefs.getString("SELECTED_DATE", "") ?: ""
            // A missing or empty SELECTED_DATE falls back to today's date as yyyy-MM-dd in the
            // default locale.
            return if (s.isNotEmpty()) s else SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        }

    /**
     * The saved session id as text, "0" when none is stored; Settings matches it against each
     * sales time id.
     */
    val currentTime: String
        get() = requireCtx().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
            .getInt("SELECTED_SESSION_ID", 0).toString()

    val aggregatedNumbersForToday: Map<String, Int>
        get() {
            val ctx = requireCtx()
            // Text that is not numeric falls back to session 0.
            val sessionId = currentTime.toIntOrNull() ?: 0
            return LedgerDataStore.fetchAggregatedNumbers(ctx, currentDateString, sessionId)
        }

    val winningNumber = WinningNumber()
    val settings = Settings()
    val storage = Storage()
    val brokers = listOf(Broker("A"), Broker("B"))

    inner class WinningNumber {
        val morning: String
            get() = SellerPrefs.getMorningResult(requireCtx())
        val evening: String
            get() = SellerPrefs.getEveningResult(requireCtx())
    }

    inner class Settings {
        /**
         * Uses the sales time whose id equals currentTime; if none matches or it has no
         * commission, the rate is 10.
         */
        val commissionRate: Int
            get() = SalesTimeStore.getSalesTimes(requireCtx())
                .firstOrNull { it.id == currentTime }
                ?.commission
                ?.toInt()
                ?: 10

        /**
         * Same lookup as commissionRate, but the multiplier falls back to 80.
         */
        val compensationRate: Float
            get() = SalesTimeStore.getSalesTimes(requireCtx())
                .firstOrNull { it.id == currentTime }
                ?.multiplier?.toFloat()
                ?: 80f
    }

    fun assignToBroker(broker: Broker, data: List<Pair<String,Int>>) {

    }


    inner class Storage {
        fun loadBreakAmount(): Int = 0
        fun saveBreakAmount(value: Int) {}
    }

    val submittedTotalsForToday: Map<String, Int>
        get() = emptyMap()

    val allLists: List<ListEntry>
        get() {
            val allLists = mutableListOf<ListEntry>()
            // Builds one entry per submission of each commission, totalling the item amounts; for
            // example, items (12, 500) and (34, 300) give 800.
            CommissionActivity.staticCommissionList.forEach { commission ->
                CommissionStore.getSubmissions(commission.commissionId).forEach { submission ->
                    val listTotalAmount = submission.items.sumOf { it.second }
                    allLists.add(
                        ListEntry(commission.commissionId, commission.name, submission.date, submission.timeOfDay, listTotalAmount, submission.items)
                    )
                }
            }
            return allLists
        }

    val customers: List<Customer>
        get() = CommissionActivity.staticCommissionList.map {
            Customer(
                id = it.commissionId,
                name = it.name,
                commission = 0f
            )
        }
}
