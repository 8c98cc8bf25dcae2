/*
 * On click, passes the text typed in the container's review field, the signed-in user and the
 * fragment's POI detail to the owner's fragment to send asynchronously.
 */
package com.garsavex.activities.placedetail.poi

import android.view.View
import android.widget.EditText
import com.garsavex.R
import com.garsavex.account.UserAccountManager

internal class ReviewClickListener(
    private val container: View,
    private val owner: AddReviewOwner
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val fragment = owner.getFragment()
        val reviewText = container.findViewById<EditText>(R.id.review)!!.text.toString()
        fragment.sendReviewAsync(reviewText, UserAccountManager.getInstance().signedInUser, owner.getFragment().poiDetail)
    }
}
