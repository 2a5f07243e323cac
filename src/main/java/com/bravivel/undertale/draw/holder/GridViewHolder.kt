/*
 * Reuses ListViewHolder's binding of title and image and changes only the inflated layout, so
 * item_grid must contain txtTitle and imgThumbnail.
 */
package com.bravivel.undertale.draw.holder

import com.bravivel.undertale.draw.R
import com.bravivel.undertale.draw.model.PostModel

/**
 * A post's cell in the grid: the list row's content in a grid layout.
 */
class GridViewHolder(postModel: PostModel) : ListViewHolder(postModel) {
    override fun getLayout() = R.layout.item_grid
}
