/*
 * Helpers that tests call around launching an activity: startApp brings up the Picasso content
 * provider and the local posts server, waitFor advances the main looper's clock and polls a
 * condition, and drawerOpen alternates looper time with drawn frames before it reads the drawer's
 * state.
 */
package com.bravivel.undertale.draw

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper

import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.squareup.picasso.PicassoProvider

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

import server.PostsServer

import java.time.Duration

/** What the phone does before the launcher activity: start the content providers; and the server. */
fun startApp() {
    Robolectric.setupContentProvider(PicassoProvider::class.java)
    PostsServer.start()
}

/** Runs the main looper, in steps of the given ms, until done() or 30 s of real time have passed. */
fun waitFor(step: Long = 100, done: () -> Boolean) {
    val end = System.nanoTime() + 30_000_000_000
    while (System.nanoTime() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
        if (done()) return
        // The real sleep gives other threads, such as replies from the local server, time to post
        // their work to the looper.
        Thread.sleep(20)
    }
    throw AssertionError("timed out")
}

/** Whether the drawer is open once its animation has run: drawn frames move it, as on a phone. */
fun drawerOpen(activity: Activity): Boolean {
    // Four rounds give 1.2 s of looper time, and each round ends with a draw.
    repeat(4) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        activity.window.decorView.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
    }
    return activity.findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)
}
