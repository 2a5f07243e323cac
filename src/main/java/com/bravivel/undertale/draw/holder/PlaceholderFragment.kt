/*
 * A pager page that shows one image URL passed through its arguments Bundle. newInstance stores
 * the URL, and onCreateView reads it back and has Picasso load it into imageView. Keeping the URL
 * in the arguments lets the framework recreate the fragment with its image.
 */
package com.bravivel.undertale.draw.holder

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment

import com.bravivel.undertale.draw.R
import com.squareup.picasso.Picasso

/**
 * One page of the detail pager: a step's image.
 */
class PlaceholderFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_detail, container, false)
        Picasso.get()
            .load(arguments?.getString(ARG_IMAGE))
            .placeholder(R.drawable.ic_thumbnail)
            .error(R.drawable.ic_thumbnail)
            .into(root.findViewById<ImageView>(R.id.imageView))
        // The inflated root is returned whether or not the image has arrived; Picasso fills it in
        // later on the main thread.
        return root
    }

    companion object {
        private const val ARG_IMAGE = "image"

        fun newInstance(image: String?): PlaceholderFragment {
            val fragment = PlaceholderFragment()
            // The key stays private, so newInstance is the only way to pass the image.
            fragment.arguments = Bundle().apply { putString(ARG_IMAGE, image) }
            return fragment
        }
    }
}
