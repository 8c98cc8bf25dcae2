package com.garsavex.activities.guide

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.garsavex.R
import com.garsavex.guide.GuideDataModel
import com.garsavex.adapters.ItemPlugin
import com.garsavex.image.PhotoManager

/**
 * Small guide cards (guide_card_mini, or single_guide_app_welcome_card in a single-guide app): the
 * cover, the name, and a copyright button. A guide of the user [userId] that is downloaded is
 * marked with [colorAccent].
 */
class GuideItemPlugin(
        private val onClick: (GuideDataModel) -> Unit,
        private val onCopyrightClick: (GuideDataModel) -> Unit,
        private val layout: Int,
        private val isSingleGuideApp: Boolean,
        private val colorAccent: Int
) : ItemPlugin<GuideItemPlugin.GuideHolder, GuideDataModel> {
    var userId: Long = 0

    override val layoutResId = layout

    override fun newHolder(view: View) = GuideHolder(view)

    override fun isFor(item: Any) = item is GuideDataModel

    override fun isFor(holder: RecyclerView.ViewHolder) = holder is GuideHolder

    override fun onBindHolder(holder: GuideHolder, item: GuideDataModel) {
        holder.title.text = item.name
        val owned = item.linkedUserId == userId && item.isDownloaded
        holder.ownedMarker.visibility = if (owned && !isSingleGuideApp) View.VISIBLE else View.GONE
        holder.ownedMarker.setBackgroundColor(colorAccent)
        holder.itemView.setOnClickListener { onClick(item) }
        holder.copyright.setOnClickListener { onCopyrightClick(item) }
        val context = holder.itemView.context
        Glide.with(holder.image)
                .load(PhotoManager.getLocationImagePath(context, item.guideId,
                        PhotoManager.getInstance().standardCardImageFormat))
                .into(holder.image)
    }

    class GuideHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById<ImageView>(R.id.guide_card_image)!!
        val title: TextView = view.findViewById<TextView>(R.id.guide_card_title)!!
        val ownedMarker: View = view.findViewById<View>(R.id.guide_card_owned_marker)!!
        val copyright: View = view.findViewById<View>(R.id.copyright_info)!!
    }
}
