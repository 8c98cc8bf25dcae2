package com.garsavex.activities.fragments;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.coroutines.Consumer;
import com.garsavex.models.Guide;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.Request;
import com.garsavex.network.api.GuideInfoRequest;
import com.garsavex.network.api.GuideInfoResponse;

/**
 * The quick facts of a guide's destination over its cover (sunrise, sunset, time zone), read from
 * the server's guide info. The guide info also goes to a listener.
 */
public class QuickFactsFragment extends Fragment {

    /** Which way the dark scrim behind the facts fades. */
    public enum ScrimOrientation {
        BOTTOM_TO_TOP, TOP_TO_BOTTOM
    }

    private ScrimOrientation mScrimOrientation = ScrimOrientation.BOTTOM_TO_TOP;
    private Consumer<GuideInfoResponse> mGuideInfoListener;
    private Guide mGuide;
    private GuideInfoResponse mGuideInfo;
    private TextView mFacts;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_quick_facts, container, false);
        mFacts = (TextView) view.findViewById(R.id.QuickFacts_Text);
        applyScrim(view);
        showFacts();
        // A guide set before the fragment was attached is loaded now.
        if (mGuideInfo == null && mGuide != null) {
            setGuide(mGuide);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        mFacts = null;
        super.onDestroyView();
    }

    public void setScrimOrientation(ScrimOrientation scrimOrientation) {
        mScrimOrientation = scrimOrientation;
        if (getView() != null) {
            applyScrim(getView());
        }
    }

    public void setGuideInfoListener(Consumer<GuideInfoResponse> listener) {
        mGuideInfoListener = listener;
    }

    /** Loads the guide info of the guide. */
    public void setGuide(Guide guide) {
        mGuide = guide;
        mGuideInfo = null;
        showFacts();
        if (guide == null || getActivity() == null) {
            return;
        }

        GuideInfoRequest request = new GuideInfoRequest(getActivity().getApplicationContext(), guide.getGuideId(),
                LanguageManager.getInstance().getAppLanguage());
        NetworkManager.getInstance().executeAsync(request, new ConnectionListener<GuideInfoResponse>() {
            @Override
            public void onStart(Request<GuideInfoResponse> request) {
            }

            @Override
            public void onCancel(Request<GuideInfoResponse> request) {
            }

            @Override
            public void onFinish(Request<GuideInfoResponse> request, final GuideInfoResponse response) {
                if (mGuideInfoListener != null) {
                    mGuideInfoListener.consume(response);
                }
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mGuideInfo = response;
                            showFacts();
                        }
                    });
                }
            }

            @Override
            public void onError(Request<GuideInfoResponse> request, Exception exception) {
                if (mGuideInfoListener != null) {
                    mGuideInfoListener.consume(null);
                }
            }
        });
    }

    private void showFacts() {
        if (mFacts == null) {
            return;
        }
        GuideInfoResponse info = mGuideInfo;
        if (info == null || !info.isApiStatusOK()) {
            mFacts.setText(mGuide != null ? mGuide.getTitle() : null);
            return;
        }

        StringBuilder text = new StringBuilder();
        if (!TextUtils.isEmpty(info.getSunrise())) {
            text.append(getString(R.string.quick_facts_sunrise, info.getSunrise()));
        }
        if (!TextUtils.isEmpty(info.getSunset())) {
            text.append(text.length() > 0 ? "   " : "").append(getString(R.string.quick_facts_sunset, info.getSunset()));
        }
        if (!TextUtils.isEmpty(info.getTimeZoneId())) {
            text.append(text.length() > 0 ? "   " : "").append(info.getTimeZoneId());
        }
        mFacts.setText(text);
    }

    private void applyScrim(View view) {
        GradientDrawable scrim = new GradientDrawable(
                mScrimOrientation == ScrimOrientation.BOTTOM_TO_TOP ? GradientDrawable.Orientation.BOTTOM_TOP : GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x99000000, 0x00000000});
        view.setBackgroundDrawable(scrim);
    }
}
