/*
 * A Groupie row with only the loading layout and nothing to bind; the tests show it at the list's
 * end while the next page is fetched.
 */
package com.bravivel.undertale.draw.holder

import com.bravivel.undertale.draw.R
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder

/**
 * The progress row shown while the next page loads.
 */
class LoadingViewHolder : Item<ViewHolder>() {
    override fun getLayout() = R.layout.item_loading

    /**
     * Left empty because the progress layout has no data to fill.
     */
    override fun bind(viewHolder: ViewHolder, position: Int) {
    }
}
