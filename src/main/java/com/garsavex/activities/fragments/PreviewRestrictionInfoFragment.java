package com.garsavex.activities.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.activities.purchase.PurchaseActivity;
import com.garsavex.analytics.PurchaseSource;
import com.garsavex.models.Guide;

/**
 * What the preview of a guide offers and what the full guide adds, as slides; with an action that
 * opens the guide's purchase.
 */
public class PreviewRestrictionInfoFragment extends Fragment {
    private static final String KEY_GUIDE = "KEY_GUIDE";
    private static final String KEY_SHOW_PURCHASE_ACTION = "KEY_SHOW_PURCHASE_ACTION";
    private static final String KEY_LIMITED_DETAIL = "KEY_LIMITED_DETAIL";
    private static final String KEY_DOWNLOAD_IN_PROGRESS = "KEY_DOWNLOAD_IN_PROGRESS";
    private static final String KEY_SLIDE = "KEY_SLIDE";

    private ViewPager mSlidePager;

    public static PreviewRestrictionInfoFragment newInstance(Guide guide, boolean showPurchaseAction, boolean limitedDetail,
            boolean downloadInProgress, int slide) {
        Bundle args = new Bundle();
        args.putSerializable(KEY_GUIDE, guide);
        args.putBoolean(KEY_SHOW_PURCHASE_ACTION, showPurchaseAction);
        args.putBoolean(KEY_LIMITED_DETAIL, limitedDetail);
        args.putBoolean(KEY_DOWNLOAD_IN_PROGRESS, downloadInProgress);
        args.putInt(KEY_SLIDE, slide);
        PreviewRestrictionInfoFragment fragment = new PreviewRestrictionInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preview_restriction_info, container, false);
        final Bundle args = getArguments();
        final String[] slides = getResources().getStringArray(
                args.getBoolean(KEY_LIMITED_DETAIL) ? R.array.preview_restriction_limited_detail_slides : R.array.preview_restriction_slides);

        mSlidePager = (ViewPager) view.findViewById(R.id.PreviewRestrictionInfo_SlidePager);
        mSlidePager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return slides.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                TextView slide = (TextView) LayoutInflater.from(container.getContext())
                        .inflate(R.layout.preview_restriction_slide, container, false);
                slide.setText(slides[position]);
                container.addView(slide);
                return slide;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        mSlidePager.setCurrentItem(Math.min(args.getInt(KEY_SLIDE), slides.length - 1));

        // While the guide downloads, buying is offered once the download is done.
        View purchase = view.findViewById(R.id.PreviewRestrictionInfo_Purchase);
        boolean showPurchase = args.getBoolean(KEY_SHOW_PURCHASE_ACTION) && !args.getBoolean(KEY_DOWNLOAD_IN_PROGRESS);
        purchase.setVisibility(showPurchase ? View.VISIBLE : View.GONE);
        purchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Guide guide = (Guide) args.getSerializable(KEY_GUIDE);
                startActivity(PurchaseActivity.newPurchaseIntent(guide, PurchaseSource.GUIDE_PURCHASE, getActivity()));
                close();
            }
        });
        view.findViewById(R.id.PreviewRestrictionInfo_Close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        mSlidePager = null;
        super.onDestroyView();
    }

    public ViewPager getSlidePager() {
        return mSlidePager;
    }

    private void close() {
        if (getParentFragment() instanceof DialogFragment) {
            ((DialogFragment) getParentFragment()).dismissAllowingStateLoss();
        }
    }
}
