// Stand-in for androidx.appcompat.app.AlertDialog (Android-only AAR): the framework AlertDialog,
// built by a Builder with the calls the app makes.
package androidx.appcompat.app

import android.content.Context
import android.content.DialogInterface
import android.view.View

/**
 * The real appcompat AlertDialog derives from AppCompatDialog rather than android.app.AlertDialog,
 * so type checks and appcompat theming differ from this stub.
 */
open class AlertDialog(context: Context) : android.app.AlertDialog(context) {
    class Builder(private val context: Context) {
        private var title: CharSequence? = null
        private var message: CharSequence? = null
        private var view: View? = null
        private var cancelable = true
        private val buttons = mutableListOf<Triple<Int, CharSequence, DialogInterface.OnClickListener?>>()

        fun setTitle(title: CharSequence?) = apply { this.title = title }
        fun setMessage(message: CharSequence?) = apply { this.message = message }
        fun setView(view: View?) = apply { this.view = view }
        fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }
        fun setPositiveButton(text: CharSequence, listener: DialogInterface.OnClickListener?) =
            apply { buttons += Triple(BUTTON_POSITIVE, text, listener) }
        fun setNegativeButton(text: CharSequence, listener: DialogInterface.OnClickListener?) =
            apply { buttons += Triple(BUTTON_NEGATIVE, text, listener) }

        fun create(): AlertDialog = AlertDialog(context).also { dialog ->
            title?.let { dialog.setTitle(it) }
            message?.let { dialog.setMessage(it) }
            view?.let { dialog.setView(it) }
            dialog.setCancelable(cancelable)
            buttons.forEach { (which, text, listener) -> dialog.setButton(which, text, listener ?: DialogInterface.OnClickListener { _, _ -> }) }
        }

        fun show(): AlertDialog = create().also { it.show() }
    }
}
