package com.synerel.two_d_online.keypad

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color

// The keypad screen's title: the sub-user's name followed by the session label.
@Composable
fun topBarTitle(sessionLabel: String, commissionName: String) {
    // trim removes the space left when either part is empty, so an empty session label leaves just
    // the name.
    Text("$commissionName $sessionLabel".trim(), color = Color.White)
}

// Clear all empties the list, the batches and the total before telling the caller; close only calls onClose.
@Composable
fun RowScope.topBarActions(
    displayEntries: SnapshotStateList<UiEntry>,
    totalAmount: MutableState<Int>,
    batches: SnapshotStateList<Batch>,
    onAllEntriesCleared: (() -> Unit)?,
    onClose: () -> Unit
) {
    // The list, the batches and the total are all emptied before onAllEntriesCleared runs, so the
    // callback never sees the old entries.
    IconButton(onClick = {
        displayEntries.clear()
        batches.clear()
        setTotalAmount(totalAmount, 0)
        onAllEntriesCleared?.invoke()
    }) { Icon(Icons.Default.Delete, "\u1021\u102c\u1038\u101c\u102f\u1036\u1038\u1016\u103b\u1000\u103a", tint = Color.White) }
    IconButton(onClick = onClose) { Icon(Icons.Default.Close, "\u1015\u102d\u1010\u103a\u1019\u100a\u103a", tint = Color.White) }
}

// Scrolls the entry list to its newest row.
suspend fun scrollToLastEntry(displayEntries: SnapshotStateList<UiEntry>, listState: LazyListState) {
    // The guard matters: on an empty list size - 1 would be -1, which is not a valid index to
    // scroll to.
    if (displayEntries.isNotEmpty()) listState.scrollToItem(displayEntries.size - 1)
}

@Composable
fun keypadScreenSubmitLabel() = Text("\u1005\u102c\u101b\u1004\u103a\u1038\u1010\u1004\u103a\u1019\u100a\u103a", color = Color.White)

/**
 * The dialog title and text set no color, so they take the surrounding content color, unlike the
 * white submit label.
 */
@Composable
fun keypadScreenDialogTitle() = Text("\u1005\u102c\u101b\u1004\u103a\u1038\u1010\u1004\u103a\u101b\u1014\u103a \u1021\u1010\u100a\u103a\u1015\u103c\u102f\u1015\u102b")

@Composable
fun keypadScreenDialogText() = Text("\u1005\u102c\u101b\u1004\u103a\u1038\u1010\u1004\u103a\u1019\u103e\u102c \u101e\u1031\u1001\u103b\u102c\u1015\u102b\u101e\u101c\u102c\u1038?")

/**
 * A picked keyword becomes the selected one and starts a fresh entry: reverse off, number and both
 * amounts cleared, slash and reverse editing off, a new amount expected, the cursor on the number.
 */
fun keypadScreenKeywordPick(
    selectedKeyword: MutableState<String?>,
    isReverse: MutableState<Boolean>,
    numberInput: MutableState<String>,
    activeField: MutableState<ActiveField>,
    amountDigits: MutableState<String>,
    reverseAmountDigits: MutableState<String>,
    editingReverse: MutableState<Boolean>,
    amountUseSlash: MutableState<Boolean>,
    newAmountExpected: MutableState<Boolean>
): (String) -> Unit = { keyword ->
    setSelectedKeyword(selectedKeyword, keyword)
    setIsReverse(isReverse, false)
    setNumberInput(numberInput, "")
    setAmountDigits(amountDigits, "")
    setReverseAmountDigits(reverseAmountDigits, "")
    setEditingReverse(editingReverse, false)
    setAmountUseSlash(amountUseSlash, false)
    setNewAmountExpected(newAmountExpected, true)
    setActiveField(activeField, ActiveField.Number)
}
