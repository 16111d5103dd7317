/*
 * Binds a list of SubUser rows to cards that show totals and commission, and sends each card's
 * buttons either to other screens or to a clipboard import flow. The import flow starts in
 * showClipboardPreview, which opens a dialog and at the same moment has fetchClosedNumbers load
 * two number lists on a background thread. When the user adds text, CopyLogic parses it and valid
 * items build up across attempts. proceedWithCheck then waits for the lists if they have not
 * arrived. checkClosedNumbersAndProceed filters the items against those lists and may ask the user
 * before the remaining items go to ClipboardConfirmationActivity. The session id, session name and
 * the two active flags are shared adapter state that handlers read at click time.
 */
package com.synerel.two_d_online

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.synerel.two_d_online.keypad.KeypadActivity
import com.synerel.two_d_online.utils.CopyLogic
import com.synerel.two_d_online.utils.ParseResult
import com.synerel.two_d_online.utils.ParsedItem

import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Holds the list it is given and nothing here modifies it or refreshes rows after the onEdit or
 * onDelete callbacks run. The session fields default to 0 and an empty name, and both active flags
 * default to true.
 */
class SubUserAdapter(
    val subUserList: List<SubUser>,
    private val onEdit: (SubUser) -> Unit,
    private val onDelete: (SubUser) -> Unit,
    var sessionId: Int = 0,
    var sessionName: String = "",
    private var isSessionActive: Boolean = true,
    private var isAccountActive: Boolean = true
) : RecyclerView.Adapter<SubUserAdapter.ViewHolder>() {

    /**
     * Replaces the session state without notifying the adapter. No bound text depends on these
     * fields, and the click handlers read them when clicked, so existing rows pick up the new
     * values without a rebind.
     */
    fun updateSession(sessionId: Int, sessionName: String, isSessionActive: Boolean, isAccountActive: Boolean) {
        this.sessionId = sessionId
        this.sessionName = sessionName
        this.isSessionActive = isSessionActive
        this.isAccountActive = isAccountActive
    }

    /**
     * Caches each view lookup once per inflated row, so binding does no lookups. Every id must
     * exist in item_sub_user, or assigning a null to these non-null properties throws at
     * construction.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvName)
        val tvCommissionRate: TextView = view.findViewById(R.id.tvCommissionRate)
        val tvTotal: TextView = view.findViewById(R.id.tvTotal)
        val tvCommissionAmt: TextView = view.findViewById(R.id.tvCommissionAmt)
        val tvNet: TextView = view.findViewById(R.id.tvNet)
        val tvId: TextView = view.findViewById(R.id.tvId)
        val btnEdit: ImageView = view.findViewById(R.id.btnEdit)
        val btnClipboard: ImageView = view.findViewById(R.id.btnClipboard)
        val btnAdd: ImageView = view.findViewById(R.id.btnAdd)
        val btnGanan: TextView = view.findViewById(R.id.btnGanan)
        val btnBaungcha: TextView = view.findViewById(R.id.btnBaungcha)
        val btnAkway: TextView = view.findViewById(R.id.btnAkway)
    }

    /**
     * Passes parent so the root's layout params resolve, with attachToRoot false because
     * RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_sub_user, parent, false)
        return ViewHolder(v)
    }

    /**
     * Reads the row's SubUser and captures both it and the position in every listener set here, so
     * each click acts on the item bound at that time.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = subUserList[position]
        // Groups thousands with commas and drops decimals, so 1234567 shows as 1,234,567 and 12.6
        // rounds to 13.
        val df = DecimalFormat("#,###")

        holder.tvId.text = "ID NO: ${item.displayId}"
        holder.tvName.text = item.username
        holder.tvCommissionRate.text = "${item.commissionRate}%"
        holder.tvTotal.text = df.format(item.totalSales)
        holder.tvCommissionAmt.text = df.format(item.commissionAmount)
        holder.tvNet.text = df.format(item.netAmount)

        // 1. Long Click Logic - Generate Account Details for the SUB-USER
        holder.itemView.setOnLongClickListener { view ->
            val accountInfo = ("\n\uD83D\uDD10 USER ACCOUNT ( \u1040\u1004\u103a\u101b\u1014\u103a )\n\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\n\uD83D\uDCCC AGENT ID:              ${item.parentUserId}" +
                "\n\uD83D\uDC64 \u1021\u1000\u1031\u102c\u1004\u1037\u103a\u1021\u1019\u100a\u103a:      ${item.username}" +
                "\n\uD83D\uDD11 \u1005\u1000\u102c\u1038\u1040\u103e\u1000\u103a:              ${item.password}" +
                "\n\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\n\uD83D\uDCF1 \u1024\u1021\u1000\u1031\u102c\u1004\u1037\u103a\u1016\u103c\u1004\u1037\u103a 3D USER APP \u1019\u103e\u102c LOGIN \u1040\u1004\u103a\u1015\u102b\u104b\n            ").trimIndent()

            // The text built above holds the parent id, username and password. trimIndent strips
            // the shared indent and the blank first and last lines. Returning true below consumes
            // the long press, so no normal click follows.
            val clipboard = view.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("User Account", accountInfo)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(view.context, "\u2705 \u1021\u1000\u1031\u102c\u1004\u1037\u103a\u1021\u1001\u103b\u1000\u103a\u101c\u1000\u103a \u1000\u1031\u102c\u103a\u1015\u102e\u101a\u1030\u1015\u103c\u102e\u1038", Toast.LENGTH_SHORT).show()
            true
        }

        // 2. Edit Button Popup Menu
        holder.btnEdit.setOnClickListener { view ->
            val popup = PopupMenu(view.context, view)
            // These two titles are also the keys in the click listener below. They are matched by
            // exact text, so a change to either must be made in both places.
            popup.menu.add("\u1015\u103c\u1004\u103a\u1006\u1004\u103a\u1019\u100a\u103a")
            popup.menu.add("\u1016\u103b\u1000\u103a\u1019\u100a\u103a")
            popup.setOnMenuItemClickListener { menuItem ->
                when (menuItem.title) {
                    "\u1015\u103c\u1004\u103a\u1006\u1004\u103a\u1019\u100a\u103a" -> onEdit(item)
                    "\u1016\u103b\u1000\u103a\u1019\u100a\u103a" -> onDelete(item)
                    else -> return@setOnMenuItemClickListener false
                }
                // Marks the item as handled; any title other than the two added ones returns false
                // above instead.
                true
            }
            popup.show()
        }

        // 3. Clipboard Copier Logic
        holder.btnClipboard.setOnClickListener { view ->
            if (!isAccountActive) {
                // The account check comes before the session check, so a closed account shows its
                // own message even when the session is also closed.
                Toast.makeText(view.context, "\u101e\u1004\u1037\u103a\u1021\u1000\u1031\u102c\u1004\u1037\u103a\u1000\u102d\u102f \u101a\u102c\u101a\u102e\u1015\u102d\u1010\u103a\u1011\u102c\u1038\u1015\u102b\u101e\u100a\u103a", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (!isSessionActive) {
                Toast.makeText(view.context, "\u101b\u1031\u102c\u1004\u103a\u1038\u1001\u103b\u102d\u1014\u103a \u1015\u102d\u1010\u103a\u1011\u102c\u1038\u1015\u102b\u101e\u100a\u103a \u1005\u102c\u101b\u1004\u103a\u1038\u1010\u1004\u103a\u1019\u101b\u1015\u102b", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Passes on the position captured at bind time; it is used later to look up the
            // SubUser when the import is confirmed.
            showClipboardPreview(view.context, position)
        }

// 📞 ADD - Keypad ကိုဖွင့်မယ|
        holder.btnAdd.setOnClickListener { view ->
            if (!isAccountActive) {
                // Same two gates as the clipboard button, in the same order.
                Toast.makeText(view.context, "\u101e\u1004\u1037\u103a\u1021\u1000\u1031\u102c\u1004\u1037\u103a\u1000\u102d\u102f \u101a\u102c\u101a\u102e\u1015\u102d\u1010\u103a\u1011\u102c\u1038\u1015\u102b\u101e\u100a\u103a", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (!isSessionActive) {
                Toast.makeText(view.context, "\u101b\u1031\u102c\u1004\u103a\u1038\u1001\u103b\u102d\u1014\u103a \u1015\u102d\u1010\u103a\u1011\u102c\u1038\u1015\u102b\u101e\u100a\u103a \u1005\u102c\u101b\u1004\u103a\u1038\u1010\u1004\u103a\u1019\u101b\u1015\u102b", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // KeypadActivity gets both the sub-user identity and the session. sessionId and
            // sessionName are read at click time, so they reflect the latest updateSession call.
            val intent = Intent(view.context, KeypadActivity::class.java).apply {
                // SubUser Info
                putExtra("sub_user_id", item.id)
                putExtra("sub_user_name", item.username)
                putExtra("parent_user_id", item.parentUserId)
                
                // Session Info
                putExtra("session_id", sessionId)
                putExtra("session_name", sessionName)
            }
            view.context.startActivity(intent)
        }

// 🎯 Ganan - CombinedNumbersActivity ကိုဖွင့်မယ်
        holder.btnGanan.setOnClickListener { view ->
            val intent = Intent(view.context, CombinedNumbersActivity::class.java).apply {
                // Unlike the clipboard and add buttons, this one is not gated by the account or
                // session flags, and it sends only the sub-user id and name.
                putExtra("sub_user_id", item.id)
                putExtra("sub_user_name", item.username)
            }
            view.context.startActivity(intent)
        }

        // 📊 Baungcha Button - VoucherListActivity ကိုဖွင့်မယ်
        holder.btnBaungcha.setOnClickListener { view ->
            val intent = Intent(view.context, VoucherListActivity::class.java).apply {
                // Also ungated, and sends the same two extras.
                putExtra("sub_user_id", item.id)
                putExtra("sub_user_name", item.username)
            }
            view.context.startActivity(intent)
        }

        // 📊 Akway Button - RangeSummaryActivity ကိုဖွင့်မယ်
        holder.btnAkway.setOnClickListener { view ->
            val ctx = view.context
            // Sends the parent id under user_id rather than parent_user_id, the key the other
            // screens receive.
            val intent = Intent(ctx, RangeSummaryActivity::class.java).apply {
                putExtra("sub_user_id", item.id)
                putExtra("user_id", item.parentUserId)
                
                // Get selected date from SharedPreferences
                val prefs = ctx.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
                // Reads the date fresh from UserPrefs on every click. When none is saved, the
                // extra is left out entirely.
                val savedDate = prefs.getString("SELECTED_DATE", null)
                
                if (savedDate != null) {
                    putExtra("base_date", savedDate)
                }
            }
            ctx.startActivity(intent)
        }
    }

    override fun getItemCount() = subUserList.size

    /**
     * Builds the import dialog in code, starts the number fetch at once, and wires three buttons.
     * The buttons share local state: the accumulated items, the two lists, the fetch flag and the
     * pending check.
     */
    private fun showClipboardPreview(context: Context, position: Int) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        
        // --- Build Dialog UI Programmatically ---
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        
        val mainLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }

        // Added to the layout but set to GONE, so it takes no space.
        val statusText = TextView(context).apply {
            text = "Clipboard Preview"
            textSize = 18f
            setTypeface(null, Typeface.BOLD)
            setTextColor(Color.parseColor("#1976D2"))
            setPadding(0, 0, 0, padding / 2)
            visibility = View.GONE
        }

        val pastStatus = TextView(context).apply {
            text = "PAST \u1000\u102d\u102f\u1014\u103e\u102d\u1015\u103a\u1015\u102b"
            textSize = 14f
            setTextColor(Color.BLUE)
            setPadding(0, 0, 0, padding / 2)
        }

        // Kept editable so the user can fix invalid lines in place before pressing add again.
        val previewBox = EditText(context).apply {
            hint = "Clipboard text will appear here..."
            textSize = 14f
            setTextColor(Color.BLACK)
            setPadding(padding/2, padding/2, padding/2, padding/2)
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                setStroke(1, Color.GRAY)
                cornerRadius = 8f
            }
            gravity = Gravity.TOP or Gravity.START
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 5
        }

        // Fixed at 400 dp tall; fillViewport lets the box stretch to that height when its text is
        // short.
        val scrollView = ScrollView(context).apply {
            isFillViewport = true
            addView(previewBox, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 
                LinearLayout.LayoutParams.WRAP_CONTENT
            ))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 
                (400 * context.resources.displayMetrics.density).toInt()
            )
        }

        // The three zero-width buttons with weight 1 split this row into equal thirds.
        val btnRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
            weightSum = 3f
            setPadding(0, padding, 0, 0)
        }

        val btnCancel = Button(context).apply {
            text = "CANCEL"
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }
        val btnPast = Button(context).apply {
            text = "PAST"
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }
        val btnAdd = Button(context).apply {
            text = "\u1011\u100a\u1037\u103a\u1019\u101a\u103a"
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }

        btnRow.addView(btnCancel)
        btnRow.addView(btnPast)
        btnRow.addView(btnAdd)

        mainLayout.addView(statusText)
        mainLayout.addView(pastStatus)
        mainLayout.addView(scrollView)
        mainLayout.addView(btnRow)

        // Not cancelable, so back and outside taps do nothing. The dialog closes only through
        // cancel or a successful check.
        val dialog = AlertDialog.Builder(context)
            .setView(mainLayout)
            .setCancelable(false)
            .create()

        // Accumulation and Prefetched Data
        val accumulatedValidItems = mutableListOf<ParsedItem>()
        // Both lists start empty and are filled on the main thread by the fetch callbacks. A check
        // run before the fetch ends would let every number pass, which is why add waits on
        // isFetching.
        val closedNumbers = mutableListOf<String>()
        val frontNumbers = mutableListOf<String>()
        
        // Start fetching closed numbers immediately
        var isFetching = true
        // A check asked for while the numbers are still on their way runs when they arrive.
        var pendingCheck: (() -> Unit)? = null
        // Both lists are filled before this callback runs, and then any check queued by add runs.
        // If add was pressed several times while waiting, only the last queued check runs.
        fetchClosedNumbers(context, sessionId, closedNumbers, frontNumbers) {
            isFetching = false
            Log.d("SubUserAdapter", "Closed numbers: ${closedNumbers.size}, Front numbers: ${frontNumbers.size}")
            pendingCheck?.invoke()
        }

        btnCancel.setOnClickListener { dialog.dismiss() }

        btnPast.setOnClickListener {
            // Reads only the first clip item. coerceToText turns non-text clips into text, and a
            // missing clip yields an empty string.
            val clip = clipboard.primaryClip
            val text = clip?.getItemAt(0)?.coerceToText(context)?.toString() ?: ""
            
            if (text.isNotEmpty()) {
                previewBox.setText(text)
                previewBox.visibility = View.VISIBLE
                pastStatus.text = "'\u1011\u100a\u1037\u103a\u1019\u101a\u103a' \u1000\u102d\u102f\u1014\u103e\u102d\u1015\u103a\u104d \u101b\u103e\u1031\u1037\u1006\u1000\u103a\u1015\u102b"
                pastStatus.setTextColor(Color.BLUE)
                // A fresh paste starts a new batch, so items kept from earlier partial adds are
                // dropped.
                accumulatedValidItems.clear()
            } else {
                pastStatus.text = "Clipboard \u1019\u101b\u103e\u102d\u1015\u102b"
            }
        }

        // Each press parses the box and joins the result with items kept from earlier partial
        // presses. For example, paste five lines where two are bad: the good items are kept and
        // the box shows only the two bad lines. After the user fixes them, the next press combines
        // the kept items with the new ones.
        btnAdd.setOnClickListener {
            val currentText = previewBox.text.toString().trim()
            val finalRawItems = mutableListOf<ParsedItem>()

            if (currentText.isNotBlank()) {
                try {
                    val parseResult = CopyLogic.parse(currentText)
                    
                    if (parseResult.invalidLines.isNotEmpty()) {
                        // Some lines parsed and some did not. This keeps this parse's raw items
                        // and puts only the bad lines back in the box for editing.
                        if (parseResult.successfulItems.isNotEmpty() && parseResult.invalidLines.isNotEmpty()) {
                            accumulatedValidItems.addAll(parseResult.rawItems)
                            previewBox.setText(parseResult.invalidLines.joinToString("\n"))
                            previewBox.visibility = View.VISIBLE
                            pastStatus.text = "\u1019\u103e\u1014\u103a\u1000\u1014\u103a\u101e\u1031\u102c \u1005\u102c\u1000\u103c\u1031\u102c\u1004\u103a\u1038\u1019\u103b\u102c\u1038(${parseResult.successfulItems.size})\u1000\u102d\u102f \u101e\u102d\u1019\u103a\u1038\u1006\u100a\u103a\u1038\u1011\u102c\u1038\u1015\u102b\u101e\u100a\u103a\u104b \u1000\u103b\u1014\u103a\u101b\u103e\u102d\u101e\u1031\u102c \u1019\u103e\u102c\u1038\u101a\u103d\u1004\u103a\u1038\u1005\u102c\u1000\u103c\u1031\u102c\u1004\u103a\u1038\u1019\u103b\u102c\u1038\u1000\u102d\u102f \u1015\u103c\u1004\u103a\u1006\u1004\u103a\u1015\u102e\u1038\u1011\u100a\u1037\u103a\u1015\u102b\u104b"
                            pastStatus.setTextColor(Color.BLACK)
                            return@setOnClickListener
                        } else {
                            // Nothing parsed, so the accumulated items stay unchanged and the bad
                            // lines are shown with a red status.
                            previewBox.setText(parseResult.invalidLines.joinToString("\n"))
                            previewBox.visibility = View.VISIBLE
                            pastStatus.text = "\u1019\u103e\u102c\u1038\u101a\u103d\u1004\u103a\u1038\u101e\u1031\u102c \u1005\u102c\u1000\u103c\u1031\u102c\u1004\u103a\u1038\u1019\u103b\u102c\u1038\u1000\u102d\u102f \u1015\u103c\u1004\u103a\u1006\u1004\u103a\u1015\u102e\u1038\u1011\u100a\u1037\u103a\u1015\u102b"
                            pastStatus.setTextColor(Color.RED)
                            return@setOnClickListener
                        }
                    }
                    
                    // Puts kept items first, so they stay ahead of the latest ones in the
                    // submitted order.
                    finalRawItems.addAll(accumulatedValidItems)
                    finalRawItems.addAll(parseResult.rawItems)
                } catch (e: Exception) {
                    // A parse exception shows its message, accumulates nothing and leaves the kept
                    // items as they were.
                    pastStatus.text = "Error: ${e.message}"
                    return@setOnClickListener
                }
            } else {
                // A blank box after a partial add submits only what was kept.
                finalRawItems.addAll(accumulatedValidItems)
            }

            // Shows a toast and leaves the dialog open when there is nothing to submit.
            if (finalRawItems.isEmpty()) {
                Toast.makeText(context, "\u1005\u102c\u101b\u1004\u103a\u1038\u1019\u101b\u103e\u102d\u1015\u102b", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // If fetching isn't done yet, check once it is; otherwise check immediately
            if (isFetching) {
                // The lambda captures this press's items and replaces any earlier pending check.
                pendingCheck = {
                    proceedWithCheck(context, finalRawItems, closedNumbers, frontNumbers, position, dialog)
                }
            } else {
                proceedWithCheck(context, finalRawItems, closedNumbers, frontNumbers, position, dialog)
            }
        }

        dialog.show()
    }

    /**
     * Filters the items, wraps the remaining ones in a new ParseResult whose last argument is
     * their summed amount, closes the import dialog and opens the confirmation screen. If the user
     * declines in the closed-number prompt, nothing here runs and the import dialog stays open.
     */
    private fun proceedWithCheck(
        context: Context,
        finalRawItems: MutableList<ParsedItem>,
        closedNumbers: MutableList<String>,
        frontNumbers: MutableList<String>,
        position: Int,
        dialog: AlertDialog
    ) {
        // This callback runs at once when no item is closed, or later from the closed-number
        // dialog's proceed button.
        checkClosedNumbersAndProceed(context, finalRawItems, closedNumbers, frontNumbers) { filteredItems ->
            val finalResult = ParseResult(
                filteredItems,
                ArrayList<ParsedItem>(),
                emptyList(),
                emptyList(),
                filteredItems.sumOf { it.amount }
            )

            // Looks up the SubUser by the position captured at bind time, not by id.
            val subUser = subUserList[position]
            dialog.dismiss()
            val intent = Intent(context, ClipboardConfirmationActivity::class.java).apply {
                // ParseResult must be Parcelable or Serializable for this putExtra call to accept
                // it.
                putExtra("parse_result", finalResult)
                putExtra("sub_user_id", subUser.id)
                putExtra("sub_user_name", subUser.username)
                putExtra("parent_user_id", subUser.parentUserId)
                putExtra("session_id", sessionId)
                putExtra("session_name", sessionName)
            }
            context.startActivity(intent)
        }
    }

    /**
     * Runs both GET requests one after the other on a single background thread and posts every
     * result to the main looper, so the flags and lists are only touched there. onComplete runs
     * once both flags are true. A non-200 reply counts as done and leaves that list as it was. Any
     * exception marks both done after a Network Error toast.
     */
    private fun fetchClosedNumbers(
        context: Context, 
        sessionId: Int,
        closedNumbers: MutableList<String>,
        frontNumbers: MutableList<String>,
        onComplete: (() -> Unit)? = null
    ) {
        // Shutting down right after execute lets the one queued task finish and then ends the
        // thread.
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        
        val prefs = context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
        // A missing ADMIN_ID reads as 0, and the admin_id parameter is then left off both URLs.
        val adminId = prefs.getInt("ADMIN_ID", 0)

        var closedFetched = false
        var frontFetched = false

        fun checkComplete() {
            if (closedFetched && frontFetched) {
                onComplete?.invoke()
            }
        }

        fun onFailure(e: Exception) {
            e.printStackTrace()
            handler.post {
                Toast.makeText(context, "Network Error", Toast.LENGTH_SHORT).show()
                // Setting both flags lets onComplete fire even when the exception came before the
                // second request. A waiting check still runs, with whatever lists were filled by
                // then.
                closedFetched = true
                frontFetched = true
                checkComplete()
            }
        }

        executor.execute {
            try {
                // 1. Fetch Closed Numbers
                val closedUrlStr = if (adminId > 0) {
                    "${BACKEND_URL}get_closed_numbers.php?session_id=$sessionId&admin_id=$adminId"
                } else {
                    "${BACKEND_URL}get_closed_numbers.php?session_id=$sessionId"
                }

                val closedUrl = URL(closedUrlStr)
                val closedConn = closedUrl.openConnection() as HttpURLConnection
                closedConn.requestMethod = "GET"
                // Only the connect phase is limited, to 5000 ms.
                closedConn.connectTimeout = 5000
                
                // Reads the body on the background thread, but parses it into the shared list only
                // after posting to the main thread.
                if (closedConn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = closedConn.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        parseClosedNumbers(response, closedNumbers)
                        closedFetched = true
                        checkComplete()
                    }
                } else {
                    handler.post {
                        closedFetched = true
                        checkComplete()
                    }
                }

                // 2. Fetch Front Numbers (Partially Closed)
                val frontUrlStr = if (adminId > 0) {
                    "${BACKEND_URL}get_front_numbers.php?session_id=$sessionId&admin_id=$adminId"
                } else {
                    "${BACKEND_URL}get_front_numbers.php?session_id=$sessionId"
                }

                val frontUrl = URL(frontUrlStr)
                val frontConn = frontUrl.openConnection() as HttpURLConnection
                frontConn.requestMethod = "GET"
                frontConn.connectTimeout = 5000

                // This request starts only after the first one finished, including when the first
                // returned a non-200 code.
                if (frontConn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = frontConn.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        parseFrontNumbers(response, frontNumbers)
                        frontFetched = true
                        checkComplete()
                    }
                } else {
                    handler.post {
                        frontFetched = true
                        checkComplete()
                    }
                }

            } catch (e: Exception) {
                onFailure(e)
            }
        }
        executor.shutdown()
    }

    /**
     * Expects status "success" and a data array of objects, each with a number field; numbers are
     * kept as strings. Malformed top-level JSON throws before the clear, so the list keeps its old
     * content. Any other status leaves it empty, and a bad entry keeps the entries added before
     * it.
     */
    private fun parseClosedNumbers(jsonString: String, closedNumbers: MutableList<String>) {
        try {
            val json = JSONObject(jsonString)
            closedNumbers.clear() // Clear previous entries
            if (json.has("status") && json.getString("status") == "success" && json.has("data")) {
                val dataArray = json.getJSONArray("data")
                for (i in 0 until dataArray.length()) {
                    val item = dataArray.getJSONObject(i)
                    val num = item.getString("number")
                    closedNumbers.add(num)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Follows the same shape and rules as parseClosedNumbers but fills the front list. Each entry
     * is later compared with the first digit of two-digit numbers.
     */
    private fun parseFrontNumbers(jsonString: String, frontNumbers: MutableList<String>) {
        try {
            val json = JSONObject(jsonString)
            frontNumbers.clear()
            if (json.has("status") && json.getString("status") == "success" && json.has("data")) {
                val dataArray = json.getJSONArray("data")
                for (i in 0 until dataArray.length()) {
                    val item = dataArray.getJSONObject(i)
                    val num = item.getString("number")
                    frontNumbers.add(num)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Splits items into closed and allowed, and calls onProceed with every item when none is
     * closed. Otherwise it shows a dialog listing the closed numbers, whose buttons decide whether
     * anything proceeds.
     */
    private fun checkClosedNumbersAndProceed(
        context: Context, 
        items: List<ParsedItem>,
        closedNumbers: List<String>,
        frontNumbers: List<String>,
        onProceed: (List<ParsedItem>) -> Unit
    ) {
        // Group by originalText to find mixed inputs
        val groups = items.groupBy { it.originalText }

        // Grouping by originalText only keeps items from one input text together; each item is
        // still judged on its own.
        val closedItems = mutableListOf<ParsedItem>()
        val allowedItems = mutableListOf<ParsedItem>()

        // Categorize
        for ((_, groupItems) in groups) {
            for (item in groupItems) {
                // 1. Whole Closed
                var isClosed = false
                // Uses exact string equality, so "05" and "5" do not match.
                if (closedNumbers.contains(item.number)) {
                    isClosed = true
                }
                
                // 2. Front Closed
                if (!isClosed && item.number.length == 2) {
                     // A two-digit number is also closed when its first digit is in the front
                     // list, for example 47 when "4" is listed. Numbers of other lengths skip this
                     // test.
                     val frontPart = item.number.substring(0, 1) // First digit
                     if (frontNumbers.contains(frontPart)) {
                         isClosed = true
                         Log.d("SubUserAdapter", "Front closed number detected: ${item.number} (front digit: $frontPart)")
                     }
                }

                if (isClosed) {
                    closedItems.add(item)
                } else {
                    allowedItems.add(item)
                }
            }
        }

        if (closedItems.isEmpty()) {
            // Passes items in their original order; allowedItems would be ordered group by group.
            onProceed(items)
            return
        }

        // True only when every item came from one input text, that text gave at most two items,
        // and all of them are closed, for example a single closed 12 entered alone.
        val isSingleNumberInput = groups.size == 1 && groups.values.first().size <= 2 && closedItems.size == groups.values.first().size
        val firstClosedItem = closedItems.firstOrNull()
        val originalText = firstClosedItem?.originalText ?: ""
        // The marker and keyword tests look only at the first closed item's original text. The
        // markers are R, r, ®, (r), @ and one other listed string.
        val hasRMarker = Regex("[Rr\u00ae]|\\(r\\)|\u1021\u102c|@").containsMatchIn(originalText)
        val hasKeywords = Regex("\u1001\u103d\u1031|\u1001\u103d\u1031\u1015\u1030\u1038|\u1021\u1000\u1015\u103a|\u1011\u102d\u1015\u103a|\u1014\u1031\u102c\u1000\u103a|\u1018\u101b\u102d\u1010\u103a|\u1021\u1015\u102b|\u1015\u102b\u101d\u102b|\u100a\u102e|\u1000\u102d\u102f|\u100a\u102e\u1000\u102d\u102f|\u1021\u1015\u1030\u1038|\u1005\u102f\u1036|\u1019\u1019|\u1014\u1000\u1039\u1001\u1010\u103a|\u1005\u102f\u1036\u101b\u103e\u1031\u1037\u1000\u1015\u103a|\u1005\u102f\u1036\u1014\u1031\u102c\u1000\u103a\u1000\u1015\u103a|\u1005\u102f\u1036\u101b\u103e\u1031\u1037\u1014\u1031\u102c\u1000\u103a|\u1019\u101b\u103e\u1031\u1037\u1000\u1015\u103a|\u1019\u1014\u1031\u102c\u1000\u103a\u1000\u1015\u103a|\u1019\u101b\u103e\u1031\u1037\u1014\u1031\u102c\u1000\u103a").containsMatchIn(originalText)
        val isRMarkerOrKeywordInput = hasRMarker || hasKeywords

        // Lists the closed numbers sorted by string, as "number = amount", one per line.
        val closedMsg = closedItems.sortedBy { it.number }.joinToString("\n") { "${it.number} = ${it.amount}" }

        val builder = AlertDialog.Builder(context)
        builder.setTitle("\u1015\u102d\u1010\u103a\u1002\u100f\u1014\u103a\u1038\u1019\u103b\u102c\u1038\u1019\u101b\u1015\u102b")
        builder.setMessage(closedMsg.trim())
        
        // Simple input without R marker or keywords -> Show COPY and Dismiss
        if (isSingleNumberInput && !isRMarkerOrKeywordInput) {
             // Plain single input: nothing proceeds. The user may copy the closed lines, unsorted,
             // and the import dialog stays open.
             builder.setPositiveButton("COPY") { dialog, _ ->
                 val copyText = closedItems.joinToString("\n") { "${it.number} = ${it.amount}" }
                 val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                 val clip = ClipData.newPlainText("closed_numbers", copyText)
                 clipboard.setPrimaryClip(clip)
                 Toast.makeText(context, "\u1000\u1031\u102c\u103a\u1015\u102e\u101a\u1030\u1015\u103c\u102e\u1038\u1015\u102b\u1015\u103c\u102e", Toast.LENGTH_SHORT).show()
                 dialog.dismiss()
             }
             builder.setNegativeButton("\u1015\u102d\u1010\u103a\u1019\u100a\u103a") { dialog, _ -> dialog.dismiss() }
        } else {
             // Complex case (Mixed, Keywords, etc.) 
             builder.setPositiveButton("\u101a\u1030\u1019\u101a\u103a") { dialog, _ ->
                 if (allowedItems.isNotEmpty()) {
                     // Mixed or marked input: proceeding sends only the allowed items, and when
                     // none remain a toast shows and nothing proceeds. Either way this dialog
                     // closes; the import dialog closes only if onProceed ran.
                     onProceed(allowedItems)
                 } else {
                     Toast.makeText(context, "\u1005\u102c\u101b\u1004\u103a\u1038\u1019\u101b\u103e\u102d\u1015\u102b", Toast.LENGTH_SHORT).show()
                 }
                 dialog.dismiss()
             }
             builder.setNegativeButton("\u1019\u101a\u1030\u1015\u102b") { dialog, _ -> dialog.dismiss() }
        }
        
        // Not cancelable, so the user must pick one of the two buttons.
        builder.setCancelable(false)
        builder.show()
    }
}
