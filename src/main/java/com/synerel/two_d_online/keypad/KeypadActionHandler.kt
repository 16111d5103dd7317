/*
 * Turns keypad action strings into updates on state owned by the caller. The handler is itself a
 * function from String, so it can be passed directly as a key callback, and any unrecognised
 * action does nothing. On "OK" it builds a readable copy of the input and expands the input into
 * number and amount pairs. It then passes those pairs to
 * CloseNumberStore.checkEntriesForClosedNumbers, whose callback handler receives most of the same
 * state objects.
 */
package com.synerel.two_d_online.keypad

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.synerel.two_d_online.store.CloseNumberStore

/**
 * onCheckBreakLimit may be null. It is only forwarded to CloseNumberCheckHandler and is never
 * called here.
 */
class KeypadActionHandler(
    private val ctx: Context,
    private val activeField: MutableState<ActiveField>,
    private val numberInput: MutableState<String>,
    private val editingReverse: MutableState<Boolean>,
    private val reverseAmountDigits: MutableState<String>,
    private val amountDigits: MutableState<String>,
    private val isReverse: MutableState<Boolean>,
    private val selectedKeyword: MutableState<String?>,
    private val amountUseSlash: MutableState<Boolean>,
    private val originalInputText: MutableState<String>,
    private val onCheckBreakLimit: ((String, Int, (Boolean, Int, String, Boolean) -> Unit) -> Unit)?,
    private val batches: SnapshotStateList<Batch>,
    private val displayEntries: SnapshotStateList<UiEntry>,
    private val newAmountExpected: MutableState<Boolean>,
    private val totalAmount: MutableState<Int>
) : (String) -> Unit {

    override fun invoke(action: String) {
        when (action) {
            "DELETE_ALL" -> {
                // Only the in-progress input is reset. Batches, displayEntries, totalAmount,
                // originalInputText and newAmountExpected keep their values.
                numberInput.value = ""
                amountDigits.value = ""
                reverseAmountDigits.value = ""
                isReverse.value = false
                selectedKeyword.value = null
                activeField.value = ActiveField.Number
                editingReverse.value = false
                amountUseSlash.value = false
            }
            "/" -> {
                if (activeField.value == ActiveField.Amount) {
                    // slash in the amount field switches to editing the reverse amount
                    amountUseSlash.value = true
                    isReverse.value = true
                    editingReverse.value = true
                } else if (activeField.value == ActiveField.Number && selectedKeyword.value == "\u1021\u1000\u1015\u103a") {
                    // This blocks a leading slash and repeated slashes. For example, "12" becomes
                    // "12/", and pressing "/" again leaves "12/".
                    if (numberInput.value.isNotEmpty() && numberInput.value.last() != '/') {
                        numberInput.value += "/"
                    }
                }
            }
            "R" -> {
                // Turning reverse on clears the keyword, while turning it off leaves the keyword
                // as it is.
                isReverse.value = !isReverse.value
                if (isReverse.value) {
                    selectedKeyword.value = null
                }
                // Focus moves to the amount field only once a number has been typed, so an empty
                // number field keeps focus.
                if (activeField.value == ActiveField.Number && numberInput.value.isNotEmpty()) {
                    activeField.value = ActiveField.Amount
                }
                // when reverse toggled, undo any slash behaviour
                amountUseSlash.value = false
                editingReverse.value = false
            }
            "OK" -> {
                // Empty or non-numeric digits count as 0. For example, "" or "abc" gives amt = 0.
                val amt = amountDigits.value.toIntOrNull() ?: 0
                val rAmt = reverseAmountDigits.value.toIntOrNull() ?: 0

                // Preserve original input string
                val inputParts = mutableListOf<String>()
                if (numberInput.value.isNotEmpty()) inputParts.add(numberInput.value)
                selectedKeyword.value?.let { inputParts.add(it) }
                // With number "12", no keyword, reverse on, amt 100 and rAmt 50, the text is "12
                // 100 R 50". Zero amounts are left out, so amt 0 gives "12 R 50".
                if (isReverse.value) {
                    if (amt > 0) inputParts.add(amt.toString())
                    inputParts.add("R")
                    if (rAmt > 0) inputParts.add(rAmt.toString())
                } else {
                    if (amt > 0) inputParts.add(amt.toString())
                }
                originalInputText.value = inputParts.joinToString(" ")

                // The pairs are read below as first = number and second = amount.
                val expanded = expandToEntries(
                    numberInput.value,
                    selectedKeyword.value,
                    amt,
                    rAmt,
                    isReverse.value,
                    amountUseSlash.value
                )

                // If the expansion is empty, nothing is checked and all input state stays as it
                // is.
                if (expanded.isNotEmpty()) {
                    // Convert to CloseNumberStore format
                    val inputEntries = expanded.map {
                        CloseNumberStore.Entry(
                            number = it.first,
                            amount = it.second
                        )
                    }

                    // Call the check method
                    CloseNumberStore.checkEntriesForClosedNumbers(
                        context = ctx,
                        entries = inputEntries,
                        callback = CloseNumberCheckHandler(
                            ctx = ctx,  // Pass context
                            onCheckBreakLimit = onCheckBreakLimit,
                            batches = batches,
                            displayEntries = displayEntries,
                            numberInputState = numberInput,
                            newAmountExpectedState = newAmountExpected,
                            reverseAmountDigitsState = reverseAmountDigits,
                            isReverseState = isReverse,
                            activeFieldState = activeField,
                            selectedKeywordState = selectedKeyword,
                            editingReverseState = editingReverse,
                            amountUseSlashState = amountUseSlash,
                            originalInputTextState = originalInputText,
                            totalAmountState = totalAmount
                        )
                    )
                }
            }
            "ENTER" -> {
                // ENTER only moves focus to the amount field when the number field is active, one
                // of these keywords is selected, and a number has been typed. In every other case
                // it does nothing.
                if (activeField.value == ActiveField.Number && selectedKeyword.value in setOf("\u1021\u1000\u1015\u103a", "\u1001\u103d\u1031", "\u1001\u103d\u1031\u1015\u1030\u1038", "\u1005\u102f\u1036\u101b\u103e\u1031\u1037\u1000\u1015\u103a", "\u1005\u102f\u1036\u1014\u1031\u102c\u1000\u103a\u1000\u1015\u103a", "\u1005\u102f\u1036\u101b\u103e\u1031\u1037\u1014\u1031\u102c\u1000\u103a", "\u1019\u101b\u103e\u1031\u1037\u1000\u1015\u103a", "\u1019\u1014\u1031\u102c\u1000\u103a\u1000\u1015\u103a", "\u1019\u101b\u103e\u1031\u1037\u1014\u1031\u102c\u1000\u103a") && numberInput.value.isNotEmpty()) {
                    activeField.value = ActiveField.Amount
                }
            }
            "DELETE" -> {
                // Backspace removes the last character of whichever value is being edited. In the
                // amount field, editingReverse chooses between the reverse digits and the main
                // digits.
                if (activeField.value == ActiveField.Number) {
                    if (numberInput.value.isNotEmpty()) {
                        numberInput.value = numberInput.value.dropLast(1)
                    }
                } else {
                    if (editingReverse.value) {
                        if (reverseAmountDigits.value.isNotEmpty()) {
                            reverseAmountDigits.value = reverseAmountDigits.value.dropLast(1)
                        }
                    } else {
                        if (amountDigits.value.isNotEmpty()) {
                            amountDigits.value = amountDigits.value.dropLast(1)
                        }
                    }
                }
            }
            else -> {}
        }
    }
}
