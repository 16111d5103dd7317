/*
 * Builds the full keypad entry screen: every piece of input state is created here with remember
 * and handed, by reference, to helper factories that return the callbacks the Keypad and list use.
 * Because those helpers receive the same MutableState and state-list objects, a change made by any
 * of them recomposes the title bar, the entry list, the total and the keypad preview together.
 * Entries collect in displayEntries for display and in batches for saving. The submit button opens
 * a confirm dialog whose confirm button hands batches to onSaveVoucher.
 */
package com.synerel.two_d_online.keypad

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.synerel.two_d_online.ledger.AppState

/**
 * The nullable callbacks default to null and are passed on unchanged to the top bar, the list and
 * the action handler. onCheckBreakLimit is given only to KeypadActionHandler, together with a
 * reply callback of (Boolean, Int, String, Boolean). onSaveVoucher defaults to a no-op, so a
 * caller that omits it gets a dialog that saves nothing.
 */
@Composable
fun KeypadScreen(
    userName: String,
    sessionName: String = "",   // shown beside the commission name in the title
    appState: AppState,
    onBack: () -> Unit,
    onCheckBreakLimit: ((String, Int, (Boolean, Int, String, Boolean) -> Unit) -> Unit)? = null,
    onRemoveSingleEntry: ((String, Int) -> Unit)? = null,
    onClearAllEntries: (() -> Unit)? = null,
    onSaveVoucher: (entries: List<Batch>, receiptNo: String, voucherNo: String) -> Unit = { _, _, _ -> }
) {
    // The context is read once per composition and passed to KeypadActionHandler and
    // SubmitButtonContent, which run outside composition and cannot read LocalContext themselves.
    val context = LocalContext.current

    // Title-bar session suffix
    val sessionLabel = if (sessionName.isNotEmpty()) "($sessionName)" else ""
    // numberInput holds the typed number as text, not as an Int, so leading zeros and partial
    // input survive until a handler reads it.
    val numberInput = remember { mutableStateOf("") }
    val amountDigits = remember { mutableStateOf("") }
    // amountDigits and reverseAmountDigits are joined into amountPreview below. With "500" and
    // "200", amountUseSlash true gives "500/200" and false gives "500R200". An empty reverse
    // amount gives "500/" only while editingReverse and amountUseSlash are both true; otherwise it
    // gives "500".
    val reverseAmountDigits = remember { mutableStateOf("") }

    // displayEntries — entries shown in the list
    val displayEntries = remember { mutableStateListOf<UiEntry>() }

    // The running total is shared by the top bar actions, the list (which can remove entries) and
    // the action handler, so whichever adds or removes an entry is responsible for updating it.
    val totalAmount = remember { mutableStateOf(0) }
    val showKeywords = remember { mutableStateOf(false) }
    val selectedKeyword = remember { mutableStateOf<String?>(null) }
    // The field starts at Number, and both the keypad (through onFieldSelect) and the handlers may
    // switch it.
    val activeField = remember { mutableStateOf(ActiveField.Number) }
    val isReverse = remember { mutableStateOf(false) }

    // Editing reverse state
    val editingReverse = remember { mutableStateOf(false) }
    // true = the reverse amount is shown after '/', false = after 'R'
    val amountUseSlash = remember { mutableStateOf(false) }

    // newAmountExpected starts true and is shared by the digit, action and keyword-pick handlers,
    // so all three see each other's changes.
    val newAmountExpected = remember { mutableStateOf(true) }
    // originalInputText is passed only to KeypadActionHandler.
    val originalInputText = remember { mutableStateOf("") }

    // batches is the list the submit dialog saves. displayEntries is only what the list shows, so
    // the two must be kept in step by the handlers that change them.
    val batches = remember { mutableStateListOf<Batch>() }

    // Color Palette
    val primaryPurple = Color(0xFF4D2C91)
    // lightPurple colours keypad buttons and the add icon, primaryPurple the app bar, submit
    // button and keypad action buttons, orangeAccent the OK key and redAccent the clear key.
    val lightPurple = Color(0xFF6F42C1)
    val darkPurple = Color(0xFF311B92)
    val orangeAccent = Color(0xFFFB8C00)
    val redAccent = Color(0xFFE53935)

    // The top bar actions get the same entry list, total and batches as the body, so clearing from
    // the bar empties the list and total shown below.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {    topBarTitle(sessionLabel, userName)
                },
                actions = {

                    topBarActions(
                        displayEntries = displayEntries,
                        totalAmount = totalAmount,
                        batches = batches,
                        onAllEntriesCleared = onClearAllEntries,
                        onClose = onBack
                    )

                },

                colors = TopAppBarDefaults.topAppBarColors(containerColor = primaryPurple)
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .background(darkPurple),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            ///////////////////////////////////////////////////////////Just preview for displayed entries
            val listState = rememberLazyListState()


            // Remembered inside the Column so the open/closed flag survives recompositions. The
            // submit button sets it, and dismissing or cancelling clears it.
            val showSubmitDialog = remember { mutableStateOf(false) }
            // Auto-scroll when new entry added to displayEntries (must be inside composition)
            LaunchedEffect(displayEntries.size) {
                // Keyed on the list size, so this re-runs when an entry is added or removed but
                // not when an existing entry changes in place.
                scrollToLastEntry(displayEntries = displayEntries, listState = listState)
            }

            // weight(1f) makes the entry area take all height left over after the bottom row and
            // the keypad.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(8.dp)
                    .background(Color.White, RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.TopStart
            ) {

                // While the list is empty, a gray placeholder is drawn instead of the LazyColumn,
                // so listState has no list attached until the first entry arrives.
                if (displayEntries.isEmpty()) {
                    Text(
                        text = "\u1005\u102c\u101b\u1004\u103a\u1038\u1011\u100a\u1037\u103a\u101b\u1014\u103a...",
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(8.dp),
                        color = Color.Gray
                    )
                } else {

                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 12.dp, vertical = 4.dp),
                        state = listState
                    ) {
                        // DisplayEntriesLazyColumn returns a function over the list scope, which
                        // is applied to this to emit the item rows.
                        DisplayEntriesLazyColumn(
                            displayEntries = displayEntries,
                            totalAmount = totalAmount,
                            batches = batches,
                            onEntryRemoved = onRemoveSingleEntry
                        )(this)

                    }
                }
            }

            // BOTTOM ACTIONS
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {

                Row(modifier = Modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    IconButton(
                        onClick = {},

                        ) {
                        AddIconContent(lightPurple = lightPurple)()
                    }
                }


                // Total display
                Text("စုစုပေါင်း = ${totalAmount.value}", color = Color.White)

                // Submit button
                Button(
                    onClick = OpenSubmitDialog(showSubmitDialog),
                    colors = ButtonDefaults.buttonColors(containerColor = primaryPurple)
                ) { keypadScreenSubmitLabel() }
            }

            // CONFIRM DIALOG
            if (showSubmitDialog.value) {
                // The dialog is composed only while showSubmitDialog is true. The confirm content
                // receives batches and onSaveVoucher, and both dismissal paths close it through
                // the same flag.
                AlertDialog(
                    onDismissRequest = DismissSubmitDialog(showSubmitDialog),
                    confirmButton = {
                        SubmitButtonContent(
                            ctx = context,
                            onCommitSubmission = onSaveVoucher,
                            batches = batches,
                            showSubmitDialog = showSubmitDialog
                        )()

                    },
                    dismissButton = { CancelButtonContent(showSubmitDialog)() },
                    title = { keypadScreenDialogTitle() },
                    text = { keypadScreenDialogText() }
                )
            }

            // KEYPAD
            val onNumberChange = DigitInputHandler(
                activeField = activeField,
                selectedKeyword = selectedKeyword,
                numberInput = numberInput,
                newAmountExpected = newAmountExpected,
                amountDigits = amountDigits,
                editingReverse = editingReverse,
                reverseAmountDigits = reverseAmountDigits
            )

            // Receives almost every state holder plus onCheckBreakLimit. The resulting onKeyPress
            // is the keypad's route for all non-digit keys.
            val onKeyPress = KeypadActionHandler(
                ctx = context,
                activeField = activeField,
                numberInput = numberInput,
                editingReverse = editingReverse,
                reverseAmountDigits = reverseAmountDigits,
                amountDigits = amountDigits,
                isReverse = isReverse,
                selectedKeyword = selectedKeyword,
                amountUseSlash = amountUseSlash,
                originalInputText = originalInputText,
                onCheckBreakLimit = onCheckBreakLimit,
                batches = batches,
                displayEntries = displayEntries,
                newAmountExpected = newAmountExpected,
                totalAmount = totalAmount
            )

            // Flips the keyword panel each time, so a second tap hides it.
            val onKeywordToggle: () -> Unit = {
                showKeywords.value = !showKeywords.value
            }

            // Picking a keyword can rewrite the number, both amounts, the reverse flags and the
            // active field, which is why all of those holders are passed in.
            val onKeywordPick = keypadScreenKeywordPick(
                selectedKeyword = selectedKeyword,
                isReverse = isReverse,
                numberInput = numberInput,
                activeField = activeField,
                amountDigits = amountDigits,
                reverseAmountDigits = reverseAmountDigits,
                editingReverse = editingReverse,
                amountUseSlash = amountUseSlash,
                newAmountExpected = newAmountExpected
            )

            // Always closes the panel, whatever its current state.
            val onKeywordsDismiss: () -> Unit = {
                showKeywords.value = false
            }

            // Amount digits, followed by the reverse amount after '/' or 'R'
            val amountPreview =
                amountDigits.value +
                        if (
                            reverseAmountDigits.value.isNotEmpty() ||
                            (editingReverse.value && amountUseSlash.value)
                        )
                            (if (amountUseSlash.value) "/" else "R") +
                                    reverseAmountDigits.value
                        else ""


            // Reading the values here subscribes this composable to them, so the keypad is redrawn
            // when the keyword or active field changes.
            val selected = selectedKeyword.value
            val field = activeField.value

            // Lets a tap on a field in the keypad move input focus by writing activeField
            // directly.
            val onFieldSelect: (ActiveField) -> Unit = {
                activeField.value = it
            }


            // The arguments are positional, so their order must match Keypad's parameters.
            // KeypadColors maps the palette above onto the keypad's button roles.
            Keypad(
                onNumberChange,
                onKeyPress,
                showKeywords.value,
                onKeywordToggle,
                onKeywordPick,
                onKeywordsDismiss,
                numberInput.value,
                amountPreview,
                selected,
                field,
                onFieldSelect,
                isReverse.value,


                KeypadColors(
                    background = darkPurple,
                    button = lightPurple,
                    actionButton = primaryPurple,
                    clearButton = redAccent,
                    okButton = orangeAccent,
                    text = Color.White
                )
            )

        }
    }
}

/**
 * The preview passes an empty user name, a default AppState and a no-op back action. The optional
 * callbacks stay null, and with no session name the title gets no suffix.
 */
@Preview(showBackground = true, showSystemUi = true)
@Composable
fun KeypadScreenPreview() {
    MaterialTheme { KeypadScreen(userName = "", appState = AppState(), onBack = {}) }
}
