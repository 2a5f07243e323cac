/*
 * Runs a launch the way a phone would. It starts the splash, advances the main looper so the
 * splash opens MainActivity, builds MainActivity from that intent and waits for the first rows. It
 * then prints the toolbar title, one line per post or native-ad row, and any dialog still open.
 */
package com.bravivel.undertale.draw

import android.os.Looper
import android.widget.TextView

import com.bravivel.undertale.draw.activity.MainActivity
import com.bravivel.undertale.draw.activity.SplashActivity
import com.bravivel.undertale.draw.holder.AdmobHolder
import com.bravivel.undertale.draw.holder.ListViewHolder

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import java.time.Duration

/**
 * The app's start (README): runs the app from its launcher as the phone would and prints what the
 * main screen shows. Not a test; run with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        startApp()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Two seconds covers the splash delay; the splash test shows MainActivity starts at 2000
        // ms but not at 1900.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // nextStartedActivity is the intent the splash sent, so MainActivity starts with exactly
        // what the splash passed on.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        waitFor { main.groupAdapter.itemCount > 0 }
        println("== Toolbar: " + main.supportActionBar?.title)
        for (i in 0 until main.groupAdapter.itemCount) {
            val item = main.groupAdapter.getItem(i)
            if (item is ListViewHolder) println("== Post: " + item.postModel.post_title)
            if (item is AdmobHolder) println("== Native ad row")
        }
        // Only a dialog that is still showing is printed, such as the privacy policy when it
        // hasn't been accepted in this run.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("== Dialog: " + it.findViewById<TextView>(android.R.id.message)?.text)
        }
    }
}
