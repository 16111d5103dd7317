/*
 * Renders one keypad key as a clickable Compose surface placed in a row. A tap plays the host
 * view's system click sound, then calls the optional extra sound callback, then hands the key's
 * label to onClick. A long press calls onLongPress when one is given. The fill colour falls back
 * to the palette's action colour when isOp is true and to its normal button colour otherwise.
 */
package com.synerel.two_d_online.keypad

import android.view.SoundEffectConstants
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// A row-scoped keypad button that plays a click sound, reports its text and supports a long press.
@Composable
fun RowScope.KeypadButton(
    label: String,
    modifier: Modifier = Modifier,
    onClick: (String) -> Unit,
    onLongPress: (() -> Unit)? = null,
    backgroundColor: Color? = null,
    contentColor: Color? = null,
    shape: Shape = RoundedCornerShape(8.dp),
    onClickSound: (() -> Unit)? = null,
    colors: KeypadColors,
    isOp: Boolean = false
) {
    // The host view is captured during composition so the click handler can later play the
    // platform sound through it.
    val view = LocalView.current

    // When onLongPress is null, combinedClickable registers no long-press handling, so only taps
    // react.
    Surface(
        modifier = modifier.combinedClickable(
            onClick = {
                // Play the system click sound, ignoring any failure
                kotlin.runCatching { view.playSoundEffect(SoundEffectConstants.CLICK) }
                onClickSound?.invoke()
                onClick(label)
            },
            onLongClick = onLongPress
        ),
        shape = shape,
        color = backgroundColor ?: if (isOp) colors.actionButton else colors.button,
        contentColor = contentColor ?: colors.text
    ) {
        // The box fills the whole surface, so the label is centred within the full button area
        // rather than its own text size.
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier.fillMaxSize()
        ) {
            // The fixed small font and tight line height keep labels that wrap onto several lines
            // compact.
            Text(
                text = label,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                lineHeight = 14.sp
            )
        }
    }
}
