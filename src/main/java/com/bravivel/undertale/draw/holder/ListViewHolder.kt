/*
 * A Groupie item for one PostModel. On each bind it writes the title, parsed as HTML, into
 * txtTitle and has Picasso load post_image into imgThumbnail. postModel is public, so the code
 * that handles clicks and the tests can read the post behind a row.
 */
package com.bravivel.undertale.draw.holder

import android.widget.ImageView
import android.widget.TextView

import com.bravivel.undertale.draw.R
import com.bravivel.undertale.draw.helper.toHtmlSpanned
import com.bravivel.undertale.draw.model.PostModel
import com.squareup.picasso.Picasso
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder

/**
 * A post's row: its image and title. The post is kept for the click.
 */
open class ListViewHolder(val postModel: PostModel) : Item<ViewHolder>() {
    override fun getLayout() = R.layout.item_list

    override fun bind(viewHolder: ViewHolder, position: Int) {
        // The safe call leaves the text empty when the title is null.
        viewHolder.itemView.findViewById<TextView>(R.id.txtTitle).text = postModel.post_title?.toHtmlSpanned()
        Picasso.get()
            .load(postModel.post_image)
            .placeholder(R.drawable.ic_thumbnail)
            .into(viewHolder.itemView.findViewById<ImageView>(R.id.imgThumbnail))
    }
}
