/*
 * Runs the app once against a BackendStandIn loaded from stubs/backend/seed.json. The summary
 * screen is read through SceneDriver, and the sub-user list is read by walking its RecyclerView
 * rows once three are bound. Both screens are saved as PNGs under target/screens and their texts
 * are printed. Only the first list row is asserted.
 */
package com.synerel.two_d_online

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's run: does the host's part (the backend stand-in with its seed, SummaryActivity with a
 * USER_ID), then starts the launcher screen, prints what the screens show and writes screenshots.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-mdpi")
class RunExampleTest {
    /**
     * The path is relative, so the screenshots land under whatever working directory the test runs
     * in.
     */
    private val screens = File("target/screens")

    @Test
    fun startsTheAppAgainstTheSeededBackend() = startBackend().use { backend ->
        backend.loadSeed(JSONObject(File("stubs/backend/seed.json").readText()))
        val app = RuntimeEnvironment.getApplication()

        // setup() takes the activity through create, start and resume before composeHost is read,
        // and the !! fails the test if there is still no host.
        val summary = Robolectric.buildActivity(SummaryActivity::class.java, Intent(app, SummaryActivity::class.java).putExtra("USER_ID", 1)).setup().get()
        val ui = SceneDriver(summary.composeHost!!)
        ui.waitUntil("the summary card") { "စုစုပေါင်းရောင်းကြေး" in ui.texts() }
        ui.screenshot(File(screens, "summary.png"))
        println("SummaryActivity: " + ui.texts())

        val list = Robolectric.buildActivity(SubUserListActivity::class.java).setup().get()
        val rows = list.findViewById<RecyclerView>(R.id.recyclerView)
        // The rows are bound after background loading, so the main Looper is run until the three
        // rows expected from the seed are attached.
        idleUntil("the sub-user list") { rows.childCount == 3 }
        val decor = list.window.decorView
        // The decor view was measured at the w400dp-h800dp-mdpi size during setup(), so its width
        // and height are non-zero, as createBitmap requires.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        screens.mkdirs()
        File(screens, "sub_user_list.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Each row becomes the texts of its TextViews in layout order, joined by " | ", which is
        // the format the assertion matches.
        val shown = (0 until rows.childCount).map { texts(rows.getChildAt(it)).joinToString(" | ") }
        println("SubUserListActivity:\n" + shown.joinToString("\n"))
        // startsWith leaves room for further texts in the row. The figures are a 10% commission on
        // 800 giving 80, and 800 - 80 = 720 net.
        assertTrue(shown.toString(), shown[0].startsWith("ID NO: 1 | Aung Aung | 10% | 800 | 80 | 720"))
    }

    /**
     * A depth-first walk that collects the text of every TextView, subclasses included. Views that
     * are neither a TextView nor a ViewGroup add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
