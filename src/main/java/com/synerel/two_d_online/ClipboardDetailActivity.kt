/*
 * Shows the items of one pasted group and lets the user delete some of them. Saving sends back the
 * remaining items with the group's index, while back finishes without setting a result. The items
 * live in a remembered state list, so each delete recomposes both the rows and the total.
 */
package com.synerel.two_d_online

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.synerel.two_d_online.utils.ParsedItem

/**
 * One pasted group's items: the user removes items and saves, which returns the remaining items
 * with the group's index; back returns nothing.
 */
class ClipboardDetailActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val originalText = intent.getStringExtra("original_text") ?: ""
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val items = (intent.getSerializableExtra("items") as? ArrayList<ParsedItem>).orEmpty()
        // -1 marks an absent index. It is handed back unchanged on save, so the caller decides
        // what it means.
        val groupIndex = intent.getIntExtra("group_index", -1)

        setContent {
            MaterialTheme {
                Surface {
                    // remember keeps the same list across recompositions; without it, every
                    // recomposition would bring the deleted items back.
                    val remaining = remember { items.toMutableStateList() }
                    ReportScaffold(title = originalText, onBack = { finish() }) {
                        remaining.toList().forEachIndexed { index, item ->
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                Text(item.number, Modifier.weight(1f))
                                Text(formatCurrency(item.amount), Modifier.weight(1f))
                                // The index is the row's position in the current composition, and
                                // the rows renumber after each removal. For example, deleting 465
                                // from a reversed 456 at 100 each lowers the total by 100.
                                IconButton(onClick = { remaining.removeAt(index) }) {
                                    Icon(Icons.Default.Delete, "ဖျက်မည် ${item.number}")
                                }
                            }
                        }
                        SummaryRow("စုစုပေါင်း", formatCurrency(remaining.sumOf { it.amount }), isBold = true)
                        // The list is copied into an ArrayList so the extra is Serializable.
                        Button(onClick = {
                            setResult(RESULT_OK, Intent().putExtra("group_index", groupIndex).putExtra("result_items", ArrayList(remaining)))
                            finish()
                        }) { Text("သိမ်းမည်") }
                    }
                }
            }
        }
    }
}
