package com.synerel.two_d_online

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.synerel.two_d_online.store.CommissionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A sub-user's numbers for the selected session and date, each with its amount summed over the vouchers. */
class CombinedNumbersActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val subUserId = intent.getIntExtra("sub_user_id", 0)
        val subUserName = intent.getStringExtra("sub_user_name") ?: ""
        val sessionId = getSharedPreferences("UserPrefs", MODE_PRIVATE).getInt("SELECTED_SESSION_ID", 0)
        val date = selectedDateOf(this)

        setContent {
            MaterialTheme {
                Surface {
                    var vouchers by remember { mutableStateOf<List<CommissionStore.Voucher>?>(null) }
                    LaunchedEffect(Unit) {
                        vouchers = withContext(Dispatchers.IO) { CommissionStore.fetchVouchers(subUserId.toString(), sessionId, date) }
                    }
                    val totals = vouchers.orEmpty().flatMap { it.items }
                        .groupingBy { it.first }.fold(0) { sum, item -> sum + item.second }.toSortedMap()

                    ReportScaffold(title = "$subUserName - ဂဏန်းများ", onBack = { finish() }) {
                        if (vouchers == null) CircularProgressIndicator()
                        totals.forEach { (number, amount) -> SummaryRow(number, formatCurrency(amount)) }
                        SummaryRow("စုစုပေါင်း", formatCurrency(totals.values.sum()), isBold = true)
                    }
                }
            }
        }
    }
}
