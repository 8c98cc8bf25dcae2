package com.garsavex.activities.tripplanner;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.account.garsavex.GarsavexIdentityProvider;
import com.garsavex.models.Language;

import java.util.ArrayList;
import java.util.List;

/** The trip planner tests' steps: the signed-in user, views of the trip screens, taps on the map picker. */
final class TripScreens {
    private TripScreens() {
    }

    /** Signs the user in as the sign-in screen does (the account exists on the server). */
    static void signIn(String email, String password) {
        UserAccountManager.getInstance().signIn(new GarsavexIdentityProvider(password), email, null, null, true, true, null, Language.en);
    }

    /** Lays out a list so that its cards exist as views. */
    static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /** Taps what shows the text: the nearest of it and its ancestors that listens to taps. */
    static void tap(View root, String text) {
        for (View view : views(root, View.NO_ID - 1)) {
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
                while (!view.hasOnClickListeners()) {
                    view = (View) view.getParent();
                }
                view.performClick();
                return;
            }
        }
        throw new AssertionError("nothing shows " + text);
    }

    /** The views with the given id (any, for View.NO_ID - 1) in a view tree. */
    static List<View> views(View root, int id) {
        List<View> out = new ArrayList<>();
        collect(root, id, out);
        return out;
    }

    private static void collect(View view, int id, List<View> out) {
        if (view.getId() == id || id == View.NO_ID - 1) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, out);
            }
        }
    }
}
