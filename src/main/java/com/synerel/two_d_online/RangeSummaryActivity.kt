/*
 * Shows RangeSummaryScreen with the user id, sub-user id and base date taken from the launching
 * intent; its back action finishes the activity.
 */
package com.synerel.two_d_online

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface

class RangeSummaryActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val userPref = getSharedPreferences("UserPrefs", MODE_PRIVATE)
        // An extra of 0 or less falls back to USER_ID in UserPrefs, which is itself 0 when unset.
        val user_id = intent.getIntExtra("user_id", 0).takeIf { it > 0 } ?: userPref.getInt("USER_ID", 0)
        val sub_user_id = intent.getIntExtra("sub_user_id", 0)
        val baseDate = intent.getStringExtra("base_date")
        setContent {
            MaterialTheme {
                Surface {
                    RangeSummaryScreen(onBack = { finish() }, userId = user_id, subUserId = sub_user_id, baseDate = baseDate)
                }
            }
        }
    }
}
