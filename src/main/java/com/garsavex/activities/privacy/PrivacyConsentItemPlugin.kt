package com.garsavex.activities.privacy

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import com.garsavex.R
import com.garsavex.adapters.ItemPlugin

/**
 * Shows a consent row: title, the text of what a change would do, and whether it is granted. A
 * tap on an enabled row goes to [onClick].
 */
class PrivacyConsentItemPlugin(private val onClick: (PrivacyConsentItem) -> Unit) : ItemPlugin<PrivacyConsentItemPlugin.Holder, PrivacyConsentItem> {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.title)!!
        val description: TextView = view.findViewById(R.id.description)!!
        val granted: CheckBox = view.findViewById(R.id.privacy_consent_granted)!!
    }

    override val layoutResId: Int = R.layout.privacy_consent_item

    override fun newHolder(view: View) = Holder(view)

    override fun isFor(item: Any) = item is PrivacyConsentItem

    override fun isFor(holder: RecyclerView.ViewHolder) = holder is Holder

    override fun onBindHolder(holder: Holder, item: PrivacyConsentItem) {
        holder.title.text = item.title
        holder.description.text = if (item.consent.granted) item.revokeDescription else item.grantDescription
        holder.granted.isChecked = item.consent.granted
        holder.itemView.isEnabled = item.enabled
        holder.itemView.alpha = if (item.enabled) 1f else 0.5f
        holder.itemView.setOnClickListener { if (item.enabled) onClick(item) }
    }
}
