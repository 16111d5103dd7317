/*
 * Robolectric tests for the sub-user reports: per-number totals, the voucher list with adding to a
 * voucher on the keypad, the empty case, and the seven-day range summary. Setup gives Aung two
 * vouchers today in session 1, totalling 800 and 1,200, plus one of 5,000 yesterday. Ko has no
 * vouchers.
 */
package com.synerel.two_d_online

import android.content.Intent
import backend.BackendStandIn
import com.synerel.two_d_online.keypad.KeypadActivity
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
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class ReportsTest {
    private lateinit var backend: BackendStandIn
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * LocalDate.toString() gives yyyy-MM-dd, the same form that selectedDateOf produces.
     */
    private val today = LocalDate.now().toString()
    /**
     * The id of Aung's first voucher, which appears in its card's labels.
     */
    private var first = 0

    @Before
    fun setUp() {
        backend = startBackend()
        backend.addSession(1, "12:00 PM", 10, 500)
        val aung = backend.addSubUser(1, "Aung", commissionRate = 10, compensation = 500)
        backend.addSubUser(1, "Ko")
        first = backend.addVoucher(aung.id, 1, listOf("123" to 500, "456" to 300)).id
        backend.addVoucher(aung.id, 1, listOf("123" to 200, "789" to 1000))
        // Dated yesterday, so it stays out of today's reports and shows up only in the range
        // summary.
        backend.addVoucher(aung.id, 1, listOf("555" to 5000), date = LocalDate.now().minusDays(1).toString())
        userPrefs().edit().putInt("USER_ID", 1).putInt("SELECTED_SESSION_ID", 1).putString("SELECTED_SESSION_NAME", "12:00 PM").commit()
    }

    @After
    fun tearDown() = backend.close()

    private fun <T : androidx.activity.ComponentActivity> open(type: Class<T>, subUserId: Int, name: String, loaded: String): Pair<T, SceneDriver> {
        val intent = Intent(app, type).putExtra("sub_user_id", subUserId).putExtra("sub_user_name", name)
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        val ui = SceneDriver(activity.composeHost!!)
        // Returns once the given text appears, so the assertions never run against the loading
        // spinner.
        ui.waitUntil(loaded) { loaded in ui.texts() }
        return activity to ui
    }

    @Test
    fun gananSumsEachNumberOverTheDaysVouchers() {
        val (_, ui) = open(CombinedNumbersActivity::class.java, 1, "Aung", "2,000")
        val texts = ui.texts()
        // 123 sums to 500 + 200 = 700 across two vouchers. Numbers come out in string order, and
        // yesterday's 5,000 is left out.
        assertEquals(listOf("123", "700", "456", "300", "789", "1,000", "စုစုပေါင်း", "2,000"), texts.subList(texts.indexOf("123"), texts.indexOf("2,000") + 1))
    }

    @Test
    fun baungchaListsTheVouchersAndAddsToOneOnTheKeypad() {
        // The first card's total of 800 appearing shows that the list has loaded.
        val (list, ui) = open(VoucherListActivity::class.java, 1, "Aung", "800 ကျပ်")
        assertTrue(ui.texts().containsAll(listOf("Voucher #$first", "123 = 500, 456 = 300", "1,200 ကျပ်")))
        ui.click("ထပ်ထည့်မည် #$first")
        val started = shadowOf(list).nextStartedActivity
        // parent_user_id and session_id come from the preferences set in setUp.
        assertEquals(listOf(first, 1, 1, 1), listOf("voucher_id", "sub_user_id", "parent_user_id", "session_id").map { started.getIntExtra(it, 0) })
        assertTrue(started.getBooleanExtra("is_add_to_voucher", false))

        val keypad = Robolectric.buildActivity(KeypadActivity::class.java, started).setup().get()
        val pad = SceneDriver(keypad.composeHost!!)
        listOf("7", "8", "9", "2", "00", "OK").forEach { pad.click(it) }
        pad.waitUntil("the entry") { "စုစုပေါင်း = 200" in pad.texts() }
        pad.click("စာရင်းတင်မည်")
        pad.click("တင်မည်")
        pad.waitUntil("the items added") { keypad.isFinishing }
        assertEquals("စာရင်း 1 ခု ထပ်တိုးပြီးပါပြီ", ShadowToast.getTextOfLatestToast())
        // The first voucher's items grow from 800 to 1,000 with the added 200 entry.
        assertEquals(1000, backend.vouchers.single { it.id == first }.items.sumOf { it.second })
    }

    @Test
    fun aSubUserWithoutVouchersShowsEmptyReports() {
        // Ko, the second sub-user, has no vouchers, so the list shows its empty text and the
        // totals screen shows a total of 0.
        open(VoucherListActivity::class.java, 2, "Ko", "စာရင်းမရှိပါ")
        val (_, ui) = open(CombinedNumbersActivity::class.java, 2, "Ko", "စုစုပေါင်း")
        assertEquals("0", ui.texts().let { it[it.indexOf("စုစုပေါင်း") + 1] })
    }

    @Test
    fun akwayShowsSevenDaysEndingAtTheBaseDate() {
        backend.setWinningNumber(today, 1, "123")
        val intent = Intent(app, RangeSummaryActivity::class.java).putExtra("sub_user_id", 1).putExtra("user_id", 1).putExtra("base_date", today)
        val activity = Robolectric.buildActivity(RangeSummaryActivity::class.java, intent).setup().get()
        val ui = SceneDriver(activity.composeHost!!)
        ui.waitUntil("the range") { "စုစုပေါင်း အမြတ်" in ui.texts() }
        val texts = ui.texts()
        // The text just above the header row is the range, from six days back to today.
        assertEquals("${formatDate(LocalDate.now().minusDays(6).toString())} - ${formatDate(today)}", texts[texts.indexOf("ရက်စွဲ") - 1])
        // today: 2,000 sold, 10% commission, 700 on the winning 123 paid at 500
        assertTrue(texts.containsAll(listOf("2,000 / -348,200", "5,000 / 4,500", "0 / 0")))
        // Today's 2,000 - 200 - 700 × 500 = -348,200, plus yesterday's 5,000 less 10% = 4,500,
        // gives -343,700. Days without sales read 0 / 0.
        assertEquals("-343,700", texts[texts.indexOf("စုစုပေါင်း အမြတ်") + 1])
    }
}
