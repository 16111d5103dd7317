/*
 * Routes one keypad digit into either the number text or an amount, depending on which field is
 * active. In the number field, the selected keyword sets how many digits are taken, and reaching
 * that count moves focus to the amount field, so later digits go there. In the amount field, a
 * pending newAmountExpected flag first clears the old amount, then the digit is appended. All
 * state lives in the MutableState objects passed in.
 */
package com.synerel.two_d_online.keypad

import androidx.compose.runtime.MutableState

class DigitInputHandler(
    private val activeField: MutableState<ActiveField>,
    private val selectedKeyword: MutableState<String?>,
    private val numberInput: MutableState<String>,
    private val newAmountExpected: MutableState<Boolean>,
    private val amountDigits: MutableState<String>,
    private val editingReverse: MutableState<Boolean>,
    private val reverseAmountDigits: MutableState<String>
) : (String) -> Unit {
    // The selected keyword decides how many digits the number field takes before focus moves to the amount.
    override fun invoke(d: String) {
        if (activeFieldOf(activeField) == ActiveField.Number) {
            val oneDigitKeywords = setOf(
                "\u101b\u103e\u1031\u1037\u1015\u1030\u1038",
                "\u1014\u1031\u102c\u1000\u103a\u1015\u1030\u1038",
                "\u1014\u1031\u102c\u1000\u103a",
                "\u1005\u102f\u1036\u101b\u103e\u1031\u1037\u1000\u1015\u103a",
                "\u1005\u102f\u1036\u1014\u1031\u102c\u1000\u103a\u1000\u1015\u103a",
                "\u1005\u102f\u1036\u101b\u103e\u1031\u1037\u1014\u1031\u102c\u1000\u103a",
                "\u1019\u101b\u103e\u1031\u1037\u1000\u1015\u103a",
                "\u1019\u1014\u1031\u102c\u1000\u103a\u1000\u1015\u103a",
                "\u1019\u101b\u103e\u1031\u1037\u1014\u1031\u102c\u1000\u103a",
                "\u1018\u101b\u102d\u1010\u103a",
                "\u1021\u1015\u102b"
            )
            val multiDigitsKeywords = setOf(
                "\u1001\u103d\u1031",
                "\u1001\u103d\u1031\u1015\u1030\u1038",
                "\u1021\u1000\u1015\u103a"
            )
            val keyword = selectedKeywordOf(selectedKeyword)
            // Keywords in this set take exactly one digit: a first digit is appended, and a digit
            // arriving while one is already stored replaces it; either way focus moves to the
            // amount.
            if (keyword != null && oneDigitKeywords.contains(keyword)) {
                if (numberInputOf(numberInput).length < 1) {
                    setNumberInput(numberInput, numberInputOf(numberInput) + d)
                    if (numberInputOf(numberInput).length >= 1) {
                        setActiveField(activeField, ActiveField.Amount)
                    }
                } else {
                    setNumberInput(numberInput, d)
                    setActiveField(activeField, ActiveField.Amount)
                }
            } else if (keyword != null && multiDigitsKeywords.contains(keyword)) {
                // No length limit and no focus change, so digits keep appending while the number
                // field stays active.
                setNumberInput(numberInput, numberInputOf(numberInput) + d)
            } else {
                // Only keywords in neither set above, or no keyword at all, reach these groups,
                // which are checked in the order of the branches below.
                val seriesKeywords = setOf(
                    "\u101b\u103e\u1031\u1037\u1005\u102e\u1038\u101b\u102e\u1038",
                    "\u101c\u101a\u103a\u1005\u102e\u1038\u101b\u102e\u1038",
                    "\u1014\u1031\u102c\u1000\u103a\u1005\u102e\u1038\u101b\u102e\u1038"
                )
                val breakKeywords = setOf("\u1018\u101b\u102d\u1010\u103a")
                val thwayKeywords = setOf("\u1011\u103d\u102d\u102f\u1004\u103a")
                val headMiddleBackKeywords = setOf(
                    "\u101b\u103e\u1031\u1037\u1015\u1030\u1038",
                    "\u1014\u1031\u102c\u1000\u103a\u1015\u1030\u1038",
                    "\u1014\u1031\u102c\u1000\u103a",
                    "\u1011\u102d\u1015\u103a",
                    "\u101c\u101a\u103a"
                )
                // Two-digit limit: starting empty, 4 then 7 gives "47" and moves focus; a digit
                // arriving while two are already stored is dropped.
                if (keyword != null && seriesKeywords.contains(keyword)) {
                    if (numberInputOf(numberInput).length < 2) {
                        setNumberInput(numberInput, numberInputOf(numberInput) + d)
                        if (numberInputOf(numberInput).length >= 2) {
                            setActiveField(activeField, ActiveField.Amount)
                        }
                    }
                } else if (keyword != null && breakKeywords.contains(keyword)) {
                    // One digit, then focus moves; unlike the one-digit set above, a digit
                    // arriving while one is already stored is ignored rather than replacing it.
                    if (numberInputOf(numberInput).length < 1) {
                        setNumberInput(numberInput, numberInputOf(numberInput) + d)
                        if (numberInputOf(numberInput).length >= 1) {
                            setActiveField(activeField, ActiveField.Amount)
                        }
                    }
                } else if (keyword != null && thwayKeywords.contains(keyword)) {
                    // The digit is not stored; the keypress only moves focus to the amount.
                    setActiveField(activeField, ActiveField.Amount)
                } else if (keyword != null && headMiddleBackKeywords.contains(keyword)) {
                    if (numberInputOf(numberInput).length < 1) {
                        setNumberInput(numberInput, numberInputOf(numberInput) + d)
                        if (numberInputOf(numberInput).length >= 1) {
                            setActiveField(activeField, ActiveField.Amount)
                        }
                    }
                } else {
                    // Default, also taken when no keyword is selected: 1, 2, 3 builds "123" and
                    // then moves focus; a digit arriving while three are stored is dropped.
                    if (numberInputOf(numberInput).length < 3) {
                        setNumberInput(numberInput, numberInputOf(numberInput) + d)
                        if (numberInputOf(numberInput).length >= 3) {
                            setActiveField(activeField, ActiveField.Amount)
                        }
                    }
                }
            }
        } else if (activeFieldOf(activeField) == ActiveField.Amount) {
            // The first digit of a fresh entry starts from an empty amount, and the flag is
            // cleared so that following digits append. The main amount is cleared even when the
            // digit goes to the reverse amount.
            if (newAmountExpectedOf(newAmountExpected)) {
                setAmountDigits(amountDigits, "")
                setNewAmountExpected(newAmountExpected, false)
            }
            // Digits are appended as text, so 5 then 0 gives "50".
            if (editingReverseOf(editingReverse)) {
                setReverseAmountDigits(reverseAmountDigits, reverseAmountDigitsOf(reverseAmountDigits) + d)
            } else {
                setAmountDigits(amountDigits, amountDigitsOf(amountDigits) + d)
            }
        }
    }
}
