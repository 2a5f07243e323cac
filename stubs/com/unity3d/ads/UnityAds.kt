/*
 * Stand-in for the Unity Ads SDK, which no registry here serves: a plain ad stand-in with no ad
 * content. It keeps the listeners it is given, never has an ad ready and shows nothing.
 */
package com.unity3d.ads

import android.app.Activity

object UnityAds {
    enum class FinishState { ERROR, SKIPPED, COMPLETED }

    enum class UnityAdsError { NOT_INITIALIZED, INITIALIZE_FAILED, SHOW_ERROR }

    private val listeners = ArrayList<IUnityAdsListener>()

    /**
     * Does nothing here, so onUnityAdsReady never comes; the SDK calls it when a placement is
     * ready.
     */
    fun initialize(activity: Activity, gameId: String, testMode: Boolean) {
    }

    fun addListener(listener: IUnityAdsListener) {
        listeners.add(listener)
    }

    /** No ad content is ever ready. */
    fun isReady() = false

    /** With no ad ready, the listeners hear of a show error. */
    fun show(activity: Activity) {
        for (listener in listeners) listener.onUnityAdsError(UnityAdsError.SHOW_ERROR, "no ad content in the stand-in")
    }
}
