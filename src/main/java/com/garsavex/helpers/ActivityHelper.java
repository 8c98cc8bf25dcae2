package com.garsavex.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.Fragment;

import com.garsavex.BuildConfig;
import com.garsavex.R;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.GuideStartActivity;
import com.garsavex.extensions.android.activity.Activities;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;

/**
 * Activity and intent helpers for Java callers. Orientation and transition work is done by the
 * extensions in {@code extensions/android/activity/Activities.kt}.
 */
public final class ActivityHelper {

    private ActivityHelper() {
    }

    public static void lockOrientation(Activity activity) {
        if (activity != null) {
            Activities.lockOrientation(activity);
        }
    }

    public static void unlockOrientation(Activity activity) {
        if (activity != null) {
            Activities.unlockOrientation(activity);
        }
    }

    public static void transitionSlideUp(Activity activity) {
        if (activity != null) {
            Activities.transitionSlideUp(activity);
        }
    }

    public static void transitionSlideDown(Activity activity) {
        if (activity != null) {
            Activities.transitionSlideDown(activity);
        }
    }

    /** Hands the primary colour to the activity the intent starts (see AbstractFragmentActivity). */
    public static Intent addPrimaryColorToIntent(int primaryColor, Intent intent) {
        intent.putExtra(AbstractFragmentActivity.KEY_PRIMARY_COLOR, primaryColor);
        return intent;
    }

    /** Opens the URL in the browser (or the app that handles it). */
    public static Intent createExternalUrlIntent(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /** Shares the text through the apps the user picks. */
    public static Intent createShareIntent(String text, Context context) {
        final Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        return Intent.createChooser(send, context != null ? context.getString(R.string.common_share) : null);
    }

    /** The system settings screen of this app (permissions and the like). */
    public static Intent createAppSettingsScreenIntent(Context context) {
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /** This app's page in the store app. */
    public static Intent createPlayStoreIntent(Context context) {
        return createExternalUrlIntent("market://details?id=" + context.getPackageName());
    }

    /** Opens the guide's start screen (the guide "cover flow") right after it was acquired. */
    public static Intent createCoverflowIntent(Fragment fragment, Guide guide) {
        return GuideStartActivity.newIntent(guide, fragment.getActivity());
    }

    /** The release notes page in the given language. */
    public static Intent createWhatsNewIntent(Context context, Language language) {
        return createExternalUrlIntent(context.getString(R.string.whats_new_url, language.getKey()));
    }

    /** The help pages in the app language. */
    public static Intent getHelpIntent(Context context) {
        return createExternalUrlIntent(context.getString(R.string.help_url,
                LanguageManager.getInstance().getAppLanguage().getKey()));
    }

    /** An e-mail to the support address, with the app version in the subject. */
    public static Intent getSendFeedbackIntent(Context context) {
        final Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", context.getString(R.string.feedback_email), null));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.feedback_email_subject,
                context.getString(R.string.app_name), BuildConfig.VERSION_NAME));
        return intent;
    }

    /** Whether an app with the package name is installed. */
    public static boolean isAppInstalled(Context context, String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
