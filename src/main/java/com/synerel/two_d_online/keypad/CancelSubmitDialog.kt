/*
 * Click handler that closes the submit dialog by writing false to the shared showSubmitDialog
 * state.
 */
package com.synerel.two_d_online.keypad

import androidx.compose.runtime.MutableState

class CancelSubmitDialog(private val showSubmitDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        setShowSubmitDialog(showSubmitDialog, false)
    }
}
