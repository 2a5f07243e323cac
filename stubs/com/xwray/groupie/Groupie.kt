/*
 * Stand-in for the Groupie library (com.xwray.groupie), which no registry here serves: a plain
 * RecyclerView adapter over a flat list of items, with only the members that the app calls.
 */
package com.xwray.groupie

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

open class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /** The item bound to this holder last. */
    var item: Item<*>? = null
}

/**
 * One row: its layout and how it fills a holder of that layout.
 */
abstract class Item<VH : ViewHolder> {
    abstract fun getLayout(): Int

    abstract fun bind(viewHolder: VH, position: Int)
}

class GroupAdapter<VH : ViewHolder> : RecyclerView.Adapter<VH>() {
    private val items = ArrayList<Item<VH>>()
    private var onItemClickListener: ((Item<*>, View) -> Unit)? = null

    fun add(item: Item<out ViewHolder>) {
        @Suppress("UNCHECKED_CAST")
        items.add(item as Item<VH>)
        notifyItemInserted(items.size - 1)
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    fun getItem(position: Int): Item<VH> = items[position]

    fun removeGroup(position: Int) {
        items.removeAt(position)
        notifyItemRemoved(position)
    }

    fun setOnItemClickListener(listener: (Item<*>, View) -> Unit) {
        onItemClickListener = listener
    }

    override fun getItemCount() = items.size

    /** The view type is the item's layout. */
    override fun getItemViewType(position: Int) = items[position].getLayout()

    /**
     * Always a plain ViewHolder whatever VH is, unlike Groupie, where the item's createViewHolder
     * makes it.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        @Suppress("UNCHECKED_CAST")
        val holder = ViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false)) as VH
        // Every row is clickable here; Groupie skips items whose isClickable is false.
        holder.itemView.setOnClickListener { view ->
            val position = holder.adapterPosition
            if (position != RecyclerView.NO_POSITION) onItemClickListener?.invoke(items[position], view)
        }
        return holder
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.item = items[position]
        items[position].bind(holder, position)
    }
}
