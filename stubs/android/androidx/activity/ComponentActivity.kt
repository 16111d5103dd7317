// Stand-in for androidx.activity.ComponentActivity (an Android-only AAR that no reachable registry serves):
// an Activity that hosts Compose content (setContent) and delivers activity results to registered callbacks.
package androidx.activity

import android.app.Activity
import android.content.Intent
import androidx.activity.compose.ComposeHost
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

open class ComponentActivity : Activity() {
    /** Created by [androidx.activity.compose.setContent]; null until then. */
    var composeHost: ComposeHost? = null
        internal set

    private val resultCallbacks = mutableListOf<ActivityResultCallback<ActivityResult>>()

    fun registerForActivityResult(
        contract: ActivityResultContracts.StartActivityForResult,
        callback: ActivityResultCallback<ActivityResult>
    ): ActivityResultLauncher<Intent> {
        resultCallbacks += callback
        // Request codes run 1, 2, 3 by registration order; androidx picks random codes of 0x10000
        // and above.
        val requestCode = resultCallbacks.size
        return ActivityResultLauncher { input -> startActivityForResult(input, requestCode) }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        resultCallbacks.getOrNull(requestCode - 1)?.onActivityResult(ActivityResult(resultCode, data))
            ?: super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        composeHost?.close()
        composeHost = null
        super.onDestroy()
    }
}
