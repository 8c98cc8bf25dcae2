package com.garsavex.activities.welcome

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.garsavex.R
import com.garsavex.account.User
import com.garsavex.activities.account.UserAccountDecorationHelper
import com.garsavex.adapters.ItemPlugin

/**
 * The row of the signed-in user: picture, name and e-mail.
 */
class UserAccountOverviewItemPlugin : ItemPlugin<UserAccountOverviewItemPlugin.Holder, User> {
    override val layoutResId = R.layout.welcome_user_account_item

    override fun newHolder(view: View) = Holder(view)

    override fun isFor(item: Any) = item is User

    override fun isFor(holder: RecyclerView.ViewHolder) = holder is Holder

    override fun onBindHolder(holder: Holder, item: User) {
        holder.name.text = if (item.fullName.isNullOrBlank()) item.username else item.fullName
        holder.email.text = item.email
        UserAccountDecorationHelper.loadUserProfilePicture(item, holder.picture, false)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val picture: ImageView = view.findViewById<ImageView>(R.id.welcome_user_account_picture)!!
        val name: TextView = view.findViewById<TextView>(R.id.welcome_user_account_name)!!
        val email: TextView = view.findViewById<TextView>(R.id.welcome_user_account_email)!!
    }
}
