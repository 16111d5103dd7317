/*
 * Opens the submit dialog by writing true to showSubmitDialog, the counterpart of the cancel and
 * dismiss handlers.
 */
package com.synerel.two_d_online.keypad

import androidx.compose.runtime.MutableState

class OpenSubmitDialog(private val showSubmitDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        setShowSubmitDialog(showSubmitDialog, true)
    }
}
