/*
 * Tests KeypadActivity's entry screen and its input helpers against a BackendStandIn with session
 * 1 and sub-user Aung. The screen tests open the activity with the sub-user and session as extras
 * and press keys by their labels through SceneDriver. They follow the running total line and
 * submit, then compare the single voucher saved in the backend entry by entry. The other tests
 * call DigitInputHandler, KeypadActionHandler and expandToEntries directly with their own Compose
 * state holders. They fix how keywords split digits between number and amount, how reverse expands
 * orders and amounts, and what the delete keys clear.
 */
package com.synerel.two_d_online.keypad

import android.app.AlertDialog
import android.content.Intent
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import backend.BackendStandIn
import com.synerel.two_d_online.SceneDriver
import com.synerel.two_d_online.clickDialogButton
import com.synerel.two_d_online.startBackend
import com.synerel.two_d_online.userPrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class KeypadTest {
    private lateinit var backend: BackendStandIn
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        backend = startBackend()
        backend.addSession(1, "12:00 PM", 10, 500)
        backend.addSubUser(1, "Aung")
        // User 1 and session 1 are stored as selected, while the account and session flags are
        // left unset.
        userPrefs().edit().putInt("USER_ID", 1).putInt("SELECTED_SESSION_ID", 1).commit()
    }

    @After
    fun tearDown() = backend.close()

    private fun open(): Pair<KeypadActivity, SceneDriver> {
        val intent = Intent(app, KeypadActivity::class.java).putExtra("sub_user_id", 1).putExtra("sub_user_name", "Aung")
            .putExtra("parent_user_id", 1).putExtra("session_id", 1).putExtra("session_name", "12:00 PM")
        val activity = Robolectric.buildActivity(KeypadActivity::class.java, intent).setup().get()
        val ui = SceneDriver(activity.composeHost!!)
        // The title joins the sub-user name and session name taken from the extras.
        ui.waitUntil("the screen") { "Aung (12:00 PM)" in ui.texts() }
        return activity to ui
    }

    private fun SceneDriver.press(vararg keys: String) = keys.forEach { click(it) }
    private fun SceneDriver.total(amount: Int) = waitUntil("total $amount") { "စုစုပေါင်း = $amount" in texts() }
    /**
     * The first label opens submission and the second confirms it. A saved voucher finishes the
     * activity.
     */
    private fun SceneDriver.submit(activity: KeypadActivity) {
        click("စာရင်းတင်မည်")
        click("တင်မည်")
        waitUntil("the voucher saved") { activity.isFinishing }
    }

    @Test
    fun typedEntriesAreSubmittedAsOneVoucher() {
        val (activity, ui) = open()
        // 123 takes the first three digits, the fourth starts the amount, and "00" appends two
        // zeros, so 5 becomes 500.
        ui.press("1", "2", "3", "5", "00", "OK")
        ui.total(500)
        // R marks reverse, and the slash switches to a second amount. 456 gets 100 and its five
        // other orderings 50 each: 100 + 5 × 50 = 350, making 850.
        ui.press("4", "5", "6", "R", "1", "00", "/", "5", "0", "OK")
        ui.total(850)
        ui.press("7", "8", "9", "2", "/", "R", "00", "OK") // R takes the slash back: the digits go on the amount
        // Only 789 at 200 is added: 850 + 200 = 1050.
        ui.total(1050)
        ui.submit(activity)
        // All three presses end up in one voucher.
        assertEquals(
            mapOf("123" to 500, "456" to 100, "465" to 50, "546" to 50, "564" to 50, "645" to 50, "654" to 50, "789" to 200),
            backend.vouchers.single().items.toMap()
        )
    }

    @Test
    fun removingARowOrClearingAllKeepsTotalAndBatchesInStep() {
        val (activity, ui) = open()
        ui.press("1", "2", "3", "5", "00", "OK")
        ui.total(500)
        // With this keyword, 45 and amount 10 expand to 045 through 945, ten rows of 10, adding
        // 100 to the total.
        ui.press("ရှေ့စီးရီး", "4", "5", "1", "0", "OK")
        ui.total(600)
        // Removing 945 takes 10 off the total and leaves its key in localPendingAmounts at 0
        // rather than dropping it.
        ui.longClick("945") // the newest row, which the list has scrolled to
        ui.total(590)
        assertEquals(0, activity.localPendingAmounts["945"])
        ui.submit(activity)
        // The voucher keeps entry order, with 945 gone.
        assertEquals(listOf("123" to 500) + (0..8).map { "${it}45" to 10 }, backend.vouchers.single().items)

        // A second activity on the same backend, this time to clear everything before submitting.
        val (again, ui2) = open()
        ui2.press("1", "2", "3", "5", "00", "OK")
        ui2.total(500)
        ui2.click("အားလုံးဖျက်")
        ui2.total(0)
        assertTrue(again.localPendingAmounts.isEmpty())
        ui2.click("စာရင်းတင်မည်")
        ui2.click("တင်မည်")
        // An empty list is not submitted; a toast is the only result.
        assertEquals("စာရင်းထည့်ပါ", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aBreakLimitCutsThenRefusesAndClosedNumbersAreBlocked() {
        // The limit caps 123 at 300 in session 1. 777 is closed, and 9 is closed as a front digit.
        backend.setBreakLimit(1, "123", 300)
        backend.closeNumber(1, "777")
        backend.closeFront(1, "9")
        val (activity, ui) = open()
        // the activity loads the limits, closed and front numbers in the background
        fun loaded(name: String) = KeypadActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(activity).toString() !in setOf("[]", "{}")
        // The private fields are read by reflection, and a collection whose toString is not empty
        // counts as loaded, so the presses below meet the limits.
        ui.waitUntil("the limits") { listOf("breakAmounts", "closedNumbers", "frontNumbers").all(::loaded) }
        ui.press("1", "2", "3", "5", "00", "OK")
        // 500 on 123 exceeds the 300 limit. A dialog offers the cut, and accepting it keeps 300.
        ui.waitUntil("the cut") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        ui.total(300)
        // With 300 already taken, a further 100 on 123 is refused by a dialog naming number and
        // amount.
        ui.press("1", "2", "3", "1", "00", "OK")
        ui.waitUntil("the refusal") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals("123 100 သည် ဘရိတ် Limit ပြည့်နေပါသည်", org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        // 777 is closed, so its dialog message starts with the number and nothing is added; the
        // total stays 300.
        ui.press("7", "7", "7", "1", "00", "OK")
        ui.waitUntil("the closed number") { org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.startsWith("777") }
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        ui.total(300)

        var answer: Pair<Boolean, String>? = null
        // Called directly: 912 starts with the closed front digit 9, so the callback gets ok false
        // and the front-number message.
        activity.checkBreakLimitForNumber("912", 100) { ok, _, message, _ -> answer = ok to message }
        assertEquals(false to "912 သည် ထိပ်ပိတ်ထားသော ဂဏန်းဖြစ်ပါသည်", answer)
    }

    @Test
    fun submitIsRefusedForAnInactiveAccountOrAClosedSession() {
        val (_, ui) = open()
        ui.press("1", "2", "3", "5", "00", "OK")
        ui.total(500)
        // The flag is read at submit time, so changing it after typing is enough.
        userPrefs().edit().putBoolean("USER_ACCOUNT_IS_ACTIVE", false).commit()
        ui.click("စာရင်းတင်မည်")
        ui.click("တင်မည်")
        assertEquals("သင့်အကောင့်ကို ယာယီပိတ်ထားပါသည်", ShadowToast.getTextOfLatestToast())
        // With the account active again, the closed session flag is what refuses the submit.
        userPrefs().edit().putBoolean("USER_ACCOUNT_IS_ACTIVE", true).putBoolean("SELECTED_SESSION_IS_ACTIVE", false).commit()
        ui.click("စာရင်းတင်မည်")
        ui.click("တင်မည်")
        assertEquals("ရောင်းချိန်ကို ပိတ်ထားပါသည်", ShadowToast.getTextOfLatestToast())
        // Neither refused submit reached the backend.
        assertTrue(backend.vouchers.isEmpty())
    }

    @Test
    fun keywordsSetHowManyDigitsTheNumberTakesAndWhatItExpandsTo() {
        val field = mutableStateOf(ActiveField.Number)
        val keyword = mutableStateOf<String?>(null)
        val number = mutableStateOf("")
        val amount = mutableStateOf("")
        // Only the holders kept in vals are read back. The handler is invoked once per key.
        val typing = DigitInputHandler(field, keyword, number, mutableStateOf(true), amount, mutableStateOf(false), mutableStateOf(""))
        fun type(word: String?, digits: String): Pair<String, String> {
            keyword.value = word; field.value = ActiveField.Number; number.value = ""; amount.value = ""
            digits.forEach { typing(it.toString()) }
            return number.value to amount.value
        }
        // With no keyword the number takes three digits and the rest goes to the amount. Keywords
        // change that count to two, one, or all four digits, leaving the amount empty in the last
        // case.
        assertEquals("123" to "4", type(null, "1234"))
        assertEquals("12" to "34", type("ရှေ့စီးရီး", "1234"))
        assertEquals("1" to "234", type("ထိပ်", "1234"))
        assertEquals("1234" to "", type("ခွေ", "1234"))

        val counts = mapOf(
            "ရှေ့စီးရီး" to ("12" to 10), "လယ်စီးရီး" to ("12" to 10), "နောက်စီးရီး" to ("12" to 10), "ဘရိတ်" to ("4" to 100),
            "ထွိုင်" to ("" to 10), "ထိပ်" to ("3" to 100), "လယ်" to ("3" to 100), "နောက်" to ("3" to 100), "အပါ" to ("5" to 271),
            "ရာပြည်." to ("" to 9), "ရှေ့ပူး" to ("" to 90), "နောက်ပူး" to ("" to 90), "အခွ" to ("" to 90)
        )
        // Each keyword must expand its number at amount 100 to the listed count. For example, "5"
        // gives 271, the 1000 three-digit numbers minus the 9 × 9 × 9 = 729 without a 5.
        counts.forEach { (word, input) -> assertEquals(word, input.second, expandToEntries(input.first, word, 100, 0, false, false).size) }
        // This series keyword puts each digit 0 to 9 in front of 12.
        assertEquals((0..9).map { "${it}12" }, expandToEntries("12", "ရှေ့စီးရီး", 100, 0, false, false).map { it.first })
        assertTrue(expandToEntries("3", "ထိပ်", 100, 0, false, false).all { it.first.startsWith("3") })
    }

    @Test
    fun reverseGivesEveryOrderingAtOneOrTwoAmounts() {
        // Reverse without a second amount gives all 6 orderings of 456 at the full 100.
        assertEquals(List(6) { 100 }, expandToEntries("456", null, 100, 0, true, false).map { it.second })
        // With a second amount, the typed 456 keeps 100 and the other five get 50. Sorting makes
        // the check independent of the order produced.
        assertEquals(listOf("456" to 100) + listOf("465", "546", "564", "645", "654").map { it to 50 },
            expandToEntries("456", null, 100, 50, true, true).sortedBy { it.first })
        // A repeated digit leaves 3 distinct orderings of 112: 112, 121 and 211.
        assertEquals(3, expandToEntries("112", null, 100, 0, true, false).size)
        // Without a keyword, a two-digit number expands to nothing.
        assertEquals(emptyList<Pair<String, Int>>(), expandToEntries("12", null, 100, 0, false, false))
    }

    @Test
    fun deleteTakesOneDigitOfTheActiveFieldAndDeleteAllStartsOver() {
        val field = mutableStateOf(ActiveField.Number)
        val number = mutableStateOf("12")
        val amount = mutableStateOf("500")
        val reverse = mutableStateOf("50")
        val editingReverse = mutableStateOf(false)
        val isReverse = mutableStateOf(true)
        val keyword = mutableStateOf<String?>("ထိပ်")
        val keys = KeypadActionHandler(app, field, number, editingReverse, reverse, amount, isReverse, keyword, mutableStateOf(true),
            mutableStateOf(""), null, mutableStateListOf(), mutableStateListOf(), mutableStateOf(true), mutableStateOf(0))
        // DELETE removes the last digit of the field that is active.
        keys("DELETE")
        assertEquals("1", number.value)
        field.value = ActiveField.Amount
        keys("DELETE")
        assertEquals("50", amount.value)
        editingReverse.value = true
        // While editingReverse is set, DELETE trims the reverse amount and leaves the amount
        // alone.
        keys("DELETE")
        assertEquals("5" to "50", reverse.value to amount.value)
        // DELETE_ALL resets the typing state, including reverse and the keyword, back to the
        // number field.
        keys("DELETE_ALL")
        assertEquals(listOf("", "", ""), listOf(number.value, amount.value, reverse.value))
        assertEquals(ActiveField.Number, field.value)
        assertFalse(isReverse.value || editingReverse.value)
        assertEquals(null, keyword.value)
    }
}
