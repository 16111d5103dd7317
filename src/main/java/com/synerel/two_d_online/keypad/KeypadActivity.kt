/*
 * Runs a Compose keypad screen where numbers and amounts are entered, checks each entry against
 * per-number limits on the device, and posts the entries to the backend either as a new voucher or
 * as items added to an existing voucher. onCreate reads IDs from the intent and preferences. It
 * then starts four background GET lookups whose JSON replies are posted back to the main thread,
 * where they fill closedNumbers, frontNumbers, breakAmounts and currentAmounts.
 * checkBreakLimitForNumber judges each entry against those collections plus localPendingAmounts,
 * which tracks amounts accepted on this screen but not yet saved. Saving sends a form-encoded
 * POST, and a success reply clears the pending map, plays a tone and finishes the activity. Each
 * network call runs on its own single-thread executor and hands its result to the main thread only
 * through a Handler post.
 */
package com.synerel.two_d_online.keypad

import android.app.AlertDialog
import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import com.synerel.two_d_online.BACKEND_URL
import com.synerel.two_d_online.ledger.AppState
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class KeypadActivity : ComponentActivity() {
    /**
     * Stays 0 until onCreate reads the intent extra, and is sent as session_id in the lookups.
     */
    var sessionId: Int = 0
    var sessionName: String = ""
    private var adminId: Int = 0
    private val BASE_URL = BACKEND_URL
    /**
     * Holds three-character zero-padded numbers and is rebuilt from scratch each time
     * parseClosedNumbers runs.
     */
    private val closedNumbers = mutableListOf<String>()
    private val frontNumbers = mutableListOf<String>()  // ထိပ်စီးများ (banned leading digits)
    /**
     * Keys are zero-padded to three characters; a number with no entry falls back to
     * defaultBreakAmount.
     */
    private val breakAmounts = mutableMapOf<String, Int>()  // Individual break limits
    /**
     * Amounts the server already holds per padded number; checkBreakLimitForNumber adds the local
     * pending amount on top of these.
     */
    private val currentAmounts = mutableMapOf<String, Int>()  // Current amounts (server)
    /**
     * Keyed by padded number. checkBreakLimitForNumber raises it by each granted amount and
     * onRemoveSingleEntry lowers it. It is emptied on back, on clear-all and after a successful
     * save.
     */
    val localPendingAmounts = mutableMapOf<String, Int>()  // LOCAL tracking
    /**
     * Used as the limit for numbers missing from breakAmounts; a default_amount in the
     * break-amount reply replaces it.
     */
    private var defaultBreakAmount = 50000

    // ToneGenerator for Sound Effect
    private var toneGenerator: ToneGenerator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Missing extras read as 0 or an empty string, and zero user IDs later block the
        // new-voucher path.
        val subUserId = intent.getIntExtra("sub_user_id", 0)
        val subUserName = intent.getStringExtra("sub_user_name") ?: ""
        val parentUserId = intent.getIntExtra("parent_user_id", 0)
        val voucherId = intent.getIntExtra("voucher_id", 0)
        val isAddToVoucher = intent.getBooleanExtra("is_add_to_voucher", false)
        sessionId = intent.getIntExtra("session_id", 0)
        sessionName = intent.getStringExtra("session_name") ?: ""
        // Read as 0 when the preference is absent; sent as admin_id in all four lookups and in
        // saveVoucher.
        adminId = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).getInt("ADMIN_ID", 0)

        // The four lookups run concurrently and may finish in any order; until a reply is parsed,
        // its collection stays empty and the default limit applies.
        fetchClosedNumbers(sessionId)
        fetchFrontNumbers(sessionId)
        fetchBreakLimits()
        fetchCurrentAmounts()

        setContent {
            MaterialTheme {
                Surface {
                    // The callbacks pad numbers to three characters before touching
                    // localPendingAmounts. Removing an entry subtracts its amount but floors at
                    // zero, so removing 1000 from "5" when "005" has 600 pending leaves 0.
                    KeypadScreen(
                        userName = subUserName,
                        sessionName = sessionName,
                        appState = AppState(),
                        onBack = {
                            // Clear pending on back
                            clearLocalPendingAmounts()
                            finish()
                        },
                        // Per-number break limit check
                        onCheckBreakLimit = { number, requestedAmount, callback ->
                            checkBreakLimitForNumber(number, requestedAmount, callback)
                        },
                        onRemoveSingleEntry = { number, amount ->
                            val paddedNumber = number.padStart(3, '0')
                            // DECREASE local pending
                            val currentPending = localPendingAmounts[paddedNumber] ?: 0
                            localPendingAmounts[paddedNumber] = (currentPending - amount).coerceAtLeast(0)
                        },
                        onClearAllEntries = {
                            clearLocalPendingAmounts()
                        },
                        onSaveVoucher = { batches, _, _ ->
                            val sharedPrefs = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
                            val accountIsActive = sharedPrefs.getBoolean("USER_ACCOUNT_IS_ACTIVE", true)
                            val sessionIsActive = sharedPrefs.getBoolean("SELECTED_SESSION_IS_ACTIVE", true)

                            if (!accountIsActive) {
                                // Both preference flags default to true, so only an explicit false
                                // blocks saving, and the account flag is checked before the
                                // session flag.
                                Toast.makeText(this, "သင့်အကောင့်ကို ယာယီပိတ်ထားပါသည်", Toast.LENGTH_SHORT).show()
                            } else if (!sessionIsActive) {
                                Toast.makeText(this, "ရောင်းချိန်ကို ပိတ်ထားပါသည်", Toast.LENGTH_SHORT).show()
                            } else {
                                // An empty entry list returns from the callback before any network
                                // call.
                                if (batches.isEmpty()) {
                                    Toast.makeText(this, "စာရင်းထည့်ပါ", Toast.LENGTH_SHORT).show()
                                    return@KeypadScreen
                                }

                                // Every batch holds number-amount pairs, which are flattened into
                                // one list; batches [(12,500),(34,300)] and [(56,200)] give three
                                // items totalling 1000.
                                val allItems = batches.flatMap { it.numbers }
                                val totalAll = batches.sumOf { it.numbers.sumOf { pair -> pair.second } }

                                // Adding to an existing voucher needs only a positive voucherId,
                                // while a new voucher needs both user IDs checked below.
                                if (isAddToVoucher && voucherId > 0) {
                                    addItemsToVoucher(voucherId, allItems, totalAll)
                                } else {
                                    if (subUserId <= 0 || parentUserId <= 0) {
                                        Toast.makeText(this, "User ID not found", Toast.LENGTH_SHORT).show()
                                        return@KeypadScreen
                                    }
                                    saveVoucher(subUserId, parentUserId, allItems, totalAll, sessionId, sessionName)
                                }
                            }
                        }
                    )
                }
            }
        }

        // Creating the generator can throw; leaving it null silences the acknowledgment tone,
        // because every use goes through a safe call.
        try {
            toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME)
        } catch (e: Exception) {
            toneGenerator = null
        }
    }

    /**
     * Check break limit for ONE number
     */
    fun checkBreakLimitForNumber(
        number: String,
        requestedAmount: Int,
        callback: (isAllowed: Boolean, grantedAmount: Int, message: String, isPartial: Boolean) -> Unit
    ) {
        // Decides whether a number may take an amount and reports the result through the callback
        // exactly once. Checks run in this order: closed number, banned first digit, then the
        // break limit. Each accepted amount, whether whole or partial, is reserved in
        // localPendingAmounts before the callback runs.
        val paddedNumber = number.padStart(3, '0')
        // Both the padded and the raw form are checked; the stored list holds padded forms, so "7"
        // matches a stored "007".
        if (closedNumbers.contains(paddedNumber) || closedNumbers.contains(number)) {
            callback(false, 0, "$number သည် ပိတ်ထားသော ဂဏန်းဖြစ်ပါသည်", false)
            return
        }

        // The banned-digit check reads the first character of the raw input, so "42" checks "4"
        // while "042" checks "0". Single-character input skips this check.
        if (number.length >= 2) {
            val firstDigit = number.substring(0, 1)
            if (frontNumbers.contains(firstDigit)) {
                callback(false, 0, "$number သည် ထိပ်ပိတ်ထားသော ဂဏန်းဖြစ်ပါသည်", false)
                return
            }
        }

        // The limit is the per-number entry or the default, and the used amount is the server
        // total plus amounts pending on this screen.
        val breakLimit = breakAmounts[paddedNumber] ?: defaultBreakAmount
        val serverAmount = currentAmounts[paddedNumber] ?: 0
        val localPending = localPendingAmounts[paddedNumber] ?: 0

        val totalCurrent = serverAmount + localPending
        // Example: limit 50000, server 30000, pending 15000 gives used 45000 and remaining 5000;
        // overspent numbers clamp to 0 rather than going negative.
        val remaining = (breakLimit - totalCurrent).coerceAtLeast(0)

        if (remaining <= 0) {
            callback(false, 0,
                "$number သည် ဘရိတ် Limit ပြည့်နေပါသည် (limit: $breakLimit, used: $totalCurrent)", false)
            return
        }

        // A request above the remainder is granted only the remainder. In the example above,
        // requesting 10000 grants 5000 and raises pending to 20000, so the next request for that
        // number is refused.
        if (requestedAmount > remaining) {
            val partialMessage = "$number : $remaining Ks ပဲရပါမယ် (limit: $breakLimit, used: $totalCurrent)"
            localPendingAmounts[paddedNumber] = localPending + remaining
            callback(true, remaining, partialMessage, true)
            return
        }

        // A request that fits is reserved in full, and the callback gets an empty message.
        localPendingAmounts[paddedNumber] = localPending + requestedAmount
        callback(true, requestedAmount, "", false)
    }

    /**
     * Releases every reservation at once; called on back, on clear-all and after the server
     * accepts a save.
     */
    fun clearLocalPendingAmounts() {
        localPendingAmounts.clear()
    }

    /**
     * Fetches per-number break limits and the default limit for this admin and session.
     */
    private fun fetchBreakLimits() {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val urlStr = "${BASE_URL}get_break_amounts.php?admin_id=$adminId&session_id=$sessionId"
                val url = URL(urlStr)
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 10000

                // A non-200 reply is dropped without notice, leaving the current limits in place.
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8))
                    val response = reader.use { it.readText() }
                    // Parsing is posted to the main looper, so the maps are only changed on the
                    // main thread.
                    handler.post { parseBreakAmounts(response) }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // shutdown lets the queued task finish and then ends the executor's thread.
        executor.shutdown()
    }

    private fun parseBreakAmounts(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            // Entries are added or overwritten but never cleared, so keys missing from a reply
            // keep any earlier value.
            if (json.has("status") && json.getString("status") == "success") {
                if (json.has("default_amount")) {
                    defaultBreakAmount = json.getInt("default_amount")
                }
                if (json.has("data")) {
                    val dataObj = json.getJSONObject("data")
                    for (key in dataObj.keys()) {
                        // Keys are padded to match the padded lookups in checkBreakLimitForNumber,
                        // so "5" is stored as "005".
                        breakAmounts[key.padStart(3, '0')] = dataObj.getInt(key)
                    }
                }
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Fetches the amounts the server has already recorded per number for this admin and session.
     */
    private fun fetchCurrentAmounts() {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val urlStr = "${BASE_URL}get_admin_aggregated_numbers.php?admin_id=$adminId&session_id=$sessionId"
                val url = URL(urlStr)
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 10000

                // A non-200 reply or an exception leaves currentAmounts unchanged, so used amounts
                // count only local pending.
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8))
                    val response = reader.use { it.readText() }
                    handler.post { parseCurrentAmounts(response) }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        executor.shutdown()
    }

    private fun parseCurrentAmounts(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            // This reply signals success with a boolean "success" field, unlike the "status"
            // string read by the other parsers.
            if (json.has("success") && json.getBoolean("success") && json.has("data")) {
                val dataObj = json.getJSONObject("data")
                for (key in dataObj.keys()) {
                    currentAmounts[key.padStart(3, '0')] = dataObj.getInt(key)
                }
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Fetches the numbers closed for the session; the reply is handled by parseClosedNumbers.
     */
    private fun fetchClosedNumbers(sessionId: Int) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        executor.execute {
            try {
                val url = URL("${BASE_URL}get_closed_numbers.php?session_id=$sessionId&admin_id=$adminId")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 5000
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { it.readText() }
                    handler.post { parseClosedNumbers(response) }
                }
            } catch (e: Exception) { e.printStackTrace() }
        }
        executor.shutdown()
    }

    private fun parseClosedNumbers(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            // The list is cleared before the status check, so a well-formed non-success reply
            // leaves no closed numbers. Malformed JSON throws in the constructor first, so the old
            // list is kept.
            closedNumbers.clear()
            if (json.has("status") && json.getString("status") == "success" && json.has("data")) {
                val dataArray = json.getJSONArray("data")
                for (i in 0 until dataArray.length()) {
                    // Each array element is an object whose "number" field is padded like the
                    // lookup key.
                    closedNumbers.add(dataArray.getJSONObject(i).getString("number").padStart(3, '0'))
                }
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Fetches the banned leading digits for the session; failures are only logged.
     */
    private fun fetchFrontNumbers(sessionId: Int) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        executor.execute {
            try {
                val url = URL("${BASE_URL}get_front_numbers.php?session_id=$sessionId&admin_id=$adminId")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 5000
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { it.readText() }
                    handler.post { parseFrontNumbers(response) }
                }
            } catch (e: Exception) { e.printStackTrace() }
        }
        executor.shutdown()
    }

    private fun parseFrontNumbers(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            frontNumbers.clear()
            if (json.has("status") && json.getString("status") == "success" && json.has("data")) {
                val dataArray = json.getJSONArray("data")
                for (i in 0 until dataArray.length()) {
                    // Stored unpadded because these are compared with the single first character
                    // of the entered number.
                    frontNumbers.add(dataArray.getJSONObject(i).getString("number"))
                }
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Sends the entries as extra items on an existing voucher. The reply goes to
     * handleAddItemsResponse, and other outcomes become error toasts.
     */
    fun addItemsToVoucher(voucherId: Int, items: List<Pair<String, Int>>, total: Int) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        
        executor.execute {
            try {
                val url = URL("${BASE_URL}add_voucher_items.php")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.connectTimeout = 5000
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                
                val itemsData = JSONArray().apply {
                    items.forEach { (number, amount) ->
                        put(JSONObject().apply {
                            put("number", number)
                            put("amount", amount)
                        })
                    }
                }
                
                // The JSON array is URL-encoded because its quotes, braces and commas would
                // otherwise break the form body.
                val postData = "voucher_id=$voucherId&items=${URLEncoder.encode(itemsData.toString(), "UTF-8")}"
                val writer = OutputStreamWriter(connection.outputStream)
                writer.write(postData)
                writer.flush()
                writer.close()
                
                // The body must be fully written and closed before responseCode is read, because
                // reading it sends the request.
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { it.readText() }
                    handler.post { handleAddItemsResponse(response, items.size) }
                } else {
                    // The status code is read again inside the posted lambda; the connection has
                    // already cached it at that point.
                    handler.post { Toast.makeText(this@KeypadActivity, "Server Error: ${connection.responseCode}", Toast.LENGTH_SHORT).show() }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { Toast.makeText(this@KeypadActivity, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }
        executor.shutdown()
    }

    /**
     * Interprets the add-items reply. Only a "success" status clears pending amounts and closes
     * the screen; any other status leaves the entries in place so the user can retry.
     */
    private fun handleAddItemsResponse(jsonString: String, itemCount: Int) {
        try {
            val json = JSONObject(jsonString)
            if (json.has("status") && json.getString("status") == "success") {
                Toast.makeText(this, "စာရင်း $itemCount ခု ထပ်တိုးပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                clearLocalPendingAmounts()
                // The tone is best-effort, and a failure to play it must not stop the activity
                // from finishing.
                try { toneGenerator?.startTone(ToneGenerator.TONE_PROP_ACK, 200) } catch (e: Exception) {}
                finish()
            } else {
                Toast.makeText(this, if (json.has("message")) json.getString("message") else "Error adding items", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Invalid Response", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Creates a new voucher from the flattened items with the locally computed total, the session
     * and the admin ID. The reply is handled by handleSaveResponse.
     */
    fun saveVoucher(subUserId: Int, parentUserId: Int, items: List<Pair<String, Int>>, total: Int, sessionId: Int, sessionName: String) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        executor.execute {
            try {
                val url = URL("${BASE_URL}add_voucher.php")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.connectTimeout = 5000
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                val itemsData = JSONArray().apply {
                    items.forEach { (number, amount) ->
                        put(JSONObject().apply {
                            put("number", number)
                            put("amount", amount)
                        })
                    }
                }

                // The session name is free text and the items are JSON, so both are encoded; the
                // numeric fields need no encoding.
                val encodedSessionName = URLEncoder.encode(sessionName, "UTF-8")
                val encodedItems = URLEncoder.encode(itemsData.toString(), "UTF-8")

                val postData = "sub_user_id=$subUserId&parent_user_id=$parentUserId&total_amount=$total" +
                        "&session_id=$sessionId&session_name=$encodedSessionName&admin_id=$adminId" +
                        "&items=$encodedItems"
                val writer = OutputStreamWriter(connection.outputStream)
                writer.write(postData)
                writer.flush()
                writer.close()

                // Only a 200 reply is parsed; any other code becomes a toast with that code.
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { it.readText() }
                    handler.post { handleSaveResponse(response, total) }
                } else {
                    handler.post { Toast.makeText(this@KeypadActivity, "Server Error: ${connection.responseCode}", Toast.LENGTH_SHORT).show() }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { Toast.makeText(this@KeypadActivity, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }
        executor.shutdown()
    }

    /**
     * Maps the save reply to UI: success finishes the screen, "rejected" shows a blocking dialog
     * and any other status shows a toast.
     */
    private fun handleSaveResponse(jsonString: String, total: Int) {
        try {
            val json = JSONObject(jsonString)
            // optString returns an empty string for a missing status, which falls through to the
            // generic error branch instead of throwing.
            val status = json.optString("status", "")

            when (status) {
                "success" -> {
                    val voucherNo = json.optInt("voucher_no", 0)
                    // If the server omits total_amount, the locally summed total is shown instead.
                    val serverTotal = json.optInt("total_amount", total)
                    Toast.makeText(this, "စာရင်းတင်ပြီးပါပြီ - Voucher #$voucherNo (စုစုပေါင်း: $serverTotal)", Toast.LENGTH_SHORT).show()
                    clearLocalPendingAmounts()
                    try { toneGenerator?.startTone(ToneGenerator.TONE_PROP_ACK, 200) } catch (e: Exception) {}
                    finish()
                }
                "rejected" -> {
                    // A rejection leaves pending amounts and entries untouched, so the user can
                    // edit and resubmit after dismissing the dialog.
                    val errorMessage = json.optString("message", "စာရင်းအားလုံး ပိတ်ထားသည် သို့မဟုတ် ဘရိတ်ပြည့်နေသည်")
                    AlertDialog.Builder(this)
                        .setTitle("မတင်နိုင်ပါ")
                        .setMessage(errorMessage)
                        .setPositiveButton("OK", null)
                        .show()
                }
                else -> {
                    Toast.makeText(this, json.optString("message", "Error saving voucher"), Toast.LENGTH_SHORT).show()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Invalid Response", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Releases the tone generator's native resources; nulling it keeps later safe calls from using
     * the released instance.
     */
    override fun onDestroy() {
        super.onDestroy()
        toneGenerator?.release()
        toneGenerator = null
    }
}
