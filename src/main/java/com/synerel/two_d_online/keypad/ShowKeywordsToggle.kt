/*
 * Each call flips the shared showKeywords flag, so it can serve directly as a click callback.
 */
package com.synerel.two_d_online.keypad

import androidx.compose.runtime.MutableState

class ShowKeywordsToggle(
    private val showKeywords: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        showKeywords.value = !showKeywords.value
    }
}
