/*
 * Renders a text button that hides the submit dialog when clicked, by handing it a
 * CancelSubmitDialog built over the same showSubmitDialog state.
 */
package com.synerel.two_d_online.keypad

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class CancelButtonContent(private val showSubmitDialog: MutableState<Boolean>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Keyed on the state object, so recompositions reuse one handler until a different state
        // is passed in.
        val onClick = remember(showSubmitDialog) { CancelSubmitDialog(showSubmitDialog) }
        TextButton(
            onClick = onClick,
            content = { Text("\u1019\u101c\u102f\u1015\u103a\u1010\u1031\u102c\u1037\u1015\u102b") }
        )
    }
}
