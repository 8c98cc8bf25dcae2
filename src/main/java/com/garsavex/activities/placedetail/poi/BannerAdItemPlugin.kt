package com.garsavex.activities.placedetail.poi

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin

/**
 * Shows the view of a [BannerAdItem]'s ad in the row, moving it out of any earlier row.
 */
class BannerAdItemPlugin : ItemPlugin<BannerAdItemPlugin.Holder, BannerAdItem> {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val container: ViewGroup = view.findViewById<ViewGroup>(R.id.ad_container)!!
    }

    override val layoutResId: Int = R.layout.banner_ad_item

    override fun newHolder(view: View) = Holder(view)

    override fun isFor(item: Any) = item is BannerAdItem

    override fun isFor(holder: RecyclerView.ViewHolder) = holder is Holder

    override fun onBindHolder(holder: Holder, item: BannerAdItem) {
        val adView = item.ad.adView
        if (adView == null) {
            holder.container.removeAllViews()
            return
        }
        if (adView.parent === holder.container) {
            return
        }
        (adView.parent as? ViewGroup)?.removeView(adView)
        holder.container.removeAllViews()
        holder.container.addView(adView)
    }
}
