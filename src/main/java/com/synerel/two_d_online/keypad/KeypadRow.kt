/*
 * Turns a list of labels into a single row of circular, fixed-height keypad buttons. Every button
 * gets the same action callback, click-sound callback and colour set.
 */
package com.synerel.two_d_online.keypad

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Lays out one row of keypad buttons, each taking an equal share of the width.
@Composable
fun KeypadRow(
    buttons : List<String>,
    onAction : (String) -> Unit,
    onClickSound : () -> Unit,
    colors : KeypadColors
) {
    // The fixed 4dp gaps are taken out before the weights share the width, so four buttons lose
    // 12dp to spacing.
    Row(
        modifier              = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment     = Alignment.Top
    ) {
        // Each label gets weight 1f, so n labels divide the remaining width into n equal parts. An
        // empty list renders an empty row.
        buttons.forEach { label ->
            KeypadButton(
                label    = label,
                modifier = Modifier
                    .weight(1f)
                    .height(36.dp),
                onClick  = onAction,
                shape    = CircleShape,
                colors   = colors,
                onClickSound = onClickSound
            )
        }
    }
}
