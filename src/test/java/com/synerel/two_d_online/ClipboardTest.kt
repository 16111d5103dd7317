/*
 * Robolectric tests that drive the clipboard import end to end against a local backend. Each test
 * pastes text into a sub-user row's dialog, checks the confirmation screen's total and rows, and
 * then checks what the backend stored or which error was shown. Every test starts with a fresh
 * backend that has session 1, the number 777 closed in it and the sub-user Aung, and preferences
 * select that session.
 */
package com.synerel.two_d_online

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ClipboardTest {
    private lateinit var backend: BackendStandIn
    private val clipboard get() = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    @Before
    fun setUp() {
        backend = startBackend()
        backend.addSession(1, "12:00 PM", 10, 500)
        backend.closeNumber(1, "777")
        backend.addSubUser(1, "Aung")
        userPrefs().edit().putInt("USER_ID", 1).putInt("SELECTED_SESSION_ID", 1).putString("SELECTED_SESSION_NAME", "12:00 PM").commit()
    }

    @After
    fun tearDown() = backend.close()

    /**
     * Depth-first search that checks this view before its children. A text filter compares the
     * TextView's text exactly.
     */
    private fun <T : View> View.find(type: Class<T>, text: String? = null): T? = when {
        type.isInstance(this) && (text == null || (this as TextView).text.toString() == text) -> type.cast(this)
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(type, text) }
        else -> null
    }

    /** Opens the row's clipboard dialog, pastes [text] and presses ထည့်မယ်; returns the list screen. A slow server holds
     *  the closed and front numbers back until two seconds have passed on the dialog. */
    private fun paste(text: String, slowServer: Boolean = false): Pair<Activity, AlertDialog> {
        clipboard.setPrimaryClip(ClipData.newPlainText("bets", text))
        // Each call builds a new list screen, so a second paste in the same test starts from a
        // fresh activity.
        val list = Robolectric.buildActivity(SubUserListActivity::class.java).setup().get()
        val rows = list.findViewById<RecyclerView>(R.id.recyclerView)!!
        idleUntil("the list") { rows.childCount == 1 }
        // Locking a fresh Any() never contends, so only slowServer takes the backend's lock and
        // holds its answers back until the block ends.
        val dialog = synchronized(if (slowServer) backend else Any()) { // the stand-in answers under its own lock
            rows.getChildAt(0).findViewById<View>(R.id.btnClipboard).performClick()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            val root = dialog.window!!.decorView
            // About half a second of real sleeps interleaved with main-looper idling.
            repeat(25) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } // the closed and front numbers arrive
            root.find(Button::class.java, "PAST")!!.performClick()
            root.find(Button::class.java, "ထည့်မယ်")!!.performClick()
            // Runs two seconds of delayed main-thread work while the backend is still locked.
            if (slowServer) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            dialog
        }
        return list to dialog
    }

    private fun confirmation(list: Activity): ClipboardConfirmationActivity {
        var intent: android.content.Intent? = null
        // nextStartedActivity is read once and kept, since reading it again returns the next
        // started activity or null.
        idleUntil("the confirmation screen") { shadowOf(list).nextStartedActivity?.also { intent = it } != null }
        return Robolectric.buildActivity(ClipboardConfirmationActivity::class.java, intent).setup().get()
    }

    private fun ClipboardConfirmationActivity.total() = findViewById<TextView>(R.id.tvTotalAmount).text.toString()

    @Test
    fun pastedLinesEndInOneVoucher() {
        val (list, _) = paste("123 500\n456 r 100")
        val confirm = confirmation(list)
        // 500 for 123 plus 600 for the 456 r line gives 1,100, and the two lines stay two rows.
        assertEquals("စုစုပေါင်း: 1,100", confirm.total())
        assertEquals(2, confirm.findViewById<RecyclerView>(R.id.rvItems).childCount)
        confirm.findViewById<View>(R.id.btnSave).performClick()
        idleUntil("saved") { confirm.isFinishing }
        val voucher = backend.vouchers.single()
        // One item is for 123 and six are for the r line, which therefore total 600 between them.
        assertEquals(7, voucher.items.size)
        assertEquals(1100, voucher.items.sumOf { it.second })
    }

    @Test
    fun invalidLinesGoBackToTheBoxAndTheValidOnesAreKept() {
        val (list, dialog) = paste("123 500\nhello")
        val box = dialog.window!!.decorView.find(EditText::class.java)!!
        // Only the invalid line is left in the box, because 123 500 has already been taken.
        assertEquals("hello", box.text.toString())
        box.setText("456 100")
        dialog.window!!.decorView.find(Button::class.java, "ထည့်မယ်")!!.performClick()
        assertEquals("စုစုပေါင်း: 600", confirmation(list).total())

        val (nothing, junk) = paste("hello")
        assertTrue(junk.window!!.decorView.find(TextView::class.java, "\u1019\u103e\u102c\u1038\u101a\u103d\u1004\u103a\u1038\u101e\u1031\u102c \u1005\u102c\u1000\u103c\u1031\u102c\u1004\u103a\u1038\u1019\u103b\u102c\u1038\u1000\u102d\u102f \u1015\u103c\u1004\u103a\u1006\u1004\u103a\u1015\u102e\u1038\u1011\u100a\u1037\u103a\u1015\u102b") != null)
        // Called with a condition that is already true, just before checking that no confirmation
        // screen started.
        idleUntil("a moment") { true }
        assertEquals(null, shadowOf(nothing).nextStartedActivity)
    }

    @Test
    fun closedNumbersAreSplitOffBeforeTheConfirmation() {
        // 777 is closed in session 1, so pasting only that line ends in the closed-number dialog
        // rather than a confirmation.
        val (_, _) = paste("777 100")
        idleUntil("the closed-number dialog") { ShadowAlertDialog.getLatestAlertDialog().isShowing && ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)?.text == "COPY" }
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        // The positive button copies the closed entry to the clipboard as number = amount.
        assertEquals("777 = 100", clipboard.primaryClip!!.getItemAt(0).text.toString())

        val (list, _) = paste("777 100\n123 200")
        idleUntil("the go-on dialog") { ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)?.text == "ယူမယ်" }
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        // With a valid line beside the closed one, accepting the dialog carries on with only 123
        // 200.
        assertEquals("စုစုပေါင်း: 200", confirmation(list).total())
    }

    @Test
    fun closedNumbersThatArriveLateAreStillChecked() {
        // The backend is locked while the dialog is filled and added, so the closed numbers arrive
        // only after the add. The closed-number dialog must still appear, and no confirmation may
        // start.
        val (list, _) = paste("777 100", slowServer = true)
        idleUntil("the closed-number dialog") { ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)?.text == "COPY" }
        assertEquals(null, shadowOf(list).nextStartedActivity)
    }

    @Test
    fun deletingAGroupAndEditingItsDetailUpdateTheTotal() {
        val (list, _) = paste("123 500\n456 r 100")
        val confirm = confirmation(list)
        val rows = confirm.findViewById<RecyclerView>(R.id.rvItems)!!

        rows.getChildAt(1).performClick()
        val request = shadowOf(confirm).nextStartedActivityForResult
        // The second row is the 456 r group, sent out as group_index 1.
        assertEquals(1, request.intent.getIntExtra("group_index", -1))
        val detail = Robolectric.buildActivity(ClipboardDetailActivity::class.java, request.intent).setup().get()
        val ui = SceneDriver(detail.composeHost!!)
        // Deleting 465 removes one 100 item, so the total goes from 1,100 to 1,000 once the result
        // is fed back.
        ui.click("ဖျက်မည် 465")
        ui.click("သိမ်းမည်")
        assertEquals(Activity.RESULT_OK, shadowOf(detail).resultCode)
        // The detail screen's result intent is handed to the confirmation screen here, since
        // Robolectric does not deliver it by itself.
        shadowOf(confirm).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(detail).resultIntent)
        assertEquals("စုစုပေါင်း: 1,000", confirm.total())

        // A long press on the 123 group followed by confirming deletes it: 1,000 - 500 = 500, with
        // one row left.
        rows.getChildAt(0).performLongClick()
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals("စုစုပေါင်း: 500", confirm.total())
        assertEquals(1, rows.childCount)
    }

    @Test
    fun theServersRejectionAndErrorsAreShown() {
        // A break limit of 100 on 123 in session 1 makes saving the 500 paste fail.
        backend.setBreakLimit(1, "123", 100)
        val (list, _) = paste("123 500")
        val confirm = confirmation(list)
        confirm.findViewById<View>(R.id.btnSave).performClick()
        idleUntil("the rejection") { ShadowToast.getTextOfLatestToast()?.startsWith("Error:") == true }
        assertEquals("Error: 123 over its break limit", ShadowToast.getTextOfLatestToast())

        // With every sub-user removed, the next save fails with a different error. The screen
        // stays open and nothing is stored.
        backend.subUsers.clear()
        confirm.findViewById<View>(R.id.btnSave).performClick()
        idleUntil("the error") { ShadowToast.getTextOfLatestToast() == "Error: Sub-user not found" }
        assertTrue(!confirm.isFinishing && backend.vouchers.isEmpty())
    }
}
