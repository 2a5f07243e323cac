/*
 * Keeps the privacy-policy acceptance flag in the app's private "prefs" SharedPreferences; reading
 * it gives false until something sets it true.
 */
package com.ahnafid.newsapplication.helper

import android.content.Context

/**
 * The app's stored flags.
 */
class Prefs(context: Context) {
    private val prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE)

    var privacy_policy: Boolean
        get() = prefs.getBoolean("privacy_policy", false)
        set(value) = prefs.edit().putBoolean("privacy_policy", value).apply()
}
