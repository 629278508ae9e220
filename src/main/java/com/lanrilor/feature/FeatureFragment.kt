/*
 * Shows a list of feature items. It inflates a layout and, when the root view is a RecyclerView,
 * gives it a FeatureAdapter fed by the host's item source. onAttach stores the host as Provider,
 * and the fragment lifecycle runs onAttach before onCreateView, which needs it.
 */
package com.lanrilor.feature

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import featurelist.FeatureAdapter
import featurelist.ItemSource
import app.res.LayoutIds

class FeatureFragment : Fragment() {

    private var provider: FeatureFragment.Provider? = null

    private var adapter: FeatureAdapter? = null

    /**
     * Overrides no callbacks, so the adapter gets only what FeatureAdapter.Callbacks provides by
     * default.
     */
    private fun createListener(): FeatureAdapter.Callbacks = object : FeatureAdapter.Callbacks {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(LayoutIds.fragment_feature_list, container, false)
        // Any other root type is returned as it is, with no adapter.
        if (view is RecyclerView) {
            val source = provider!!.getItemSource()
            val listener = createListener()
            adapter = FeatureAdapter(source, listener)
            view.adapter = adapter
        }
        return view
    }

    /**
     * Attaching to a context that does not implement Provider throws, so onCreateView can rely on
     * provider being set.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is Provider) {
            provider = context
        }
        if (provider == null) throw IllegalArgumentException("Hosting Activity must implement [FeatureFragment.Provider] interface")
    }

    interface Provider {
        fun getItemSource(): ItemSource
    }

}
