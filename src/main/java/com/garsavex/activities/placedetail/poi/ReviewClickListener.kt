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
        val b = owner.getFragment()
        // The review field must sit inside container, or the !! throws here instead of sending a
        // review.
        val reviewText = container.findViewById<EditText>(R.id.review)!!.text.toString()
        val instance = UserAccountManager.getInstance()
        b.sendReviewAsync(reviewText, instance.signedInUser, owner.getFragment().poiDetail)
    }
}
