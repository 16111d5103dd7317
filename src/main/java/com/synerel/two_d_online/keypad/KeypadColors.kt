package com.synerel.two_d_online.keypad

import androidx.compose.ui.graphics.Color

// Theme
data class KeypadColors(
    val background: Color,
    val button: Color,
    val actionButton: Color,
    val clearButton: Color,
    val okButton: Color,
    val text: Color
)

// An orange palette, used by the keypad preview.
val ZestyOrangeTheme = KeypadColors(
    background = Color(0xFFFFF3E0),
    button = Color(0xFFFB8C00),
    actionButton = Color(0xFFE65100),
    clearButton = Color(0xFFE53935),
    okButton = Color(0xFF2E7D32),
    text = Color.White
)
