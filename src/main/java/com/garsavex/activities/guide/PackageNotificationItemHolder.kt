package com.garsavex.activities.guide

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.garsavex.R

/**
 * Holder of the package_notification layout.
 */
class PackageNotificationItemHolder(view: View) : RecyclerView.ViewHolder(view) {
    @JvmField
    val message: TextView = view.findViewById<TextView>(R.id.message)!!
    @JvmField
    val primaryTapDetector: View = view.findViewById<View>(R.id.primaryTapDetector)!!
}
