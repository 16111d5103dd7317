package com.synerel.two_d_online.keypad

import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.synerel.two_d_online.store.CloseNumberStore

/** Check break limits and show dialogs, then add to list if approved */
internal fun processEntriesWithBreakLimitCheck(
    ctx: Context,
    allEntries: List<CloseNumberStore.Entry>,
    originalInputText: String,
    onCheckBreakLimit: ((String, Int, (Boolean, Int, String, Boolean) -> Unit) -> Unit)?,
    batches: SnapshotStateList<Batch>,
    displayEntries: SnapshotStateList<UiEntry>,
    onTotalAmountUpdate: (Int) -> Unit,
    getTotalAmount: () -> Int
) {
    // Without a checker every entry is added at its requested amount.
    if (onCheckBreakLimit == null) {
        // No break limit check - add directly
        addEntriesToList(allEntries.map { it.number to it.amount }, originalInputText, batches, displayEntries, onTotalAmountUpdate, getTotalAmount)
        return
    }

    // Track entries to process
    val pendingEntries = allEntries.toMutableList()
    // On accept, the trimmed entries are appended here too, after the fully approved ones. That is
    // why the decline path filters them back out.
    val approvedEntries = mutableListOf<Pair<String, Int>>()
    // Holds the requested and the allowed amount, for example 1000 requested with 600 allowed.
    val limitExceededEntries = mutableListOf<Triple<String, Int, Int>>() // (number, requested, allowed)
    val limitFullEntries = mutableListOf<Pair<String, Int>>() // Entries where break limit is 0 (full)

    // Checks one entry at a time; the next one is checked from inside the callback
    fun processNext() {
        // Runs only after every callback has answered. Dialogs and additions happen only here, so
        // nothing is added while checks are still outstanding.
        if (pendingEntries.isEmpty()) {
            // All entries processed, show dialogs if needed

            // Show dialog for full break limit entries (Case 1)
            if (limitFullEntries.isNotEmpty()) {
                // Lists each full number with its requested amount, one per line. These entries
                // are never added.
                val message = limitFullEntries.joinToString("\n") { "${it.first} ${it.second} သည် ဘရိတ် Limit ပြည့်နေပါသည်" }
                // This dialog only informs. It can appear together with the exceeded-limit dialog
                // below, since both lists are checked independently.
                AlertDialog.Builder(ctx)
                    .setTitle("ဘရိတ် Limit ပြည့်နေသည်")
                    .setMessage(message)
                    .setPositiveButton("OK") { d, _ -> d.dismiss() }
                    .setCancelable(false)
                    .show()
            }

            // Show dialog for exceeded break limit entries (Case 2)
            if (limitExceededEntries.isNotEmpty()) {
                // Only the allowed amount is shown for each number. The requested amount is kept
                // in the triple but not displayed.
                val message = limitExceededEntries.joinToString("\n") { (number, _, allowed) ->
                    "$number : $allowed Ks ပဲရပါမယ်"
                }
                // This dialog cannot be cancelled, so one of its buttons always runs and decides
                // what gets added; without exceeded entries, approved ones are added straight
                // away.
                AlertDialog.Builder(ctx)
                    .setTitle("ဘရိတ်ပမာဏ ကျော်လွန်")
                    .setMessage(message)
                    .setPositiveButton("ယူမယ်") { d, _ ->
                        d.dismiss()
                        // Add entries with allowed amounts
                        limitExceededEntries.forEach { (number, _, allowed) ->
                            approvedEntries.add(number to allowed)
                        }
                        if (approvedEntries.isNotEmpty()) {
                            // Trimmed entries are appended after the fully approved ones and saved
                            // together as one batch.
                            addEntriesToList(approvedEntries, originalInputText, batches, displayEntries, onTotalAmountUpdate, getTotalAmount)
                        }
                    }
                    .setNegativeButton("မယူပါ") { d, _ ->
                        d.dismiss()
                        // Cancel - don't add exceeded entries, only add fully approved ones
                        val fullyApproved = approvedEntries.filter { entry ->
                            !limitExceededEntries.any { it.first == entry.first }
                        }
                        // This can be empty when every entry was trimmed, and then nothing is
                        // added at all.
                        if (fullyApproved.isNotEmpty()) {
                            addEntriesToList(fullyApproved, originalInputText, batches, displayEntries, onTotalAmountUpdate, getTotalAmount)
                        }
                    }
                    .setCancelable(false)
                    .show()
            } else if (approvedEntries.isNotEmpty()) {
                // No exceeded entries, add approved ones directly
                addEntriesToList(approvedEntries, originalInputText, batches, displayEntries, onTotalAmountUpdate, getTotalAmount)
            }
            return
        }

        // Entries are taken from the front, so checks and the resulting batch keep the input
        // order, and each entry is checked exactly once.
        val entry = pendingEntries.removeAt(0)
        // The next entry is started only from inside this callback, so checks run one after
        // another whether the callback answers at once or later.
        onCheckBreakLimit.invoke(entry.number, entry.amount) { canAdd, adjustedAmount, message, showConfirmDialog ->
            when {
                // Case 1: Break limit is 0 or full - Cannot add
                !canAdd && adjustedAmount == 0 -> {
                    // Checked before Case 2, so a zero allowance counts as full even when
                    // showConfirmDialog is set.
                    limitFullEntries.add(entry.number to entry.amount)
                    processNext()
                }
                // Case 2: Limit exceeded - Ask user
                showConfirmDialog && adjustedAmount < entry.amount -> {
                    // Needs both the flag and an allowed amount below the request. If either is
                    // missing, the entry falls to Case 3 at its requested amount.
                    limitExceededEntries.add(Triple(entry.number, entry.amount, adjustedAmount))
                    processNext()
                }
                // Case 3: Can add normally
                else -> {
                    approvedEntries.add(entry.number to entry.amount)
                    processNext()
                }
            }
        }
    }

    // Starts the chain. With no entries, the first call goes straight to the final step, which
    // shows nothing and adds nothing.
    processNext()
}

/** Add entries to the batch and display lists */
private fun addEntriesToList(
    entries: List<Pair<String, Int>>,
    originalInputText: String,
    batches: SnapshotStateList<Batch>,
    displayEntries: SnapshotStateList<UiEntry>,
    setTotalAmount: (Int) -> Unit,
    getTotalAmount: () -> Int
) {
    // Returning early keeps an empty batch out of the list and leaves the total unchanged.
    if (entries.isEmpty()) return

    // Every entry from one call shares this batch, so each display row carries the same batchId.
    val newBatch = Batch(originalInputText, entries.toMutableList())
    batches.add(newBatch)

    // The total is read once, summed over the new amounts and written once, for example 2000 plus
    // 500 and 300 gives 2800.
    var newTotal = getTotalAmount()
    entries.forEach { (number, amount) ->
        val id = System.nanoTime() xor number.hashCode().toLong() xor amount.toLong()
        displayEntries.add(UiEntry(numLabel = number, amount = amount, id = id, batchId = newBatch.id))
        newTotal += amount
    }
    setTotalAmount(newTotal)
}
