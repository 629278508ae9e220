/*
 * Shows each name from the source as one clickable text row and passes the clicked name to the
 * callbacks.
 */
package featurelist

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.res.LayoutIds

/**
 * Lists the names of [source] one row each; with no source the list is empty.
 */
class FeatureAdapter(private val source: ItemSource?, private val callbacks: Callbacks) :
    RecyclerView.Adapter<FeatureAdapter.Holder>() {

    interface Callbacks {
        /**
         * The default does nothing, so callbacks need not override it.
         */
        fun onFeatureClicked(name: String) {}
    }

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    /**
     * Re-read from the source on every access; the adapter sends no change notices itself.
     */
    private val items: List<String>
        get() = source?.getItems() ?: emptyList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(LayoutIds.fragment_featureitem, parent, false) as TextView)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val name = items[position]
        holder.text.text = name
        /**
         * Captures the name bound now, so a click reports this row even if the source changes
         * later.
         */
        holder.text.setOnClickListener { callbacks.onFeatureClicked(name) }
    }

    override fun getItemCount(): Int = items.size
}
