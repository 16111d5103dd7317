/*
 * Renders each UI entry as a row in a lazy list, showing its one-based position, number label and
 * amount. The class is a function object used as lazy column content, and adds one item per entry,
 * keyed by the entry's id. A long press removes the entry and lowers the shared total. It then
 * calls the optional callback and takes one matching pair out of the entry's batch, dropping that
 * batch once it is empty.
 */
package com.synerel.two_d_online.keypad

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

class DisplayEntriesLazyColumn(
    private val displayEntries: SnapshotStateList<UiEntry>,
    private val totalAmount: MutableState<Int>,
    private val onEntryRemoved: ((String, Int) -> Unit)?,
    private val batches: SnapshotStateList<Batch>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Keying by id keeps each row's state tied to its entry rather than to its position when
        // entries are removed.
        lazyColumn.itemsIndexed(displayEntries, key = { _, item -> item.id }) { index, row ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp)
                    .combinedClickable(
                        // Long press removes the entry and its matching number from its batch
                        onLongClick = {
                            if (index >= 0 && index < displayEntries.size) {
                                // The bounds check above skips an index that no longer fits the
                                // list; removeAt returns the entry so its label and amount can be
                                // used below.
                                val entry = displayEntries.removeAt(index)
                                // The total drops by the removed amount: a total of 500 with an
                                // entry of 200 leaves 300.
                                totalAmount.value = totalAmount.value - entry.amount

                                onEntryRemoved?.invoke(entry.numLabel, entry.amount)

                                val batch = batches.firstOrNull { it.id == entry.batchId }
                                if (batch != null) {
                                    // Only the first pair matching both label and amount is
                                    // removed, so duplicate pairs lose one per long press.
                                    val idx = batch.numbers.indexOfFirst { it.first == entry.numLabel && it.second == entry.amount }
                                    if (idx >= 0) {
                                        batch.numbers.removeAt(idx)
                                    }
                                    // The batch is dropped once empty, even when no pair matched.
                                    if (batch.numbers.isEmpty()) {
                                        batches.remove(batch)
                                    }
                                }
                            }
                        },
                        onClick = {}
                    ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Positions are one-based, so index 0 shows "1".
                Text(
                    text = (index + 1).toString(),
                    modifier = Modifier.weight(0.6f)
                )
                Text(
                    text = row.numLabel,
                    modifier = Modifier.weight(1.4f),
                    textAlign = TextAlign.Center
                )
                Text(
                    text = row.amount.toString(),
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.End
                )
            }
        }
    }
}
