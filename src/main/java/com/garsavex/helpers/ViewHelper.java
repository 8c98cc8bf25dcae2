package com.garsavex.helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.garsavex.R;
import com.garsavex.helpers.filtering.Predicate;

/**
 * View and bitmap helpers.
 */
public final class ViewHelper {

    private ViewHelper() {
    }

    /** A blurred copy of the bitmap (box blur of the radius, three passes). */
    public static Bitmap getBlurredImage(Bitmap source, int radius) {
        final Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        final int[] buffer = new int[pixels.length];
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, buffer, width, height, radius, true);
            boxBlur(buffer, pixels, width, height, radius, false);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    private static void boxBlur(int[] in, int[] out, int width, int height, int radius, boolean horizontal) {
        final int lines = horizontal ? height : width;
        final int length = horizontal ? width : height;
        for (int line = 0; line < lines; line++) {
            long a = 0, r = 0, g = 0, b = 0;
            int count = 0;
            for (int i = -radius; i <= radius; i++) {
                if (i >= 0 && i < length) {
                    final int p = in[index(line, i, width, horizontal)];
                    a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
                    count++;
                }
            }
            for (int i = 0; i < length; i++) {
                out[index(line, i, width, horizontal)] = (int) (a / count) << 24 | (int) (r / count) << 16 | (int) (g / count) << 8 | (int) (b / count);
                final int leaving = i - radius;
                final int entering = i + radius + 1;
                if (leaving >= 0) {
                    final int p = in[index(line, leaving, width, horizontal)];
                    a -= p >>> 24; r -= (p >> 16) & 0xff; g -= (p >> 8) & 0xff; b -= p & 0xff;
                    count--;
                }
                if (entering < length) {
                    final int p = in[index(line, entering, width, horizontal)];
                    a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
                    count++;
                }
            }
        }
    }

    private static int index(int line, int i, int width, boolean horizontal) {
        return horizontal ? line * width + i : i * width + line;
    }

    /** An indeterminate progress dialog with a cancel button that calls the listener. */
    public static ProgressDialog createCancelableProgress(String message, DialogInterface.OnClickListener cancelListener, Activity activity) {
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setIndeterminate(true);
        dialog.setMessage(message);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.dialog_cancel), cancelListener);
        return dialog;
    }

    /** The first view under the root (depth first, the root included) that passes the test. */
    public static View findViewByPredicate(Predicate<View> predicate, ViewGroup root) {
        if (root == null) {
            return null;
        }
        if (predicate.apply(root)) {
            return root;
        }
        for (int i = 0; i < root.getChildCount(); i++) {
            final View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                final View found = findViewByPredicate(predicate, (ViewGroup) child);
                if (found != null) {
                    return found;
                }
            } else if (predicate.apply(child)) {
                return child;
            }
        }
        return null;
    }

    /** The id of the app's colour resource with the name, or the fallback. */
    public static int getColorIdByName(Resources resources, String name, int fallbackResId) {
        if (name == null || name.isEmpty()) {
            return fallbackResId;
        }
        final int id = resources.getIdentifier(name, "color", R.class.getPackage().getName());
        return id != 0 ? id : fallbackResId;
    }

    /**
     * The number of guides the app talks about: below 20 the count itself, above that rounded down
     * to tens (e.g. 187 gives 180). At least 1.
     */
    public static int getCommunicatedLocationNumber(int count) {
        if (count < 20) {
            return Math.max(1, count);
        }
        return count / 10 * 10;
    }

    public static int getStatusBarHeight(Resources resources) {
        final int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    /** The screen height less the status bar and an action bar. */
    public static int getContentAreaHeight(Resources resources) {
        final int actionBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, resources.getDisplayMetrics());
        return Math.max(0, resources.getDisplayMetrics().heightPixels - getStatusBarHeight(resources) - actionBarHeight);
    }

    /** Removes the view's background after the delay (e.g. a placeholder once an image is in). */
    public static void removeViewBackgroundWithDelay(final View view, long delayMillis) {
        if (view == null) {
            return;
        }
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setBackground(null);
            }
        }, delayMillis);
    }

    /** Colours the drawable (e.g. a state icon) in the colour. */
    public static void setSelectorBackgroundColor(Drawable drawable, int color) {
        if (drawable != null) {
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }
}
