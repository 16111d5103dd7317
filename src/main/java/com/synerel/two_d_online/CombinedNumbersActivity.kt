/*
 * Lists one sub-user's numbers for the selected session and date, with each number's amount summed
 * over all that day's vouchers and sorted by number. A grand total follows the list.
 */
package com.synerel.two_d_online

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface

/** A sub-user's numbers for the selected session and date, each with its amount summed over the vouchers. */
class CombinedNumbersActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val subUserId = intent.getIntExtra("sub_user_id", 0)
        val subUserName = intent.getStringExtra("sub_user_name") ?: ""

        setContent {
            MaterialTheme {
                Surface {
                    val vouchers = subUserVouchers(subUserId)
                    // Groups the pairs by number and adds up the amounts, so 123=500 and 123=200
                    // become one row reading 123 700. toSortedMap orders the numbers as strings.
                    val totals = vouchers.orEmpty().flatMap { it.items }
                        .groupingBy { it.first }.fold(0) { sum, item -> sum + item.second }.toSortedMap()

                    ReportScaffold(title = "$subUserName - ဂဏန်းများ", onBack = { finish() }) {
                        // While loading, totals is empty, so the spinner sits above a total of 0.
                        if (vouchers == null) CircularProgressIndicator()
                        totals.forEach { (number, amount) -> SummaryRow(number, formatCurrency(amount)) }
                        SummaryRow("စုစုပေါင်း", formatCurrency(totals.values.sum()), isBold = true)
                    }
                }
            }
        }
    }
}
