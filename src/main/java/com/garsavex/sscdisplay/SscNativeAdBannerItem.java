package com.garsavex.sscdisplay;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.garsavex.R;
import com.garsavex.ads.AdType;
import com.garsavex.helpers.AdsHelper;
import com.garsavex.models.ServerSideChapter;

/**
 * A full-width native ad of a chapter page. The item sets the ad view up (size and ad unit) and
 * loads the first ad when it is bound; the host reloads the view every rotation interval.
 */
public class SscNativeAdBannerItem extends SscDisplayItem<SscNativeAdBannerItem.SscNativeAdBannerItemViewHolder> {

    private final long mRotationInterval;

    public static class SscNativeAdBannerItemViewHolder extends RecyclerView.ViewHolder {
        private final NativeExpressAdView adView;

        public SscNativeAdBannerItemViewHolder(View itemView) {
            super(itemView);
            this.adView = (NativeExpressAdView) itemView.findViewById(R.id.SscNativeAdBannerItem_AdView);
            if (adView.getAdSize() == null) {
                adView.setAdSize(AdSize.FLUID);
            }
            if (adView.getAdUnitId() == null) {
                adView.setAdUnitId(AdsHelper.getAdUnit(itemView.getContext(), AdType.BANNER));
            }
        }

        public NativeExpressAdView getAdView() {
            return adView;
        }
    }

    public SscNativeAdBannerItem(ServerSideChapter chapter, long rotationInterval) {
        super(chapter, null, 0);
        mRotationInterval = rotationInterval;
    }

    /** The time in milliseconds each ad stays before the next is loaded. */
    public long getRotationInterval() {
        return mRotationInterval;
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.ssc_native_ad_banner_item;
    }

    @Override
    public SscNativeAdBannerItemViewHolder onCreateViewHolder(View itemView) {
        return new SscNativeAdBannerItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SscNativeAdBannerItemViewHolder holder) {
        holder.getAdView().resume();
        holder.getAdView().loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void onRecycled(RecyclerView.ViewHolder holder) {
        if (holder instanceof SscNativeAdBannerItemViewHolder) {
            ((SscNativeAdBannerItemViewHolder) holder).getAdView().pause();
        }
    }

    @Override
    public boolean isHeader() {
        return false;
    }

    @Override
    public int getSpanCount(int defaultSpanCount) {
        return defaultSpanCount;
    }
}
