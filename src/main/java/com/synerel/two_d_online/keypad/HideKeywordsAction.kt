/*
 * Callback that sets the shared keyword-visibility flag to false when invoked.
 */
package com.synerel.two_d_online.keypad

import androidx.compose.runtime.MutableState

class HideKeywordsAction(private val showKeywords: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showKeywords.value = false
    }
}
