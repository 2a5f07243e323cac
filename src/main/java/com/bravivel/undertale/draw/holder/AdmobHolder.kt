/*
 * A Groupie row that requests one native ad the first time it is bound and shows it in the row's
 * UnifiedNativeAdView. The loaded ad is kept on the item, so later binds, including after
 * recycling, show it at once without another request.
 */
package com.bravivel.undertale.draw.holder

import android.app.Activity
import android.widget.TextView

import com.bravivel.undertale.draw.R
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder

/**
 * A native ad row. The ad is loaded once, when the row is first bound, and fills in its headline
 * and body.
 */
class AdmobHolder(private val activity: Activity) : Item<ViewHolder>() {
    private var nativeAd: UnifiedNativeAd? = null
    /**
     * Set before the request starts, so a rebind during loading doesn't send a second request.
     */
    private var requested = false

    override fun getLayout() = R.layout.item_admob

    override fun bind(viewHolder: ViewHolder, position: Int) {
        val adView = viewHolder.itemView as UnifiedNativeAdView
        // On a rebind, an ad that has already loaded is drawn at once; on the first bind nativeAd
        // is null and nothing is drawn yet.
        nativeAd?.let { showAd(adView, it) }
        if (requested) return
        requested = true
        AdLoader.Builder(activity, activity.getString(R.string.native_ad_unit_id))
            .forUnifiedNativeAd {
                nativeAd = it
                // The callback can arrive after this view holder was recycled for another row; the
                // identity check draws the ad only when the holder still shows this item, and
                // otherwise the ad waits for the next bind.
                if (viewHolder.item === this) showAd(adView, it)
            }
            .build()
            .loadAd(AdRequest.Builder().build())
    }

    private fun showAd(adView: UnifiedNativeAdView, ad: UnifiedNativeAd) {
        adView.headlineView = adView.findViewById<TextView>(R.id.adHeadline).also { it.text = ad.headline }
        adView.bodyView = adView.findViewById<TextView>(R.id.adBody).also { it.text = ad.body }
        // The headline and body views are registered before setNativeAd, so the SDK ties those
        // views to this ad.
        adView.setNativeAd(ad)
    }
}
