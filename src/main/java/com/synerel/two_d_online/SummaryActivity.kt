/*
 * Shows SummaryScreen in a Material theme and surface, first storing the integer user id from the
 * launching intent in private preferences when it is positive; the back action closes the activity
 * via finish().
 */
package com.synerel.two_d_online

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface

class SummaryActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Get USER_ID from intent
        val userId = intent.getIntExtra("USER_ID", 0)

        // Save USER_ID to SharedPreferences if it's valid
        if (userId > 0) {
            val sharedPreferences = getSharedPreferences("UserPrefs", MODE_PRIVATE)
            // apply() saves in the background without blocking onCreate; an absent extra defaults
            // to 0, so any previously stored id is left in place.
            sharedPreferences.edit().putInt("USER_ID", userId).apply()
            Log.d("SummaryActivity", "Updated USER_ID in SharedPreferences: $userId")
        }

        setContent {
            MaterialTheme {
                Surface {
                    SummaryScreen(
                        onBackClick = {
                            finish()
                        }
                    )
                }
            }
        }
    }
}
