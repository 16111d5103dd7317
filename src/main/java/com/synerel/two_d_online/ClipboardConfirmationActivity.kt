/*
 * Shows parsed items for review, grouped by their original text, and then saves them to a backend.
 * Rows can be opened in a detail screen, whose result replaces that group, or long-pressed to
 * delete them. groupedData holds the items and displayKeys holds the row order. The adapter reads
 * both directly, so every change to them is followed by a notify call and updateTotal. Saving
 * first runs the closed-number check in CloseNumberStore. If some numbers are closed, the user is
 * asked to drop them. The rest is POSTed as form data on a background thread, and the outcome is
 * handled back on the UI thread.
 */
package com.synerel.two_d_online

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.synerel.two_d_online.store.CloseNumberStore
import com.synerel.two_d_online.utils.ParseResult
import com.synerel.two_d_online.utils.ParsedItem
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.DecimalFormat
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ClipboardConfirmationActivity : AppCompatActivity() {

    // UI Components
    private lateinit var rvItems: RecyclerView
    private lateinit var tvTotalAmount: TextView
    private lateinit var tvTitle: TextView
    private lateinit var btnSave: Button
    private lateinit var btnCancel: Button
    private lateinit var btnBack: ImageView

    // Data
    private val groupedData = linkedMapOf<String, MutableList<ParsedItem>>()
    /**
     * Keys of groupedData in row order; row position N shows groupedData[displayKeys[N]], so a key
     * must be added to or removed from both together.
     */
    private val displayKeys = mutableListOf<String>()

    // Intent Extras
    private var subUserId: Int = 0
    private var subUserName: String = ""
    /**
     * A 0 here or in subUserId, which is also the value when the extra is absent, makes
     * saveVoucherToBackend stop with a toast before any check or request.
     */
    private var parentUserId: Int = 0
    /**
     * sessionId and sessionName are not used on this screen; they are only forwarded in the save
     * request.
     */
    private var sessionId: Int = 0
    private var sessionName: String = ""

    /**
     * Built in setupRecyclerView during onCreate; the launcher callback, the closed-number dialog
     * and the delete dialog all notify it afterwards.
     */
    private lateinit var adapter: SummaryAdapter

    // --- Launcher အသစ် (Detail Page မှ ပြန်လာချိန်တွင် Data Update လုပ်ရန်) ---
    private val detailLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            val data = result.data
            // A missing result intent or extra yields -1, which fails the range check below, so
            // the list stays unchanged.
            val groupIndex = data?.getIntExtra("group_index", -1) ?: -1

            // The safe cast turns a missing or wrongly typed extra into null, and the update is
            // then skipped.
            @Suppress("UNCHECKED_CAST")
            val updatedItems = data?.getSerializableExtra("result_items") as? ArrayList<ParsedItem>

            // Only an index that still points into displayKeys is applied, and only when a list
            // came back.
            if (groupIndex >= 0 && groupIndex < displayKeys.size && updatedItems != null) {
                // The index maps back to its original-text key, so the returned list replaces that
                // group in place; an empty list keeps the row, showing 0.
                val key = displayKeys[groupIndex]
                // ရလဒ်သစ်ဝင်မှ Group ထဲထည့်မည်
                groupedData[key] = updatedItems.toMutableList()

                // Only this row is rebound, which recomputes its group total in onBindViewHolder;
                // the grand total is refreshed separately.
                adapter.notifyItemChanged(groupIndex)
                updateTotal()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clipboard_confirmation)

        // Bind Views
        rvItems = findViewById(R.id.rvItems)
        tvTotalAmount = findViewById(R.id.tvTotalAmount)
        tvTitle = findViewById(R.id.tvTitle)
        btnSave = findViewById(R.id.btnSave)
        btnCancel = findViewById(R.id.btnCancel)
        btnBack = findViewById(R.id.btnBack)

        // Get Intent Data
        subUserId = intent.getIntExtra("sub_user_id", 0)
        subUserName = intent.getStringExtra("sub_user_name") ?: ""
        parentUserId = intent.getIntExtra("parent_user_id", 0)
        sessionId = intent.getIntExtra("session_id", 0)
        sessionName = intent.getStringExtra("session_name") ?: ""

        // A missing or mistyped parse_result gives null, leaving both collections empty: no rows,
        // a total of 0, and save stops at its emptiness check.
        val result = intent.getSerializableExtra("parse_result") as? ParseResult

        // Group items by original text
        result?.rawItems?.forEach { item ->
            val key = item.originalText
            // The first item with a given text creates its key, so rows keep first-appearance
            // order; e.g. texts A, B, A give row A with two items and row B with one.
            if (!groupedData.containsKey(key)) {
                groupedData[key] = mutableListOf()
                displayKeys.add(key)
            }
            groupedData[key]?.add(item)
        }

        tvTitle.text = "ထည့်သွင်းထားတဲ့ စာရင်းများကို မှန်/မမှန် စစ်ဆေး အတည်ပြုပါ"

        // The adapter is handed displayKeys and groupedData themselves, not copies, so grouping
        // must be complete here and later edits appear after notify calls.
        setupRecyclerView()
        updateTotal()

        btnBack.setOnClickListener { finish() }
        btnCancel.setOnClickListener { finish() }

        btnSave.setOnClickListener {
            saveVoucherToBackend()
        }
    }

    private fun setupRecyclerView() {
        adapter = SummaryAdapter(displayKeys, groupedData) { index, key ->
            openDetailPage(index, key)
        }
        rvItems.layoutManager = LinearLayoutManager(this)
        rvItems.adapter = adapter
    }

    private fun updateTotal() {
        // Sums every amount in every group as an Int; e.g. groups totalling 1500 and 2500 show
        // "4,000", since the #,### pattern groups thousands.
        var total = 0
        groupedData.values.forEach { list ->
            total += list.sumOf { it.amount }
        }
        tvTotalAmount.text = "စုစုပေါင်း: ${DecimalFormat("#,###").format(total)}"
    }

    private fun openDetailPage(index: Int, key: String) {
        // Does nothing if the key is no longer in groupedData.
        val items = groupedData[key] ?: return
        val intent = Intent(this, ClipboardDetailActivity::class.java)

        intent.putExtra("original_text", key)
        // Copied into an ArrayList so it can travel as a Serializable extra; the launcher callback
        // applies a result only if it brings back group_index and result_items.
        intent.putExtra("items", ArrayList(items))
        intent.putExtra("group_index", index)

        // Launcher ဖြင့် ဖွင့်ခြင်း
        detailLauncher.launch(intent)
    }

    // --- Closed-number check, then save on a background thread with a progress dialog ---
    private fun saveVoucherToBackend() {
        // 1. Validations
        if (subUserId == 0 || parentUserId == 0) {
            // Zero IDs block the save before the closed-number check is started.
            Toast.makeText(this, "Invalid user data", Toast.LENGTH_SHORT).show()
            Log.e("ClipboardSave", "Invalid IDs: sub=$subUserId, parent=$parentUserId")
            return
        }

        if (groupedData.isEmpty()) {
            Toast.makeText(this, "စာရင်းမရှိပါ", Toast.LENGTH_SHORT).show()
            return
        }

        // 2. Prepare Data
        val allItems = ArrayList<ParsedItem>()
        // Flattens the groups in row order into one list, which is used for the check and for the
        // payload.
        groupedData.values.forEach { allItems.addAll(it) }

        // Check for closed numbers
        val entriesToCheck = allItems.map {
            // The check gets only each item's number and amount.
            CloseNumberStore.Entry(it.number, it.amount)
        }
        
        // The callback receives the allowed entries and the violations; because it shows dialogs
        // and updates the adapter, it has to run on the main thread.
        CloseNumberStore.checkEntriesForClosedNumbers(this, entriesToCheck) { allowed, violations ->
            if (violations.isNotEmpty()) {
                // Repeated numbers appear once in the message; e.g. violations on 12, 12 and 45
                // read "12, 45".
                val violatedNums = violations.map { it.number }.distinct().joinToString(", ")
                // When every entry is closed, only a dismiss-only dialog shows and nothing is
                // sent.
                if (allowed.isEmpty()) {
                    AlertDialog.Builder(this)
                        .setTitle("ပိတ်ဂဏန်း")
                        .setMessage("$violatedNums သည် ပိတ်ဂဏန်းဖြစ်လို့ မရပါ")
                        .setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
                        .setCancelable(false)
                        .show()
                    return@checkEntriesForClosedNumbers
                }

                // With a mix, the positive button drops the closed numbers and saves the rest,
                // while the negative button just closes and leaves the data untouched.
                AlertDialog.Builder(this)
                    .setTitle("ပိတ်ဂဏန်း တွေ့ရှိပါသည်")
                    .setMessage("ပိတ်ဂဏန်း: $violatedNums\n\nဆက်လက်ထည့်သွင်းလိုပါသလား?")
                    .setPositiveButton("ယူပါမယ်") { dialog, _ ->
                        dialog.dismiss()
                        
                        // Remove violations
                        val violatedSet = violations.map { it.number }.toSet()
                        // Removal matches on number alone and edits the group lists in place.
                        groupedData.forEach { (_, items) ->
                            items.removeAll { violatedSet.contains(it.number) }
                        }
                        
                        // Update UI (notify adapter)
                        // For simplicity, we filter out empty keys and notify
                        val keysToRemove = groupedData.filter { it.value.isEmpty() }.keys.toList()
                        // Groups emptied by the removal lose their key in both collections, so
                        // positions shift; a full refresh rebinds all rows.
                        keysToRemove.forEach { key ->
                            val idx = displayKeys.indexOf(key)
                            if (idx >= 0) {
                                displayKeys.removeAt(idx)
                                groupedData.remove(key)
                            }
                        }
                        adapter.notifyDataSetChanged()
                        updateTotal()

                        // Proceed with filtered items
                        val filteredItems = allItems.filter { item ->
                            allowed.any { it.number == item.number && it.amount == item.amount }
                        }
                        
                        // filteredItems comes from allItems, which was collected before the
                        // removal, keeping items that match an allowed entry on both number and
                        // amount; e.g. items (12,100) and (45,200) with allowed [(45,200)] send
                        // one item and a total of 200.
                        val totalAmount = filteredItems.sumOf { it.amount }
                        Log.d("ClipboardSave", "Items: ${filteredItems.size}, Total: $totalAmount")
                        // The progress dialog cannot be cancelled and stays open until
                        // proceedWithSave dismisses it on the UI thread, whatever the outcome.
                        val progressDialog = AlertDialog.Builder(this)
                            .setMessage("သိမ်းဆည်းနေပါသည်...")
                            .setCancelable(false)
                            .create()
                        progressDialog.show()
                        proceedWithSave(filteredItems, totalAmount, progressDialog)
                    }
                    .setNegativeButton("မယူပါ") { dialog, _ -> dialog.dismiss() }
                    .setCancelable(false)
                    .show()
            } else {
                // With no violations, every item and the full sum are sent unchanged.
                val totalAmount = allItems.sumOf { it.amount }
                Log.d("ClipboardSave", "Items: ${allItems.size}, Total: $totalAmount")
                val progressDialog = AlertDialog.Builder(this)
                    .setMessage("သိမ်းဆည်းနေပါသည်...")
                    .setCancelable(false)
                    .create()
                progressDialog.show()
                proceedWithSave(allItems, totalAmount, progressDialog)
            }
        }
    }

    /**
     * Sends the items and totals in one POST on a new thread, then dismisses the progress dialog
     * and reports success or an error on the UI thread.
     */
    private fun proceedWithSave(allItems: List<ParsedItem>, totalAmount: Int, progressDialog: AlertDialog) {
        // Convert items to JSON Array
        val itemsJson = JSONArray()
        // Each item becomes an object with "number" and "amount"; the array is later sent as one
        // URL-encoded form field.
        allItems.forEach {
            val itemObj = JSONObject()
            itemObj.put("number", it.number)
            itemObj.put("amount", it.amount)
            itemsJson.put(itemObj)
        }
        Log.d("ClipboardSave", "Items JSON: $itemsJson")

        // 3. Background Request
        Thread {
            var conn: HttpURLConnection? = null
            try {
                // The script name is appended directly to BACKEND_URL, so that value has to end
                // with a path separator.
                val url = URL("${BACKEND_URL}add_voucher.php")
                conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                // Each limit is 15 seconds; exceeding either one lands in the
                // SocketTimeoutException branch.
                conn.connectTimeout = 15000
                conn.readTimeout = 15000
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                // items and session_name are URL-encoded because they can contain reserved
                // characters; the other fields are plain Ints.
                val postData = "sub_user_id=$subUserId" +
                        "&parent_user_id=$parentUserId" +
                        "&total_amount=$totalAmount" +
                        "&items=" + URLEncoder.encode(itemsJson.toString(), "UTF-8") +
                        "&session_id=$sessionId" +
                        "&session_name=" + URLEncoder.encode(sessionName, "UTF-8")
                
                Log.d("ClipboardSave", "Sending request...")
                Log.d("ClipboardSave", "Post data length: ${postData.length}")

                // The body is written in UTF-8 and the stream is closed by use before the response
                // is read.
                conn.outputStream.use { os ->
                    os.write(postData.toByteArray(Charsets.UTF_8))
                    os.flush()
                }

                // Reading responseCode waits for the server's reply.
                val responseCode = conn.responseCode
                Log.d("ClipboardSave", "Response code: $responseCode")
                
                // For anything other than 200 the body comes from errorStream, which can be null,
                // so a fixed text is used instead.
                val responseStr = if (responseCode == HttpURLConnection.HTTP_OK) {
                    conn.inputStream.bufferedReader().use { it.readText() }
                } else {
                    conn.errorStream?.bufferedReader()?.use { it.readText() } ?: "No error details"
                }
                Log.d("ClipboardSave", "Response: $responseStr")

                // 4. Handle Response on UI Thread
                runOnUiThread {
                    // The dialog is dismissed first on every path, so the screen never stays
                    // blocked.
                    progressDialog.dismiss()
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        try {
                            val jsonResponse = JSONObject(responseStr)
                            val status = jsonResponse.optString("status")
                            // Only status "success" sets RESULT_OK and closes the screen; any
                            // other status shows the server's message, or "Unknown error", and
                            // keeps the screen open for another try.
                            if (status == "success") {
                                Toast.makeText(this, "သိမ်းဆည်းပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                                setResult(RESULT_OK)
                                finish()
                            } else {
                                val msg = jsonResponse.optString("message", "Unknown error")
                                Toast.makeText(this, "Error: $msg", Toast.LENGTH_LONG).show()
                                Log.e("ClipboardSave", "Server error: $msg")
                            }
                        } catch (e: JSONException) {
                            // Reached when a 200 body is not a JSON object; the raw text is logged
                            // for diagnosis.
                            Toast.makeText(this, "Invalid server response", Toast.LENGTH_LONG).show()
                            Log.e("ClipboardSave", "JSON parse error: ${e.message}")
                            Log.e("ClipboardSave", "Raw response: $responseStr")
                        }
                    } else {
                        Toast.makeText(this, "Server error: $responseCode", Toast.LENGTH_LONG).show()
                        Log.e("ClipboardSave", "HTTP error $responseCode: $responseStr")
                    }
                }

            } catch (e: java.net.SocketTimeoutException) {
                // The specific network exceptions are caught before the general Exception, so each
                // one gets its own message; all of them dismiss the dialog on the UI thread.
                Log.e("ClipboardSave", "Timeout: ${e.message}")
                runOnUiThread {
                    progressDialog.dismiss()
                    Toast.makeText(this, "Connection timeout. Check internet.", Toast.LENGTH_LONG).show()
                }
            } catch (e: java.net.UnknownHostException) {
                Log.e("ClipboardSave", "Unknown host: ${e.message}")
                runOnUiThread {
                    progressDialog.dismiss()
                    Toast.makeText(this, "Cannot reach server. Check internet.", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                // Catches anything else, such as a malformed URL or an I/O error while writing or
                // reading.
                Log.e("ClipboardSave", "Exception: ${e.javaClass.simpleName} - ${e.message}")
                e.printStackTrace()
                runOnUiThread {
                    progressDialog.dismiss()
                    Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_LONG).show()
                }
            } finally {
                // Runs after every path; the posted UI block uses only the already-read code and
                // text, not the connection.
                conn?.disconnect()
            }
        }.start()
    }

    // --- Delete Function ---
    private fun showDeleteDialog(position: Int, key: String) {
        // position is the value onBindViewHolder had when it set the long-click listener; the key
        // is removed from both collections, then the rows after it are rebound.
        AlertDialog.Builder(this)
            .setTitle("ဖျက်ရန် အတည်ပြုပါ")
            .setMessage("'$key' ကို ဖျက်မည်လား?")
            .setPositiveButton("ဖျက်မည်") { _, _ ->
                groupedData.remove(key)
                displayKeys.removeAt(position)
                adapter.notifyItemRemoved(position)
                // Rebinds from the removed position to the end, so the later rows get fresh
                // listeners.
                adapter.notifyItemRangeChanged(position, displayKeys.size)
                updateTotal()
                Toast.makeText(this, "ဖျက်ပြီးပါပြီ", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("မလုပ်တော့ပါ", null)
            .show()
    }

    // --- Inner Adapter Class ---
    inner class SummaryAdapter(
        private val keys: List<String>,
        private val data: Map<String, List<ParsedItem>>,
        private val onClick: (Int, String) -> Unit
    ) : RecyclerView.Adapter<SummaryAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // Inflated against the parent for layout parameters but not attached, because
            // RecyclerView attaches the view itself.
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_clipboard_summary, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val key = keys[position]
            // A key missing from the map shows an empty group with a total of 0.
            val items = data[key] ?: emptyList()
            val groupTotal = items.sumOf { it.amount }

            holder.tvOriginal.text = key
            holder.tvAmount.text = DecimalFormat("#,###").format(groupTotal)

            holder.itemView.setOnClickListener {
                // adapterPosition is read when clicked, not when bound, and it becomes the
                // group_index that the detail screen returns.
                onClick(holder.adapterPosition, key)
            }

            // Long click to delete
            holder.itemView.setOnLongClickListener {
                // Returning true consumes the long press, so the normal click does not also open
                // the detail page.
                showDeleteDialog(position, key)
                true
            }
        }

        /**
         * The row count comes from keys, which is why displayKeys must match groupedData.
         */
        override fun getItemCount(): Int = keys.size

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * Holds the original text and the formatted group total for one row.
             */
            val tvOriginal: TextView = view.findViewById(R.id.tvOriginalText)
            val tvAmount: TextView = view.findViewById(R.id.tvGroupAmount)
        }
    }
}
