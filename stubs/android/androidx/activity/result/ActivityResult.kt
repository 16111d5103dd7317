// Stand-in for androidx.activity.result (Android-only AAR): the result, callback and launcher types
// that ComponentActivity.registerForActivityResult hands out.
package androidx.activity.result

import android.content.Intent

class ActivityResult(val resultCode: Int, val data: Intent?)

fun interface ActivityResultCallback<O> {
    fun onActivityResult(result: O)
}

/**
 * Only launch; androidx's launcher also has unregister.
 */
fun interface ActivityResultLauncher<I> {
    fun launch(input: I)
}
