/*
 * Fades views in and out and rotates the action button, each over 200 ms. showIn makes the view
 * visible before fading it up from 0, and showOut sets GONE only when its fade ends. rotateFab
 * returns the state it was given, so the caller can store it in one step.
 */
package com.bravivel.undertale.draw.helper

import android.view.View

/**
 * Short animations for the detail screen's action button and its mini buttons.
 */
object ViewAnimation {
    private const val DURATION = 200L

    fun showIn(v: View) {
        v.visibility = View.VISIBLE
        v.alpha = 0f
        v.animate().setDuration(DURATION).alpha(1f)
    }

    fun showOut(v: View) {
        v.animate().setDuration(DURATION).alpha(0f).withEndAction { v.visibility = View.GONE }
    }

    fun rotateFab(v: View, rotate: Boolean): Boolean {
        v.animate().setDuration(DURATION).rotation(if (rotate) 135f else 0f)
        return rotate
    }
}
