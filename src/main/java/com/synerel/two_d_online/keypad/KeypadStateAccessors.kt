/*
 * Reads and writes the current value of Compose MutableState holders for the keypad screen, such
 * as number input, amount digits, reverse amount, total, keyword selection, active field and
 * several boolean flags. Every function takes the holder as a parameter and keeps no state itself,
 * so the caller owns the state and must pass the same instance to a getter and its setter. Writing
 * through a setter changes snapshot state, which schedules any composable that read that state to
 * recompose.
 */
package com.synerel.two_d_online.keypad

import androidx.compose.runtime.MutableState

// Paired read and write helpers that wrap the state delegates used by the keypad screen.

internal fun numberInputOf(numberInputDelegate: MutableState<String>) = numberInputDelegate.value

/**
 * The assignment replaces the whole string; appending or deleting a digit means reading with
 * numberInputOf, building the new string, then writing it back here.
 */
internal fun setNumberInput(numberInputDelegate: MutableState<String>, value: String) { numberInputDelegate.value = value }

internal fun amountDigitsOf(amountDigitsDelegate: MutableState<String>) = amountDigitsDelegate.value

internal fun setAmountDigits(amountDigitsDelegate: MutableState<String>, value: String) { amountDigitsDelegate.value = value }

internal fun reverseAmountDigitsOf(reverseAmountDigitsDelegate: MutableState<String>) = reverseAmountDigitsDelegate.value

internal fun setReverseAmountDigits(reverseAmountDigitsDelegate: MutableState<String>, value: String) { reverseAmountDigitsDelegate.value = value }

/**
 * The total is an Int held apart from the digit strings; nothing here keeps it in step with
 * amountDigits, so a caller must update both.
 */
internal fun totalAmountOf(totalAmountDelegate: MutableState<Int>) = totalAmountDelegate.value

internal fun setTotalAmount(totalAmountDelegate: MutableState<Int>, value: Int) { totalAmountDelegate.value = value }

internal fun showKeywordsOf(showKeywordsDelegate: MutableState<Boolean>) = showKeywordsDelegate.value

internal fun setShowKeywords(showKeywordsDelegate: MutableState<Boolean>, value: Boolean) { showKeywordsDelegate.value = value }

internal fun selectedKeywordOf(selectedKeywordDelegate: MutableState<String?>) = selectedKeywordDelegate.value

/**
 * Null is stored as given, so passing null clears the selected keyword.
 */
internal fun setSelectedKeyword(selectedKeywordDelegate: MutableState<String?>, value: String?) { selectedKeywordDelegate.value = value }

internal fun activeFieldOf(activeFieldDelegate: MutableState<ActiveField>) = activeFieldDelegate.value

internal fun setActiveField(activeFieldDelegate: MutableState<ActiveField>, value: ActiveField) { activeFieldDelegate.value = value }

internal fun isReverseOf(isReverseDelegate: MutableState<Boolean>) = isReverseDelegate.value

internal fun setIsReverse(isReverseDelegate: MutableState<Boolean>, value: Boolean) { isReverseDelegate.value = value }

internal fun editingReverseOf(editingReverseDelegate: MutableState<Boolean>) = editingReverseDelegate.value

internal fun setEditingReverse(editingReverseDelegate: MutableState<Boolean>, value: Boolean) { editingReverseDelegate.value = value }

internal fun amountUseSlashOf(amountUseSlashDelegate: MutableState<Boolean>) = amountUseSlashDelegate.value

internal fun setAmountUseSlash(amountUseSlashDelegate: MutableState<Boolean>, value: Boolean) { amountUseSlashDelegate.value = value }

internal fun newAmountExpectedOf(newAmountExpectedDelegate: MutableState<Boolean>) = newAmountExpectedDelegate.value

internal fun setNewAmountExpected(newAmountExpectedDelegate: MutableState<Boolean>, value: Boolean) { newAmountExpectedDelegate.value = value }

/**
 * The submit-dialog flag has a setter but no getter in this file.
 */
internal fun setShowSubmitDialog(showSubmitDialogDelegate: MutableState<Boolean>, value: Boolean) { showSubmitDialogDelegate.value = value }

internal fun originalInputTextOf(originalInputTextDelegate: MutableState<String>) = originalInputTextDelegate.value

internal fun setOriginalInputText(originalInputTextDelegate: MutableState<String>, value: String) { originalInputTextDelegate.value = value }

/**
 * Being private, this pair is visible only inside this file, unlike the internal helpers, which
 * the whole module can call.
 */
private fun isBettingOnOf(isBettingOnDelegate: MutableState<Boolean>) = isBettingOnDelegate.value

private fun setIsBettingOn(isBettingOnDelegate: MutableState<Boolean>, value: Boolean) { isBettingOnDelegate.value = value }
