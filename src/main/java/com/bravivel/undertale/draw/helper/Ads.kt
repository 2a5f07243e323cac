/*
 * Loads and shows ads from two networks. initAdmobInterstitial creates and loads an AdMob
 * interstitial and keeps it in the shared interstitialAd. showInterstitial prefers that ad once it
 * has loaded and falls back to Unity Ads, so the init must run before a show can use AdMob. Banner
 * loading and the adaptive banner size are separate helpers for the screens' banner views.
 */
package com.bravivel.undertale.draw.helper

import android.app.Activity
import android.util.DisplayMetrics

import com.bravivel.undertale.draw.R
import com.bravivel.undertale.draw.SHOW_ADMOB_ADS
import com.bravivel.undertale.draw.SHOW_UNITY_ADS
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.unity3d.ads.UnityAds

/**
 * The interstitial loaded on the main screen, shown from both screens.
 */
var interstitialAd: InterstitialAd? = null

fun initAdmobBanner(activity: Activity, adView: AdView) {
    adView.loadAd(AdRequest.Builder().build())
}

fun initAdmobInterstitial(activity: Activity) {
    val ad = InterstitialAd(activity)
    ad.adUnitId = activity.getString(R.string.interstitial_ad_unit_id)
    ad.loadAd(AdRequest.Builder().build())
    // The ad is stored only after its load starts, so showInterstitial sees null until this has
    // run once; a second call replaces the earlier ad.
    interstitialAd = ad
}

/**
 * Shows the AdMob interstitial when one has loaded, and loads the next; otherwise a ready Unity ad.
 */
fun showInterstitial(activity: Activity) {
    val ad = interstitialAd
    // If AdMob is off, not yet set up or still loading, control falls to Unity; if Unity is off or
    // not ready either, nothing is shown.
    if (SHOW_ADMOB_ADS && ad != null && ad.isLoaded) {
        ad.show()
        // The same instance loads a new ad right after showing, so a later call can show it again
        // once that request completes.
        ad.loadAd(AdRequest.Builder().build())
    } else if (SHOW_UNITY_ADS && UnityAds.isReady()) {
        UnityAds.show(activity)
    }
}

fun showInterstitialTab(activity: Activity) = showInterstitial(activity)

/**
 * An adaptive banner size for the screen's width.
 */
fun getAdSize(activity: Activity, adView: AdView): AdSize {
    val metrics = DisplayMetrics()
    activity.windowManager.defaultDisplay.getMetrics(metrics)
    // The width is turned from pixels into dp by dividing by density; for example, 1080 px at
    // density 2.625 gives 411.4, truncated to 411 by toInt.
    return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, (metrics.widthPixels / metrics.density).toInt())
}
