/*
 * Checks the store objects and AppState against a BackendStandIn seeded with two sessions and a
 * closed number 777 in session 1. Sales times, winning numbers and closed numbers are read from
 * the backend first. The test then points backend.url at a port nothing listens on. Sales times
 * and winning numbers keep answering from what was kept locally, while a failed closed-number
 * fetch only shows toasts. AppState is checked for picking up rates, totals, customers and lists
 * once preferences select a user and session.
 */
package com.synerel.two_d_online

import androidx.recyclerview.widget.RecyclerView
import backend.BackendStandIn
import com.synerel.two_d_online.ledger.AppState
import com.synerel.two_d_online.ledger.Customer
import com.synerel.two_d_online.store.CloseNumberStore
import com.synerel.two_d_online.store.SalesTimeStore
import com.synerel.two_d_online.store.WinningNumberStore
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
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private lateinit var backend: BackendStandIn
    /**
     * This is a getter, so each use asks Robolectric for the current test's application.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // startBackend also clears the sales-time cache, so sessions from an earlier test are not
        // reused.
        backend = startBackend()
        // The two numbers after the name come back as commission rate and multiplier. Session 2's
        // 12 and 550 are what AppState reports once that session is selected.
        backend.addSession(1, "12:00 PM", 10, 500)
        backend.addSession(2, "4:30 PM", 12, 550)
        backend.closeNumber(1, "777")
    }

    @After
    fun tearDown() = backend.close()

    /** The backend stops answering: nothing listens where the app points. */
    private fun backendDown() = System.setProperty("backend.url", "http://127.0.0.1:1/backend/")

    @Test
    fun salesTimesComeFromTheBackendAndFallBackToTheLocalList() {
        // Ids arrive as strings, each paired with its seeded multiplier.
        assertEquals(listOf("1" to 500, "2" to 550), SalesTimeStore.fetchSalesTimesFromBackend(ctx).map { it.id to it.multiplier })
        backendDown()
        // With the backend unreachable, the names of the sessions fetched a line earlier are still
        // returned.
        assertEquals(listOf("12:00 PM", "4:30 PM"), SalesTimeStore.fetchSalesTimesFromBackend(ctx).map { it.name })
        SalesTimeStore.saveSalesTimes(ctx, listOf(SalesTime("9", "Evening", 5.0, 80)))
        SalesTimeStore.addSalesTime(ctx, SalesTime("10", "Night", 6.0, 90))
        SalesTimeStore.deleteSalesTime(ctx, "9")
        // Clearing the cache makes the next, failing fetch fall back to the list saved locally.
        // That list went from [9] to [9, 10] to [10].
        SalesTimeStore.clearCache()
        assertEquals(listOf("10" to 90), SalesTimeStore.fetchSalesTimesFromBackend(ctx).map { it.id to it.multiplier })
    }

    @Test
    fun winningNumbersComeFromTheBackendThenFromTheLocalCache() {
        backend.setWinningNumber("2026-01-01", 1, "123")
        // This read keeps the value locally, which is what lets the same read succeed after the
        // backend goes down.
        assertEquals("123", WinningNumberStore.getWinningNumber(ctx, "2026-01-01", "1"))
        backendDown()
        assertEquals("123", WinningNumberStore.getWinningNumber(ctx, "2026-01-01", "1"))
        // A date that was never fetched or saved reads as an empty string, not null.
        assertEquals("", WinningNumberStore.getWinningNumber(ctx, "2026-01-02", "1"))
        WinningNumberStore.saveWinningNumber(ctx, "2026-01-02", "0", "999")
        assertEquals("999", WinningNumberStore.getWinningNumber(ctx, "2026-01-02", "0"))
        WinningNumberStore.deleteWinningNumber(ctx, "2026-01-01", "1")
        // Deleting the only number of a date drops the date entry, leaving just the date saved
        // while offline.
        assertEquals(mapOf("2026-01-02" to mapOf("0" to "999")), WinningNumberStore.getAllWinningNumbers(ctx))
    }

    @Test
    fun closedNumbersSplitTheEntriesAndAFailedFetchLetsNothingThrough() {
        // 777 is closed in setUp. It appears twice so the split can be seen to keep duplicates
        // entry by entry.
        val entries = listOf(CloseNumberStore.Entry("777", 100), CloseNumberStore.Entry("123", 200), CloseNumberStore.Entry("777", 50))
        var split: Pair<List<String>, List<String>>? = null
        // Both calls answer through callbacks after background work, so the results are caught in
        // vars and awaited with idleUntil.
        CloseNumberStore.checkEntriesForClosedNumbers(ctx, entries) { allowed, blocked -> split = allowed.map { it.number } to blocked.map { it.number } }
        var resolved: List<String>? = null
        CloseNumberStore.resolveEntries(ctx, entries) { kept -> resolved = kept.map { it.number } }
        idleUntil("both answers") { split != null && resolved != null }
        assertEquals(listOf("123") to listOf("777", "777"), split)
        // resolveEntries hands on only the allowed entries.
        assertEquals(listOf("123"), resolved)

        backendDown()
        var answered = false
        // Both calls try the unreachable backend. Each failure shows its own toast, hence the
        // count of two, and neither callback runs.
        CloseNumberStore.forceRefresh(ctx) { answered = true }
        CloseNumberStore.checkEntriesForClosedNumbers(ctx, entries) { _, _ -> answered = true }
        idleUntil("both errors") { ShadowToast.shownToastCount() == 2 }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Network Error"))
        assertFalse(answered)
        // After the failed refresh, 777 is no longer reported closed, so nothing is marked as
        // allowed only because neither callback above ran.
        assertFalse(CloseNumberStore.isClosedNumber("777"))
    }

    @Test
    fun appStateReadsRatesTotalsCustomersAndListsFromTheStores() {
        // Created before any preference is set, when no user or session is selected and its rates
        // read 10 and 80.
        val state = AppState()
        assertEquals(10 to 80f, state.settings.commissionRate to state.settings.compensationRate)

        val aung = backend.addSubUser(1, "Aung")
        backend.addVoucher(aung.id, 2, listOf("789" to 1000))
        backend.addVoucher(aung.id, 2, listOf("789" to 500, "123" to 100))
        backend.addVoucher(aung.id, 1, listOf("789" to 7000))
        // Loads the sessions into SalesTimeStore so AppState can find session 2's rates.
        SalesTimeStore.fetchSalesTimesFromBackend(ctx)
        // commit() writes synchronously, so the AppState reads below already see user 1 and
        // session 2.
        userPrefs().edit().putInt("USER_ID", 1).putInt("SELECTED_SESSION_ID", 2).commit()
        // The same AppState instance now reports session 2's 12 and 550, so settings are read on
        // each access, not fixed at construction.
        assertEquals(12 to 550f, state.settings.commissionRate to state.settings.compensationRate)
        assertEquals(LocalDate.now().toString(), state.currentDateString)
        // Only session 2's vouchers count. 789 sums 1000 + 500 = 1500 and 123 gives 100, while the
        // 7000 in session 1 is left out.
        assertEquals(mapOf("789" to 1500, "123" to 100), state.aggregatedNumbersForToday)

        // customers is checked only after the list activity has loaded its one sub-user, and the
        // wait for that row waits for that load.
        val list = Robolectric.buildActivity(SubUserListActivity::class.java).setup().get()
        idleUntil("the sub-users") { list.findViewById<RecyclerView>(R.id.recyclerView)!!.childCount == 1 }
        assertEquals(listOf(Customer(aung.id.toString(), "Aung", 0f)), state.customers)
        // allLists holds each voucher across both sessions in the order added. Their totals are
        // 1000, 500 + 100 = 600 and 7000, each labelled with its session name.
        assertEquals(listOf(1000, 600, 7000), state.allLists.map { it.totalAmount })
        assertEquals(listOf("4:30 PM", "4:30 PM", "12:00 PM"), state.allLists.map { it.time })
    }
}
