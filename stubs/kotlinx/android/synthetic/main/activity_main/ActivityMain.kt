/*
 * Stand-in for the Kotlin Android Extensions' synthetic views of layout activity_main: that
 * compiler plugin can't run under kotlin-maven-plugin.
 */
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bravivel.undertale.draw.R

/**
 * Looked up anew on each read, whereas the plugin's synthetic views cache them.
 */
val Activity.recyclerView: RecyclerView get() = findViewById(R.id.recyclerView)
val Activity.swipeRefresh: SwipeRefreshLayout get() = findViewById(R.id.swipeRefresh)
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
