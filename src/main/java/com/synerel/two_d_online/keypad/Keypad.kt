/*
 * Draws a two-field entry keypad in Jetpack Compose: a top row shows the number field, a keyword
 * indicator and the amount field, followed by two rows of keyword buttons and four rows of digit
 * and action buttons. The composable holds no entry state of its own; the caller passes in the
 * texts, the active field and the reverse flag, and gets every press back through the callbacks.
 * Every button shares one click-feedback lambda, which plays a system click and a short tone, and
 * the tone generator is freed when the keypad leaves composition.
 */
package com.synerel.two_d_online.keypad

import android.media.AudioManager
import android.media.ToneGenerator
import android.view.SoundEffectConstants
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each press goes out through one of three callbacks. Digit keys use onDigit, the keyword keys use
 * onKeywordSelected, and the R, /, delete and OK keys use onAction. The caller must feed the new
 * numberText, amountText, selectedKeyword and activeField back in for the display to change.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Keypad(
	onDigit: (String) -> Unit,
	onAction: (String) -> Unit,
	showKeywords: Boolean,
	onToggleKeywords: () -> Unit,
	onKeywordSelected: (String) -> Unit,
	onCollapseKeywords: () -> Unit,
	numberText: String,
	amountText: String,
	selectedKeyword: String?,
	activeField: ActiveField,
	onSelectField: (ActiveField) -> Unit,
	isReverse: Boolean,
	colors: KeypadColors
) {
	// Click feedback: play short beep + click SFX on every press
	val toneGen = remember { ToneGenerator(AudioManager.STREAM_MUSIC, 70) }
	// The generator holds a native audio resource, so it is released when this composable is
	// disposed; any error during release is swallowed.
	DisposableEffect(Unit) { onDispose { try { toneGen.release() } catch (_: Throwable) {} } }
	// The host view is read once here so the system click sound can be played through it.
	val rootView = LocalView.current
	// remember has no keys, so this lambda is built once and keeps the rootView and toneGen from
	// the first composition. The two sounds sit in separate try blocks so a failure in one still
	// lets the other play; the beep lasts 20 ms.
	val playClick: () -> Unit = remember {{
		try { rootView.playSoundEffect(SoundEffectConstants.CLICK) } catch (_: Throwable) {}
		try { toneGen.startTone(ToneGenerator.TONE_PROP_BEEP, 20) } catch (_: Throwable) {}
	}}

	// Keywords list 1
	val keywordButtons1 = listOf("ရှေ့စီးရီး", "လယ်စီးရီး", "နောက်စီးရီး", "ဘရိတ်", "ထွိုင်")
	// Keywords list 2
	val keywordButtons2 = listOf("ထိပ်", "လယ်", "နောက်", "အပါ", "ရာပြည်.")
	
	// Main container with padding
	Column(
		modifier = Modifier
			.background(colors.background)
			.padding(4.dp),
		verticalArrangement = Arrangement.spacedBy(4.dp),
		horizontalAlignment = Alignment.Start
	) {
		// Top row: number field, selected keyword, amount field
		Row(
			modifier = Modifier
				.fillMaxWidth()
				.padding(horizontal = 2.dp, vertical = 4.dp),
			horizontalArrangement = Arrangement.spacedBy(4.dp),
			verticalAlignment = Alignment.Top
		) {
			// ဂဏန်း input (left edge)
			Surface(
				modifier = Modifier
					.weight(1f)
					.combinedClickable {
						// Tapping this box makes Number the active field; the border turns red
						// only while activeField matches.
						onSelectField(ActiveField.Number)
					},
				shape = RoundedCornerShape(6.dp),
				color = Color.White,
				tonalElevation = 2.dp,
				border = BorderStroke(1.dp, if (activeField == ActiveField.Number) Color.Red else Color.Black)
			) {
				Box(modifier = Modifier.padding(horizontal = 8.dp, vertical = 12.dp), contentAlignment = Alignment.Center) {
					// When the text is empty, a label is shown instead of a blank box.
					val placeholder = if (numberText.isEmpty()) "ဂဏန်း" else numberText
					Text(text = placeholder, color = Color.Black, fontSize = 14.sp)
				}
			}

			// Selected keyword display in the middle
			Surface(
				modifier = Modifier
					.weight(0.8f),
				shape = RoundedCornerShape(6.dp),
				color = Color.White,
				tonalElevation = 2.dp
			) {
				// Reverse mode takes precedence over the keyword. For example, if isReverse is
				// true and selectedKeyword is set, this still shows "R". With neither set, a
				// default label is shown.
				val keywordText = when {
					isReverse -> "R"
					selectedKeyword != null -> selectedKeyword
					else -> "ဒဲ့"
				}
				// The middle box has no click handler and only reflects state.
				Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 12.dp), contentAlignment = Alignment.Center) {
					Text(text = keywordText, color = Color.Black, fontSize = 12.sp)
				}
			}

			// တန်ဖိုး input (right edge)
			Surface(
				modifier = Modifier
					.weight(1f)
					.combinedClickable {
						// Tapping this box makes Amount the active field, and its border then
						// turns red in place of the number field's.
						onSelectField(ActiveField.Amount)
					},
				shape = RoundedCornerShape(6.dp),
				color = Color.White,
				tonalElevation = 2.dp,
				border = BorderStroke(1.dp, if (activeField == ActiveField.Amount) Color.Red else Color.Black)
			) {
				Box(modifier = Modifier.padding(horizontal = 8.dp, vertical = 12.dp), contentAlignment = Alignment.Center) {
					// An empty amount is displayed as "0", but amountText itself is left empty.
					val placeholder = if (amountText.isEmpty()) "0" else amountText
					Text(text = placeholder, color = Color.Black, fontSize = 14.sp)
				}
			}
		}
		
		// Keyword buttons row 1 - always visible
		KeypadRow(
			buttons = keywordButtons1,
			onAction = { text -> onKeywordSelected(text) },
			onClickSound = playClick,
			colors = colors
		)
		
		// Keyword buttons row 2 - always visible
		KeypadRow(
			buttons = keywordButtons2,
			onAction = { text -> onKeywordSelected(text) },
			onClickSound = playClick,
			colors = colors
		)
		
		// Main keypad rows - always visible
		val baseButtonModifier = Modifier.weight(1f).aspectRatio(1.4f)
		
		// Row 1: ရှေ့ပူး, 1, 2, 3, R
		Row(
			modifier = Modifier.fillMaxWidth(),
			horizontalArrangement = Arrangement.spacedBy(4.dp),
			verticalAlignment = Alignment.Top
		) {
			// Side keys ignore the string KeypadButton passes and always send their own fixed
			// label to onKeywordSelected.
			KeypadButton(
				label = "ရှေ့ပူး",
				modifier = baseButtonModifier,
				onClick = { _ -> onKeywordSelected("ရှေ့ပူး") },
				onClickSound = playClick,
				colors = colors
			)
			// onDigit is handed straight to the button, so the string KeypadButton supplies on
			// click goes unchanged to onDigit.
			KeypadButton("1", baseButtonModifier, onDigit, onClickSound = playClick, colors = colors)
			KeypadButton("2", baseButtonModifier, onDigit, onClickSound = playClick, colors = colors)
			KeypadButton("3", baseButtonModifier, onDigit, onClickSound = playClick, colors = colors)
			// R does not toggle anything locally; it only sends "R" to onAction, and the caller
			// decides whether to set isReverse.
			KeypadButton(
				label = "R",
				modifier = baseButtonModifier,
				onClick = { _ -> onAction("R") },
				onClickSound = playClick,
				colors = colors,
				isOp = true
			)
		}
		
		// Row 2: နောက်ပူး, 4, 5, 6, /
		Row(
			modifier = Modifier.fillMaxWidth(),
			horizontalArrangement = Arrangement.spacedBy(4.dp),
			verticalAlignment = Alignment.Top
		) {
			KeypadButton(
				label = "နောက်ပူး",
				modifier = baseButtonModifier,
				onClick = { _ -> onKeywordSelected("နောက်ပူး") },
				onClickSound = playClick,
				colors = colors
			)
			KeypadButton("4", baseButtonModifier, onDigit, onClickSound = playClick, colors = colors)
			KeypadButton("5", baseButtonModifier, onDigit, onClickSound = playClick, colors = colors)
			KeypadButton("6", baseButtonModifier, onDigit, onClickSound = playClick, colors = colors)
			// Unlike the other action keys, "/" passes onAction directly, so the action string is
			// whatever KeypadButton supplies rather than a fixed one.
			KeypadButton(
				label = "/",
				modifier = baseButtonModifier,
				onClick = onAction,
				onClickSound = playClick,
				colors = colors,
				isOp = true
			)
		}
		
		// Row 3: အခွ, 7, 8, 9, ရှင်းပါ
		Row(
			modifier = Modifier.fillMaxWidth(),
			horizontalArrangement = Arrangement.spacedBy(4.dp),
			verticalAlignment = Alignment.Top
		) {
			KeypadButton(
				label = "အခွ",
				modifier = baseButtonModifier,
				onClick = { _ -> onKeywordSelected("အခွ") },
				onClickSound = playClick,
				colors = colors
			)
			KeypadButton("7", baseButtonModifier, onDigit, onClickSound = playClick, colors = colors)
			KeypadButton("8", baseButtonModifier, onDigit, onClickSound = playClick, colors = colors)
			KeypadButton("9", baseButtonModifier, onDigit, onClickSound = playClick, colors = colors)
			// A tap sends "DELETE" and a long press sends "DELETE_ALL", the same pair used by the
			// key at the start of the last row.
			KeypadButton(
				label = "ရှင်းပါ",
				modifier = baseButtonModifier,
				onClick = { _ -> onAction("DELETE") },
				onLongPress = { onAction("DELETE_ALL") },
				onClickSound = playClick,
				colors = colors,
				isOp = true
			)
		}
		
		// Row 4: ဖျက်, 0, 00, 000, OK
		Row(
			modifier = Modifier.fillMaxWidth(),
			horizontalArrangement = Arrangement.spacedBy(4.dp),
			verticalAlignment = Alignment.Top
		) {
			// This sends the same actions as the key above but is drawn with colors.clearButton
			// and without isOp.
			KeypadButton(
				label = "ဖျက်",
				modifier = baseButtonModifier,
				onClick = { _ -> onAction("DELETE") },
				onLongPress = { onAction("DELETE_ALL") },
				backgroundColor = colors.clearButton,
				onClickSound = playClick,
				colors = colors
			)
			// The 0, 00 and 000 keys go through onDigit like the single digits, so the caller
			// receives their strings and handles multi-digit appends.
			KeypadButton("0", baseButtonModifier, onDigit, onClickSound = playClick, colors = colors)
			KeypadButton("00", baseButtonModifier, onDigit, onClickSound = playClick, colors = colors)
			KeypadButton("000", baseButtonModifier, onDigit, onClickSound = playClick, colors = colors)
			// "OK" is the only key that sends this action, and it uses the okButton color.
			KeypadButton(
				label = "OK",
				modifier = baseButtonModifier,
				onClick = { _ -> onAction("OK") },
				backgroundColor = colors.okButton,
				onClickSound = playClick,
				colors = colors
			)
		}

	}
}

/**
 * This preview renders the keypad at a fixed 420 by 760 dp with the ZestyOrangeTheme colors.
 */
@Composable
@Preview(widthDp = 420, heightDp = 760)
private fun KeypadPreview() {
	// log stores a description of the last callback fired, but it is never shown on screen.
	var log by remember { mutableStateOf("") }
	// The inputs are fixed at empty texts, no keyword, no reverse and Number active, so the
	// display stays the same whatever is pressed.
	Keypad(
		onDigit = { log = "digit: $it" },
		onAction = { log = "action: $it" },
		showKeywords = false,
		onToggleKeywords = { log = "toggle keywords" },
		onKeywordSelected = { log = "keyword: $it" },
		onCollapseKeywords = { log = "collapse keywords" },
		numberText = "",
		amountText = "",
		selectedKeyword = null,
		activeField = ActiveField.Number,
		onSelectField = { log = "select field: $it" },
		isReverse = false,
		colors = ZestyOrangeTheme
	)
}
