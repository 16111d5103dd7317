/*
 * Callback that stores the given field in the shared active-field state when invoked.
 */
package com.synerel.two_d_online.keypad

import androidx.compose.runtime.MutableState

class SetActiveFieldAction(private val activeField: MutableState<ActiveField>) : (ActiveField) -> Unit {
    override fun invoke(field: ActiveField) {
        activeField.value = field
    }
}
