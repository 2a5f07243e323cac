/*
 * Small actions shared by the screens. They cover the privacy-policy dialog that sets the Prefs
 * flag, intents that share the app or open store pages and other URLs, a storage-permission check
 * that requests the permission when it is missing, and an HTML-to-Spanned conversion for titles.
 * Store pages are built by appending a package id to STORE_URL.
 */
package com.bravivel.undertale.draw.helper

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.text.Spanned

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat

import com.ahnafid.newsapplication.helper.Prefs
import com.bravivel.undertale.draw.R

private const val STORE_URL = "https://play.google.com/store/apps/details?id="

/**
 * Shows the privacy policy; accepting it stores the flag so that it does not show at the next start.
 */
fun dialogPrivacyPolicy(activity: Activity) {
    // The dialog can't be closed by back or an outside tap and has only an accept button, so it
    // closes only by accepting, which writes the flag.
    AlertDialog.Builder(activity)
        .setTitle(R.string.privacy_policy)
        .setMessage(R.string.privacy_policy_text)
        .setCancelable(false)
        .setPositiveButton(R.string.accept) { _, _ -> Prefs(activity).privacy_policy = true }
        .show()
}

fun goShareApp(context: Context) {
    val send = Intent(Intent.ACTION_SEND)
    send.type = "text/plain"
    // The shared text is share_text, a space, then the store link built from this app's own
    // package name.
    send.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text) + " " + STORE_URL + context.packageName)
    // The chooser makes the system show an app picker titled with nav_share instead of sending
    // straight to a default app.
    context.startActivity(Intent.createChooser(send, context.getString(R.string.nav_share)))
}

fun goRateApp(context: Context) = shareIntentForUrl(context, STORE_URL + context.packageName)

/**
 * next_app_id is a package-name string resource, appended to the store prefix just as goRateApp
 * appends this app's own id.
 */
fun goNextApp(context: Context) = shareIntentForUrl(context, STORE_URL + context.getString(R.string.next_app_id))

/**
 * Opens the url in the app that handles it.
 */
fun shareIntentForUrl(context: Context, url: String?) {
    // ACTION_VIEW lets the system pick the app registered for the URI's scheme.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

/**
 * True when the permission is granted; otherwise asks for it and returns false.
 */
fun checkPermissionWRITE_EXTERNAL_STORAGE(activity: Activity): Boolean {
    val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
    // When the permission is already granted, it returns early, so no request dialog appears.
    if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) return true
    // The request is asynchronous, so this call returns false; the tests show a download click
    // only asks, and the next click after granting goes ahead.
    ActivityCompat.requestPermissions(activity, arrayOf(permission), 1)
    return false
}

/**
 * FROM_HTML_MODE_LEGACY turns tags into spans; "How to draw <b>Toriel</b>" becomes text whose
 * plain string is "How to draw Toriel".
 */
fun String.toHtmlSpanned(): Spanned = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY)
