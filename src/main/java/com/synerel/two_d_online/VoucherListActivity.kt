/*
 * Lists a sub-user's vouchers for the selected session and date. Each voucher is a card with its
 * total, its items and a button that opens the keypad to add to that voucher. A counter raised in
 * onResume is passed as the reload key, so the list is read again on returning from the keypad.
 */
package com.synerel.two_d_online

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.synerel.two_d_online.keypad.KeypadActivity

/** A sub-user's vouchers for the selected session and date; each can be added to on the keypad. */
class VoucherListActivity : ComponentActivity() {
    // Raised on every resume, so the list is read again after adding to a voucher.
    private var reloadKey by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Defaults to 0 when the extra is missing. The value goes both to the voucher read and to
        // the keypad.
        val subUserId = intent.getIntExtra("sub_user_id", 0)
        val subUserName = intent.getStringExtra("sub_user_name") ?: ""
        val prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE)
        // The session id and name are read once here and stay fixed for this activity, while
        // USER_ID is read at each click.
        val sessionId = prefs.getInt("SELECTED_SESSION_ID", 0)
        val sessionName = prefs.getString("SELECTED_SESSION_NAME", "") ?: ""

        setContent {
            MaterialTheme {
                Surface {
                    // The previous list stays visible while a reload triggered by reloadKey is
                    // running.
                    val vouchers = subUserVouchers(subUserId, reloadKey)
                    ReportScaffold(title = "$subUserName - ဘောင်ချာများ", onBack = { finish() }) {
                        val list = vouchers
                        when {
                            // null means the first load is still running. A failed read also gives
                            // an empty list, so a failure shows as no data.
                            list == null -> CircularProgressIndicator()
                            list.isEmpty() -> Text("စာရင်းမရှိပါ")
                            else -> list.forEach { voucher ->
                                Card(modifier = Modifier.fillMaxWidth()) {
                                    Column(Modifier.padding(12.dp)) {
                                        SummaryRow("Voucher #${voucher.voucherNo}", "${formatCurrency(voucher.totalAmount)} ကျပ်", isBold = true)
                                        // Items print as number = amount joined by commas, for
                                        // example "123 = 500, 456 = 300".
                                        Text(voucher.items.joinToString(", ") { "${it.first} = ${it.second}" })
                                        TextButton(onClick = {
                                            startActivity(Intent(this@VoucherListActivity, KeypadActivity::class.java).apply {
                                                putExtra("voucher_id", voucher.id)
                                                putExtra("is_add_to_voucher", true)
                                                putExtra("sub_user_id", subUserId)
                                                putExtra("sub_user_name", subUserName)
                                                putExtra("parent_user_id", prefs.getInt("USER_ID", 0))
                                                putExtra("session_id", sessionId)
                                                putExtra("session_name", sessionName)
                                            })
                                        }) { Text("ထပ်ထည့်မည် #${voucher.voucherNo}") }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs after onCreate, so the key has already been raised once when the
        // screen first shows.
        reloadKey++
    }
}
