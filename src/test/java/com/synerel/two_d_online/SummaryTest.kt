/*
 * Opens SummaryActivity's Compose screen against a BackendStandIn holding vouchers for user 1's
 * sub-user Aung, a voucher of user 2's sub-user, and winning number 123 for today in session 1.
 * The screen is read through SceneDriver as one flat list of texts, where a figure is the text
 * right after its label. Session 1's sales, commission, payouts and result are checked first. Then
 * the test switches to session 2 by tapping session names and checks both the new figures and the
 * selection saved to UserPrefs.
 */
package com.synerel.two_d_online

import android.content.Intent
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
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class SummaryTest {
    private lateinit var backend: BackendStandIn
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        backend = startBackend()
        // tutRatio 10 is what appears as the 10% row for tut; session 2 passes no such value.
        backend.addSession(1, "12:00 PM", 10, 500, tutRatio = 10)
        backend.addSession(2, "4:30 PM", 12, 550)
        val aung = backend.addSubUser(1, "Aung")
        backend.addVoucher(aung.id, 1, listOf("123" to 500, "132" to 200, "456" to 300))
        backend.addVoucher(aung.id, 2, listOf("789" to 2000))
        // 9000 on 123 belongs to user 2's sub-user and must not count toward user 1's totals.
        backend.addVoucher(backend.addSubUser(2, "Other agent's").id, 1, listOf("123" to 9000))
        backend.setWinningNumber(LocalDate.now().toString(), 1, "123")
    }

    @After
    fun tearDown() = backend.close()

    private fun open(intent: Intent): SceneDriver {
        val activity = Robolectric.buildActivity(SummaryActivity::class.java, intent).setup().get()
        return SceneDriver(activity.composeHost!!)
    }

    /**
     * Returns the text that follows a label. A missing label makes indexOf return -1, so the first
     * text on screen is returned.
     */
    private fun SceneDriver.row(label: String): String = texts().let { it[it.indexOf(label) + 1] }

    @Test
    fun showsTheSeededSessionsFiguresAndReloadsForAnotherSession() {
        val ui = open(Intent(app, SummaryActivity::class.java).putExtra("USER_ID", 1))
        ui.waitUntil("the summary") { "စုစုပေါင်းရောင်းကြေး" in ui.texts() }
        assertEquals(1, userPrefs().getInt("USER_ID", 0))
        // Session 1: sales are 500 + 200 + 300 = 1000 and commission 100. 123 won at 500%, 500 ×
        // 500 = 250,000, and the 200 on 132 pays 2,000 as tut. The result is 1000 - 100 - 250,000
        // - 2,000 = -251,100.
        assertTrue(ui.texts().containsAll(listOf("123", "( 12:00 PM )", "အရှုံး", "- 251,100 ကျပ်")))
        assertEquals("1,000 ကျပ်", ui.row("စုစုပေါင်းရောင်းကြေး"))
        assertEquals("100 ကျပ်", ui.row("ကော်မရှင်ခ ( 10% )"))
        assertEquals("250,000 ( 500 ဘိုး )", ui.row("ဒဲ့ ( 500% )"))
        assertEquals("2,000 ( 200 ဘိုး )", ui.row("တွတ် ( 10% )"))

        // The current session name is tapped first, and 4:30 PM must then be on screen for node()
        // to find it.
        ui.click("12:00 PM")
        ui.click("4:30 PM")
        // Session 2 sold 2000 at 12% commission, 240, with no winning number set, shown as ---.
        // The result is a profit of 2000 - 240 = 1,760.
        ui.waitUntil("session 2") { "ကော်မရှင်ခ ( 12% )" in ui.texts() }
        assertEquals(2, userPrefs().getInt("SELECTED_SESSION_ID", 0))
        assertEquals("4:30 PM", userPrefs().getString("SELECTED_SESSION_NAME", null))
        assertEquals("2,000 ကျပ်", ui.row("စုစုပေါင်းရောင်းကြေး"))
        assertTrue(ui.texts().containsAll(listOf("---", "အမြတ်", "+ 1,760 ကျပ်")))
    }

    @Test
    fun withoutAUserIdItSaysSo() {
        userPrefs().edit().clear().commit()
        val ui = open(Intent(app, SummaryActivity::class.java))
        // Cleared preferences and an intent without the extra leave no USER_ID anywhere, so a
        // message takes the place of the figures.
        ui.waitUntil("the message") { "USER_ID မရှိသေးပါ" in ui.texts() }
    }
}
