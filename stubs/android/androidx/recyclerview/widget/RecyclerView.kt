// Stand-in for androidx.recyclerview.widget.RecyclerView (Android-only AAR): a vertical LinearLayout
// whose adapter's rows are all created and bound; every notify call rebinds them.
package androidx.recyclerview.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

class RecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    init { orientation = VERTICAL }

    var layoutManager: LinearLayoutManager? = null

    var adapter: Adapter<*>? = null
        set(value) {
            field?.recyclerView = null
            field = value
            value?.recyclerView = this
            rebind()
        }

    internal fun rebind() {
        removeAllViews()
        @Suppress("UNCHECKED_CAST")
        val adapter = adapter as Adapter<ViewHolder>? ?: return
        for (position in 0 until adapter.getItemCount()) {
            // Each rebind makes a fresh holder with view type 0 for every row, and every notify
            // call rebinds all rows; the real RecyclerView recycles holders, binds only visible
            // rows and updates only changed ranges.
            val holder = adapter.onCreateViewHolder(this, 0)
            holder.adapterPosition = position
            adapter.onBindViewHolder(holder, position)
            addView(holder.itemView)
        }
    }

    abstract class ViewHolder(val itemView: View) {
        var adapterPosition: Int = -1
            internal set
    }

    abstract class Adapter<VH : ViewHolder> {
        internal var recyclerView: RecyclerView? = null

        abstract fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH
        abstract fun onBindViewHolder(holder: VH, position: Int)
        abstract fun getItemCount(): Int

        fun notifyDataSetChanged() { recyclerView?.rebind() }
        fun notifyItemChanged(position: Int) { recyclerView?.rebind() }
        fun notifyItemRemoved(position: Int) { recyclerView?.rebind() }
        fun notifyItemRangeChanged(positionStart: Int, itemCount: Int) { recyclerView?.rebind() }
    }
}

/** Stand-in for LinearLayoutManager: the stand-in RecyclerView always lays out vertically. */
class LinearLayoutManager(context: Context)
