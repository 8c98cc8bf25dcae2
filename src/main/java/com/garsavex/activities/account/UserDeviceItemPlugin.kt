package com.garsavex.activities.account

import android.support.v7.widget.RecyclerView
import android.text.format.DateUtils
import android.view.View
import android.widget.TextView
import com.garsavex.R
import com.garsavex.account.UserDevice
import com.garsavex.adapters.ItemPlugin

/**
 * A validated device of the signed-in user: its model and when it was last used; the current
 * device is marked.
 */
class UserDeviceItemPlugin(
        private val onClick: (UserDevice) -> Unit
) : ItemPlugin<UserDeviceItemPlugin.Holder, UserDevice> {
    override val layoutResId = R.layout.user_device_item

    override fun newHolder(view: View) = Holder(view)

    override fun isFor(item: Any) = item is UserDevice

    override fun isFor(holder: RecyclerView.ViewHolder) = holder is Holder

    override fun onBindHolder(holder: Holder, item: UserDevice) {
        val context = holder.itemView.context
        holder.model.text = if (item.isCurrent)
            context.getString(R.string.user_device_item_current, item.model) else item.model
        val lastUsed = item.lastLoggedIn
        holder.lastUsed.text = if (lastUsed != null)
            DateUtils.getRelativeTimeSpanString(lastUsed.time) else ""
        holder.itemView.setOnClickListener { onClick(item) }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val model: TextView = view.findViewById<TextView>(R.id.user_device_model)!!
        val lastUsed: TextView = view.findViewById<TextView>(R.id.user_device_last_used)!!
    }
}
