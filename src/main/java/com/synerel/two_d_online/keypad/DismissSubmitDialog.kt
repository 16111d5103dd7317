/*
 * Dismiss handler that writes false to showSubmitDialog, closing the dialog the same way
 * CancelSubmitDialog does.
 */
package com.synerel.two_d_online.keypad

import androidx.compose.runtime.MutableState

class DismissSubmitDialog(private val showSubmitDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        setShowSubmitDialog(showSubmitDialog, false)
    }
}
