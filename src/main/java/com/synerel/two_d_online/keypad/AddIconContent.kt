/*
 * Draws a white Add icon on a circle filled with the given colour, packaged as an object usable
 * wherever a composable lambda is expected.
 */
package com.synerel.two_d_online.keypad

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class AddIconContent(private val lightPurple: Color) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Background comes before padding, so the circle also covers the 4 dp padding and shows
        // around the glyph on every side.
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = "Add",
            modifier = Modifier
                .background(lightPurple, CircleShape)
                .padding(4.dp),
            tint = Color.White
        )
    }
}
