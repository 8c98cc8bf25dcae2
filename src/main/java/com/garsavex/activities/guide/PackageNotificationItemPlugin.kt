package com.garsavex.activities.guide

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.View
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import com.garsavex.guide.PackageDataModel

/**
 * Notification rows of packages. A package of the user [userId] is shown in the accent color; one
 * linked to another account is grey and, while signed out, asks to sign in.
 */
class PackageNotificationItemPlugin(
        private val onClick: (PackageDataModel) -> Unit
) : ItemPlugin<PackageNotificationItemHolder, PackageDataModel> {
    var userId: Long = 0

    override val layoutResId = R.layout.package_notification

    override fun newHolder(view: View) = PackageNotificationItemHolder(view)

    override fun isFor(item: Any) = item is PackageDataModel

    override fun isFor(holder: RecyclerView.ViewHolder) = holder is PackageNotificationItemHolder

    @Suppress("DEPRECATION")
    override fun onBindHolder(holder: PackageNotificationItemHolder, item: PackageDataModel) {
        val context = holder.itemView.context
        holder.primaryTapDetector.setOnClickListener { onClick(item) }
        if (item.linkedUserId == userId || item.linkedUserId == -1L) {
            holder.message.setBackgroundColor(ContextCompat.getColor(context, R.color.color_accent_near_opaque))
            holder.message.setTextColor(ContextCompat.getColor(context, android.R.color.white))
            holder.message.text = item.notification
        } else {
            holder.message.setBackgroundColor(ContextCompat.getColor(context, R.color.light_grey))
            holder.message.setTextColor(ContextCompat.getColor(context, R.color.darker_grey))
            if (userId == 0L) {
                holder.message.text = Html.fromHtml(item.notification + " " + context.getString(R.string.html_color,
                        ContextCompat.getColor(context, R.color.color_accent), context.getString(R.string.account_signed_out_warning)))
            } else {
                holder.message.text = item.notification
            }
        }
    }
}
