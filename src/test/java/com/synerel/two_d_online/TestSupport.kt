/*
 * Shared helpers for the Robolectric tests: starting a BackendStandIn and pointing the app at it,
 * reaching UserPrefs, and running the main Looper until a condition holds. SceneDriver reads and
 * drives a Compose scene through its merged semantics tree. It pumps frames before each read,
 * touch or screenshot so that state changed by background results is on screen. Both waits poll
 * until a deadline and throw an AssertionError naming what was awaited.
 */
package com.synerel.two_d_online

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import androidx.activity.compose.ComposeHost
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import backend.BackendStandIn
import com.synerel.two_d_online.store.SalesTimeStore
import org.jetbrains.skia.EncodedImageFormat
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Starts a backend stand-in on a free port and points the app at it. */
fun startBackend(): BackendStandIn = BackendStandIn().also {
    // The app finds its backend through the backend.url system property, so this must be set
    // before any store makes a request.
    System.setProperty("backend.url", it.url)
    // Clears the cached sessions so the next fetch asks this backend.
    SalesTimeStore.clearCache()
}

/**
 * This is the preferences file where the tests store USER_ID, the selected session and the account
 * and session flags.
 */
fun userPrefs(): SharedPreferences =
    RuntimeEnvironment.getApplication().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)

/** Runs the main Looper until [condition] holds: background work posts its results there. */
fun idleUntil(what: String, timeoutMs: Long = 8_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        // idleFor advances the paused Looper's clock by 50 ms and runs whatever falls due, so
        // delayed posts fire as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (condition()) return
        if (System.currentTimeMillis() > deadline) throw AssertionError("Timed out waiting for $what")
        // The real-time sleep gives background threads room to finish and post their results.
        Thread.sleep(10)
    }
}

/** Presses a button of the latest dialog; its listener runs on the main Looper. */
fun clickDialogButton(which: Int) {
    org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick()
    // Runs the listener and whatever it posts before the caller checks the outcome.
    shadowOf(Looper.getMainLooper()).idle()
}

/** Drives a ComponentActivity's headless Compose scene by its semantics. */
class SceneDriver(private val host: ComposeHost) {
    /**
     * This is a getter, so each use reads host.scene afresh.
     */
    private val scene get() = host.scene

    /**
     * Alternates running the Looper and rendering for up to maxFrames rounds and stops once a
     * render leaves no invalidation. The second idle runs work that the frame itself posted. If
     * work is still pending after the last round, pump simply returns.
     */
    fun pump(maxFrames: Int = 60) {
        val mainLooper = shadowOf(Looper.getMainLooper())
        for (i in 0 until maxFrames) {
            mainLooper.idle()
            host.render()
            mainLooper.idle()
            if (!scene.hasInvalidations()) return
        }
    }

    /**
     * Merging is on, so a clickable row reports its children's texts as one node.
     */
    private fun nodes(): List<SemanticsNode> = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }

    /**
     * Text, editable text and content descriptions all count, so an icon can be found by its
     * description.
     */
    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    /**
     * The last match in traversal order wins when several nodes show the same text.
     */
    fun node(text: String): SemanticsNode = nodes().lastOrNull { n -> n.texts().any { it == text } }
        ?: throw AssertionError("No node with text '$text'. On screen: ${texts()}")

    /** A real touch at the node's centre. */
    fun click(text: String) {
        pump()
        // The press and release land on the centre of the node's bounds, so the node must be laid
        // out where a touch reaches it.
        val c = node(text).boundsInWindow.center
        scene.sendPointerEvent(PointerEventType.Press, c, type = PointerType.Touch)
        scene.sendPointerEvent(PointerEventType.Release, c, type = PointerType.Touch)
        pump()
    }

    fun longClick(text: String) {
        pump()
        // The semantics long-click action is called directly; no touch is held.
        val action = node(text).config.getOrNull(SemanticsActions.OnLongClick)?.action
            ?: throw AssertionError("'$text' has no long click")
        action()
        pump()
    }

    fun waitUntil(what: String, timeoutMs: Long = 8_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            pump()
            if (condition()) return
            if (System.currentTimeMillis() > deadline) throw AssertionError("Timed out waiting for $what. On screen: ${texts()}")
            Thread.sleep(10)
        }
    }

    fun screenshot(file: File) {
        pump()
        // render() returns an image that is encoded as PNG. A null encoding ends in an error.
        val png = host.render().encodeToData(EncodedImageFormat.PNG) ?: error("PNG encoding failed")
        file.parentFile.mkdirs()
        file.writeBytes(png.bytes)
    }
}
