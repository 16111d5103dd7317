/*
 * Acts as the callback that receives a close-number check split into allowed and blocked entries,
 * and decides what happens next. With no blocked entries, the allowed ones go straight to
 * processEntriesWithBreakLimitCheck. With some blocked, a non-cancelable AlertDialog either only
 * reports them, when nothing is allowed, or asks whether to continue with the allowed ones. Each
 * path ends by writing the same reset values into the caller's keypad MutableStates, which the
 * class reads and writes through delegated properties rather than owning copies.
 */
package com.synerel.two_d_online.keypad

import android.content.Context

import androidx.appcompat.app.AlertDialog
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.synerel.two_d_online.store.CloseNumberStore

/**
 * Handles the result of the close-number check: warns about blocked numbers, lets the user
 * continue with the allowed entries, and resets the keypad input state afterwards.
 *
 * @param ctx the Android Context used for displaying AlertDialogs
 * @param onCheckBreakLimit callback that checks the break limit before entries are added
 * @param batches a SnapshotStateList of Batch items
 * @param displayEntries a SnapshotStateList of UiEntry display items
 */
class CloseNumberCheckHandler(
    private val ctx: Context,
    private val onCheckBreakLimit: ((String, Int, (Boolean, Int, String, Boolean) -> Unit) -> Unit)?,
    private val batches: SnapshotStateList<Batch>,
    private val displayEntries: SnapshotStateList<UiEntry>,
    numberInputState: MutableState<String>,
    newAmountExpectedState: MutableState<Boolean>,
    reverseAmountDigitsState: MutableState<String>,
    isReverseState: MutableState<Boolean>,
    activeFieldState: MutableState<ActiveField>,
    selectedKeywordState: MutableState<String?>,
    editingReverseState: MutableState<Boolean>,
    amountUseSlashState: MutableState<Boolean>,
    originalInputTextState: MutableState<String>,
    totalAmountState: MutableState<Int>
) : (List<CloseNumberStore.Entry>, List<CloseNumberStore.Entry>) -> Unit {

    /**
     * Each of these delegates to the MutableState passed in, so an assignment here sets that
     * state's value and the owning composable sees the change; nothing is cached locally.
     */
    private var numberInput by numberInputState
    private var newAmountExpected by newAmountExpectedState
    private var reverseAmountDigits by reverseAmountDigitsState
    private var isReverse by isReverseState
    private var activeField by activeFieldState
    private var selectedKeyword by selectedKeywordState
    private var editingReverse by editingReverseState
    private var amountUseSlash by amountUseSlashState
    /**
     * originalInputText and totalAmount are never cleared by the resets below; originalInputText
     * is only read, and totalAmount is only changed through processing.
     */
    private var originalInputText by originalInputTextState
    private var totalAmount by totalAmountState

    /**
     * Because the class implements the two-list function type, callers invoke an instance directly
     * as handler(allowed, blocked).
     */
    override fun invoke(allowed: List<CloseNumberStore.Entry>, blocked: List<CloseNumberStore.Entry>) {
        if (blocked.isNotEmpty()) {
            // Duplicates collapse while first-seen order is kept, so blocked numbers 12, 12, 34
            // appear as "12, 34" in the dialog text.
            val pointText = blocked.map { it.number }.distinct().joinToString(", ")
            if (allowed.isEmpty()) {
                // No allowed entries — just show alert and reset state
                AlertDialog.Builder(ctx)
                    .setTitle("\u1015\u102d\u1010\u103a\u1002\u100f\u1014\u103a\u1038")
                    .setMessage("$pointText \u101e\u100a\u103a \u1015\u102d\u1010\u103a\u1002\u100f\u1014\u103a\u1038\u1016\u103c\u1005\u103a\u101c\u102d\u102f\u1037 \u1019\u101b\u1015\u102b")
                    .setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
                    .setCancelable(false)
                    .show()
                // reset state
                numberInput = ""
                // show() returns without waiting, so this reset runs while the alert is still on
                // screen; its OK button only dismisses it.
                newAmountExpected = true
                reverseAmountDigits = ""
                isReverse = false
                activeField = ActiveField.Number
                selectedKeyword = null
                editingReverse = false
                amountUseSlash = false
            } else {
                // Some allowed — show confirmation dialog
                AlertDialog.Builder(ctx)
                    .setTitle("\u1015\u102d\u1010\u103a\u1002\u100f\u1014\u103a\u1038 \u1010\u103d\u1031\u1037\u101b\u103e\u102d\u1015\u102b\u101e\u100a\u103a")
                    .setMessage("\u1015\u102d\u1010\u103a\u1002\u100f\u1014\u103a\u1038: $pointText\n\n\u1006\u1000\u103a\u101c\u1000\u103a\u1011\u100a\u1037\u103a\u101e\u103d\u1004\u103a\u1038\u101c\u102d\u102f\u1015\u102b\u101e\u101c\u102c\u1038?")
                    .setPositiveButton("\u101a\u1030\u1015\u102b\u1019\u101a\u103a") { dialog, _ ->
                        dialog.dismiss()
                        // The allowed entries are processed only from this button; until either
                        // button is pressed, the keypad state stays as it was when the check
                        // returned.
                        handleAccept(allowed)
                    }
                    .setNegativeButton("\u1019\u101a\u1030\u1015\u102b") { dialog, _ ->
                        dialog.dismiss()
                        // reset state
                        numberInput = ""
                        // Declining discards the allowed entries as well: nothing is passed on to
                        // batches or displayEntries, and only the input state is reset.
                        newAmountExpected = true
                        reverseAmountDigits = ""
                        isReverse = false
                        activeField = ActiveField.Number
                        selectedKeyword = null
                        editingReverse = false
                        amountUseSlash = false
                    }
                    .setCancelable(false)
                    .show()
            }
        } else {
            // No blocked entries — process normally
            processEntriesWithBreakLimitCheck(
                ctx = ctx,
                allEntries = allowed,
                originalInputText = originalInputText,
                onCheckBreakLimit = onCheckBreakLimit,
                batches = batches,
                displayEntries = displayEntries,
                onTotalAmountUpdate = { totalAmount = it },
                getTotalAmount = { totalAmount }
            )
            // reset state after processing
            numberInput = ""
            // Resetting happens after the processing call returns. originalInputText is read once
            // when that call is made, while totalAmount is exposed through lambdas that read and
            // write the shared state whenever processEntriesWithBreakLimitCheck calls them.
            newAmountExpected = true
            reverseAmountDigits = ""
            isReverse = false
            activeField = ActiveField.Number
            selectedKeyword = null
            editingReverse = false
            amountUseSlash = false
        }
    }

    /**
     * Runs the same processing and reset as the no-blocked branch of invoke, but only after the
     * user confirms, with the blocked entries already left out.
     */
    private fun handleAccept(allowed: List<CloseNumberStore.Entry>) {
        processEntriesWithBreakLimitCheck(
            ctx = ctx,
            allEntries = allowed,
            originalInputText = originalInputText,
            onCheckBreakLimit = onCheckBreakLimit,
            batches = batches,
            displayEntries = displayEntries,
            onTotalAmountUpdate = { totalAmount = it },
            getTotalAmount = { totalAmount }
        )
        // reset state after processing
        numberInput = ""
        newAmountExpected = true
        reverseAmountDigits = ""
        isReverse = false
        activeField = ActiveField.Number
        selectedKeyword = null
        editingReverse = false
        amountUseSlash = false
    }
}
