package com.garsavex.activities.account;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.garsavex.R;
import com.garsavex.account.User;

/**
 * Shows a user's profile picture.
 */
public final class UserAccountDecorationHelper {

    private UserAccountDecorationHelper() {
    }

    /**
     * Loads the user's profile picture into the view, cropped to a circle. Without a picture the
     * view shows the placeholder, or is hidden when hideWithoutPicture is set.
     */
    public static void loadUserProfilePicture(User user, ImageView imageView, boolean hideWithoutPicture) {
        String url = user != null ? user.getProfilePictureUrl() : null;

        if (TextUtils.isEmpty(url)) {
            Glide.with(imageView).clear(imageView);
            imageView.setImageResource(R.drawable.ic_account_placeholder);
            imageView.setVisibility(hideWithoutPicture ? View.GONE : View.VISIBLE);
            return;
        }

        imageView.setVisibility(View.VISIBLE);
        Glide.with(imageView)
                .load(url)
                .apply(RequestOptions.circleCropTransform().placeholder(R.drawable.ic_account_placeholder))
                .into(imageView);
    }
}
