/*
 * Sends a copy of the batches, plus the date and sales-time id from SellerPrefs, to the commit
 * callback, then closes the submit dialog.
 */
package com.synerel.two_d_online.keypad

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.synerel.two_d_online.store.SellerPrefs

class SubmitAction(
    private val ctx: Context,
    private val onCommitSubmission: (List<Batch>, String, String) -> Unit,
    private val batches: SnapshotStateList<Batch>,
    private val showSubmitDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // A Throwable from either read becomes an empty string, so the commit still goes ahead.
        val nowDate = try { SellerPrefs.getSelectedDate(ctx) } catch (_: Throwable) { "" }
        val timeId = try { SellerPrefs.getCurrentSalesTimeId(ctx) } catch (_: Throwable) { "" }
        onCommitSubmission(batches.toList(), nowDate, timeId)
        setShowSubmitDialog(showSubmitDialog, false)
    }
}
