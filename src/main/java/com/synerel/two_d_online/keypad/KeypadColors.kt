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
