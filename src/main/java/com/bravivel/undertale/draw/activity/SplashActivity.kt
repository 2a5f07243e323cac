/*
 * Shows a full-screen splash for 2000 ms, then opens MainActivity and finishes itself, so Back
 * from MainActivity does not return here.
 */
package com.bravivel.undertale.draw.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Window
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.bravivel.undertale.draw.R

class SplashActivity : AppCompatActivity() {
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        Toast.makeText(this, "", Toast.LENGTH_LONG)
        super.onCreate(savedInstanceState)

        // requestFeature has to run before setContentView; after content is set, Android rejects
        // it.
        window.requestFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)

        setContentView(R.layout.activity_splash)
        handler.postDelayed({
            startActivity(Intent(this, MainActivity::class.java))
            // Finishing removes the splash from the back stack.
            finish()
        }, 2000)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onDestroy() {
        // A splash left within the 2 s opens nothing.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

}
