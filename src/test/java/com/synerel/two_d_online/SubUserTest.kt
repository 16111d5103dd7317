/*
 * Exercises the sub-user list, the add and edit screen and the row menu against a BackendStandIn
 * seeded with two sessions, two sub-users of user 1 and one of user 2. User 1 is stored as
 * USER_ID. Row actions open the popup from a row's edit button and invoke the chosen item's
 * listener directly. Saves are confirmed by waiting for the activity to finish and then reading
 * backend.subUsers. Toasts are matched by their exact text, and an inactive-account flag in
 * UserPrefs is shown to block add, edit, delete and save.
 */
package com.synerel.two_d_online

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SubUserTest {
    private lateinit var backend: BackendStandIn
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        backend = startBackend()
        backend.addSession(1, "12:00 PM", 10, 500)
        backend.addSession(2, "4:30 PM", 10, 500)
        // Aung's vouchers are 1000 + 500 in session 1 and 2000 in session 2, so all sessions total
        // 3500 and session 2 alone gives 2000. pw1 is what the long-press copy must contain.
        val aung = backend.addSubUser(1, "Aung", commissionRate = 10, password = "pw1")
        backend.addSubUser(1, "Aung Min", commissionRate = 5)
        // This sub-user belongs to user 2, so user 1's list holds two rows, not three.
        backend.addSubUser(2, "Other agent's")
        backend.addVoucher(aung.id, 1, listOf("123" to 1000, "456" to 500))
        backend.addVoucher(aung.id, 2, listOf("789" to 2000))
        // This is the USER_ID the list activity reads. No session is selected, so the totals cover
        // every session.
        userPrefs().edit().putInt("USER_ID", 1).commit()
    }

    @After
    fun tearDown() = backend.close()

    private fun openList(): Pair<SubUserListActivity, RecyclerView> {
        val activity = Robolectric.buildActivity(SubUserListActivity::class.java).setup().get()
        val rows = activity.findViewById<RecyclerView>(R.id.recyclerView)!!
        // Rows are bound after background loading, so this waits for user 1's two sub-users.
        idleUntil("the list") { rows.childCount == 2 }
        return activity to rows
    }

    /**
     * getChildAt counts attached child views, not adapter positions.
     */
    private fun RecyclerView.text(row: Int, id: Int) = getChildAt(row).findViewById<TextView>(id).text.toString()

    /**
     * The matching item is fired through the popup's listener rather than by clicking the menu
     * view. first() throws if no item has that title.
     */
    private fun popupItem(rows: RecyclerView, row: Int, title: String) {
        rows.getChildAt(row).findViewById<android.view.View>(R.id.btnEdit).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == title }
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
    }

    @Test
    fun listShowsTheUsersSubUsersWithTheirTotals() {
        val (_, rows) = openList()
        assertEquals("ID NO: 1", rows.text(0, R.id.tvId))
        assertEquals("Aung", rows.text(0, R.id.tvName))
        assertEquals("10%", rows.text(0, R.id.tvCommissionRate))
        // The total is 1000 + 500 + 2000 = 3500, the commission is 10% of that, 350, and the net
        // is 3500 - 350 = 3150, all shown with comma grouping.
        assertEquals(listOf("3,500", "350", "3,150"), listOf(R.id.tvTotal, R.id.tvCommissionAmt, R.id.tvNet).map { rows.text(0, it) })
    }

    @Test
    fun withoutUserIdTheListSaysSoAndCloses() {
        userPrefs().edit().clear().commit()
        val activity = Robolectric.buildActivity(SubUserListActivity::class.java).create().get() // finish() in onCreate skips the rest of the lifecycle
        assertEquals("User ID not found", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun searchPrefersTheExactNameThenAnyNameContainingIt() {
        val (activity, rows) = openList()
        val search = activity.findViewById<TextView>(R.id.etSearchName)
        // Setting the text filters the list at once. "aung" equals the name Aung when case is
        // ignored, so Aung Min is hidden even though it also contains the text.
        search.text = "aung"
        assertEquals(listOf("Aung"), (0 until rows.childCount).map { rows.text(it, R.id.tvName) })
        // No name equals MIN, so the search falls back to names containing it, ignoring case.
        search.text = "MIN"
        assertEquals(listOf("Aung Min"), (0 until rows.childCount).map { rows.text(it, R.id.tvName) })
    }

    @Test
    fun resumingReloadsWithTheCurrentSession() {
        val controller = Robolectric.buildActivity(SubUserListActivity::class.java).setup()
        val rows = controller.get().findViewById<RecyclerView>(R.id.recyclerView)!!
        // With no session selected, the first row totals both sessions' vouchers, 3500.
        idleUntil("all sessions' totals") { rows.childCount == 2 && rows.text(0, R.id.tvTotal) == "3,500" }
        userPrefs().edit().putInt("SELECTED_SESSION_ID", 2).commit()
        // pause then resume runs onResume again, which reloads the rows with session 2 selected
        // and its single 2000 voucher.
        controller.pause().resume()
        idleUntil("session 2's totals") { rows.text(0, R.id.tvTotal) == "2,000" }
    }

    @Test
    fun addShowsTheNextIdAndSavesANewSubUser() {
        val (list, _) = openList()
        list.findViewById<android.view.View>(R.id.fabAdd).performClick()
        val started = shadowOf(list).nextStartedActivity
        // The add screen learns its parent user only through this extra.
        assertEquals(1, started.getIntExtra("parent_user_id", 0))

        val add = Robolectric.buildActivity(AddSubUserActivity::class.java, started).setup().get()
        val nextId = add.findViewById<TextView>(R.id.tvNextId)
        // The next id arrives from background work. 3 follows display ids 1 and 2 held by user 1's
        // sub-users.
        idleUntil("next id") { nextId.text == "3" }
        add.findViewById<TextView>(R.id.etUsername).text = "Kyaw"
        add.findViewById<TextView>(R.id.etCommission).text = "12"
        add.findViewById<TextView>(R.id.etPassword).text = "secret"
        add.findViewById<android.view.View>(R.id.btnSave).performClick()
        idleUntil("saved") { add.isFinishing }
        val kyaw = backend.subUsers.single { it.username == "Kyaw" }
        // The new sub-user gets display id 3 and the typed rate and password, and its compensation
        // is 500 although no field on the screen sets it.
        assertEquals(listOf(1, 3, 12, 500, "secret"), listOf(kyaw.parentUserId, kyaw.displayId, kyaw.commissionRate, kyaw.compensation, kyaw.password))
    }

    @Test
    fun saveRefusesAnEmptyNameARateOutOfRangeAndAnInactiveAccount() {
        // Started with only parent_user_id and no sub-user extras.
        val add = Robolectric.buildActivity(AddSubUserActivity::class.java, Intent(app, AddSubUserActivity::class.java).putExtra("parent_user_id", 1)).setup().get()
        val save = add.findViewById<android.view.View>(R.id.btnSave)
        add.findViewById<TextView>(R.id.etCommission).text = "10"
        // The empty name is refused first, so the valid commission of 10 makes no difference.
        save.performClick()
        assertEquals("အမည်ထည့်ပေးပါ", ShadowToast.getTextOfLatestToast())
        add.findViewById<TextView>(R.id.etUsername).text = "Kyaw"
        // 101 is just past the 0 to 100 range that the message names.
        add.findViewById<TextView>(R.id.etCommission).text = "101"
        save.performClick()
        assertEquals("ကော်မရှင် 0-100 အတွင်း ဖြစ်ရမည်", ShadowToast.getTextOfLatestToast())
        // Name and rate are now valid, so only the flag, read from UserPrefs at click time, can
        // stop the save.
        userPrefs().edit().putBoolean("USER_ACCOUNT_IS_ACTIVE", false).commit()
        add.findViewById<TextView>(R.id.etCommission).text = "10"
        save.performClick()
        assertEquals("သင့်အကောင့်ကို ယာယီပိတ်ထားပါသည်", ShadowToast.getTextOfLatestToast())
        // The condition is always true, so this is one Looper pass that lets any request started
        // by a save reach the backend before the check.
        idleUntil("nothing sent") { true }
        assertTrue(backend.subUsers.none { it.username == "Kyaw" })
        assertTrue(!add.isFinishing)
    }

    @Test
    fun editOpensTheRowsValuesAndSavesThemById() {
        val (list, rows) = openList()
        popupItem(rows, 1, "ပြင်ဆင်မည်")
        // The edit screen is built from the intent the menu item started, which carries the row's
        // values.
        val edit = Robolectric.buildActivity(AddSubUserActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        assertEquals("Aung Min", edit.findViewById<TextView>(R.id.etUsername).text.toString())
        assertEquals("5", edit.findViewById<TextView>(R.id.etCommission).text.toString())
        // When editing, tvNextId shows the row's own display id, not the next free one.
        assertEquals("2", edit.findViewById<TextView>(R.id.tvNextId).text.toString())
        edit.findViewById<TextView>(R.id.etCommission).text = "7"
        edit.findViewById<android.view.View>(R.id.btnSave).performClick()
        idleUntil("saved") { edit.isFinishing }
        // The save goes by id, so Aung Min's row is changed in place; single() would fail on a
        // duplicate.
        assertEquals(7, backend.subUsers.single { it.username == "Aung Min" }.commissionRate)
    }

    @Test
    fun deleteAsksThenDeletesAndReloads() {
        val (_, rows) = openList()
        popupItem(rows, 1, "ဖျက်မည်")
        // Confirming the dialog deletes on the backend, and the list reloads down to one row.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil("the list reloaded") { rows.childCount == 1 }
        assertTrue(backend.subUsers.none { it.username == "Aung Min" })
    }

    @Test
    fun anInactiveAccountRefusesAddEditAndDelete() {
        // The flag is set before opening, yet the list still loads its rows; only the actions
        // refuse.
        userPrefs().edit().putBoolean("USER_ACCOUNT_IS_ACTIVE", false).commit()
        val (list, rows) = openList()
        list.findViewById<android.view.View>(R.id.fabAdd).performClick()
        assertEquals("သင့်အကောင့်ကို ယာယီပိတ်ထားပါသည်", ShadowToast.getTextOfLatestToast())
        // The reset makes sure each following assertion sees the toast from its own action.
        ShadowToast.reset()
        popupItem(rows, 0, "ပြင်ဆင်မည်")
        assertEquals("သင့်အကောင့်ကို ယာယီပိတ်ထားပါသည်", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        popupItem(rows, 0, "ဖျက်မည်")
        assertEquals("သင့်အကောင့်ကို ယာယီပိတ်ထားပါသည်", ShadowToast.getTextOfLatestToast())
        // No activity was started and no confirm dialog was built, so each refusal happened before
        // its action.
        assertNull(shadowOf(list).nextStartedActivity)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun longPressCopiesTheAccount() {
        val (_, rows) = openList()
        rows.getChildAt(0).performLongClick()
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        // contains() is used on the copied text, but the spacing after "AGENT ID:" must still
        // match exactly.
        assertTrue(clip, clip.contains("AGENT ID:              1") && clip.contains("Aung") && clip.contains("pw1"))
    }
}
