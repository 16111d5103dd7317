// Stand-in for androidx.activity.compose.setContent (Android-only AAR): hosts the content in a headless
// Compose-desktop ImageComposeScene whose coroutines run on the Android main Looper.
@file:JvmName("ComponentActivityKt")

package androidx.activity.compose

import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.android.asCoroutineDispatcher
import org.jetbrains.skia.Image

fun ComponentActivity.setContent(
    parent: CompositionContext? = null,
    content: @Composable () -> Unit,
) {
    // parent is ignored here, unlike androidx, which uses it as the composition's parent context.
    val host = composeHost ?: ComposeHost(this).also { composeHost = it }
    host.setContent(content)
}

/** Headless ComposeView: a scene sized like the display; [view] is the content view LocalView returns. */
class ComposeHost internal constructor(val activity: ComponentActivity) : AutoCloseable {
    val view: FrameLayout = FrameLayout(activity)
    val scene: ImageComposeScene
    private var frameTimeNanos = 0L

    init {
        val res = activity.resources
        val dm = res.displayMetrics
        scene = ImageComposeScene(
            width = dm.widthPixels,
            height = dm.heightPixels,
            density = Density(dm.density, res.configuration.fontScale),
            coroutineContext = Handler(Looper.getMainLooper()).asCoroutineDispatcher("ComposeHost"),
        )
        activity.setContentView(view)
    }

    fun setContent(content: @Composable () -> Unit) {
        val activity = activity
        val view = view
        scene.setContent {
            CompositionLocalProvider(LocalContext provides activity, LocalView provides view, content = content)
        }
    }

    /** One frame: recompose, layout, draw. Each call advances the frame clock by 16 ms. */
    fun render(): Image {
        frameTimeNanos += 16_000_000L
        return scene.render(frameTimeNanos)
    }

    override fun close() = scene.close()
}
