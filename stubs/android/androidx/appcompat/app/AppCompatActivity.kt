// Stand-in for androidx.appcompat.app.AppCompatActivity (Android-only AAR): a ComponentActivity.
package androidx.appcompat.app

import androidx.activity.ComponentActivity

/**
 * Extends ComponentActivity directly; appcompat's goes through FragmentActivity.
 */
open class AppCompatActivity : ComponentActivity()
