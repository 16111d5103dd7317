/*
 * Renders a text button that runs SubmitAction on click, passing through the context, commit
 * callback, batch list and dialog state it holds.
 */
package com.synerel.two_d_online.keypad

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

class SubmitButtonContent(
    private val ctx: Context,
    private val onCommitSubmission: (List<Batch>, String, String) -> Unit,
    private val batches: SnapshotStateList<Batch>,
    private val showSubmitDialog: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A fresh SubmitAction is built on each recomposition rather than remembered; the
        // preferences are still read only when the button is clicked.
        TextButton(
            onClick = SubmitAction(
                ctx = ctx,
                onCommitSubmission = onCommitSubmission,
                batches = batches,
                showSubmitDialog = showSubmitDialog
            ),
            content = { Text("\u1010\u1004\u103a\u1019\u100a\u103a") }
        )
    }
}
