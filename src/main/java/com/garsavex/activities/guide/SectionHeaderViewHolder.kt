package com.garsavex.activities.guide

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.garsavex.R

/**
 * Holder of the section_header layout.
 */
class SectionHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val mName: TextView = view.findViewById<TextView>(R.id.section_header_name)!!
    val mShowMore: TextView = view.findViewById<TextView>(R.id.section_header_show_more)!!
}
