/*
 * Stand-in for the Unity Ads SDK's banners, which no registry here serves: a banner load hands
 * the listener a plain, empty view on the main looper.
 */
package com.unity3d.services.banners

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup

interface IUnityBannerListener {
    fun onUnityBannerLoaded(placementId: String?, view: View?)
    fun onUnityBannerUnloaded(placementId: String?)
    fun onUnityBannerShow(placementId: String?)
    fun onUnityBannerClick(placementId: String?)
    fun onUnityBannerHide(placementId: String?)
    fun onUnityBannerError(placementId: String?)
}

object UnityBanners {
    private var listener: IUnityBannerListener? = null
    private var banner: View? = null

    fun setBannerListener(listener: IUnityBannerListener?) {
        this.listener = listener
    }

    fun loadBanner(activity: Activity, placementId: String) {
        // Always loads an empty View after a looper pass; the SDK can call onUnityBannerError
        // instead, which this stub never does.
        Handler(Looper.getMainLooper()).post {
            val view = View(activity)
            banner = view
            listener?.onUnityBannerLoaded(placementId, view)
        }
    }

    /** Removes the last banner from its parent. */
    fun destroy() {
        banner?.let { (it.parent as? ViewGroup)?.removeView(it) }
        banner = null
    }
}
