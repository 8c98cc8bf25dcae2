package com.garsavex.sscdisplay;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.GuideDownloadActivity;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.models.Guide;

import java.lang.ref.WeakReference;

/**
 * The full-width card at the top of the guide start page that tells how complete the offline copy
 * of the guide is: not downloaded, an update is pending, the photos are missing, or complete.
 * Tapping it opens the guide's download management (asking for the update when one is pending).
 * {@link #refresh()} reads the state again and updates the shown card.
 */
public class SscGuideDownloadStatusItem extends SscDisplayItem<SscGuideDownloadStatusItem.SscGuideDownloadStatusItemViewHolder> {

    enum Status { NOT_DOWNLOADED, UPDATE_PENDING, PHOTOS_MISSING, COMPLETE }

    private final Guide mGuide;
    private Status mStatus;
    private int mMonthsOutdated;
    private WeakReference<SscGuideDownloadStatusItemViewHolder> mBoundHolder;

    public static class SscGuideDownloadStatusItemViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView status;

        public SscGuideDownloadStatusItemViewHolder(View itemView) {
            super(itemView);
            this.title = (TextView) itemView.findViewById(R.id.SscGuideDownloadStatusItem_Title);
            this.status = (TextView) itemView.findViewById(R.id.SscGuideDownloadStatusItem_Status);
        }
    }

    public SscGuideDownloadStatusItem(Guide guide, int primaryColor) {
        super(null, null, primaryColor);
        mGuide = guide;
        readStatus();
    }

    private void readStatus() {
        GuideDataModel model = GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(mGuide.getGuideId());
        if (model == null || !model.isDownloaded()) {
            mStatus = Status.NOT_DOWNLOADED;
        } else if (model.isMajorUpdatePending()) {
            mStatus = Status.UPDATE_PENDING;
            mMonthsOutdated = model.getMonthsOutdated();
        } else if (model.getLastDownloadedPhotos() == null) {
            mStatus = Status.PHOTOS_MISSING;
        } else {
            mStatus = Status.COMPLETE;
        }
    }

    /** Reads the download state again and shows it on the bound card, if any. */
    public void refresh() {
        readStatus();
        SscGuideDownloadStatusItemViewHolder holder = mBoundHolder != null ? mBoundHolder.get() : null;
        if (holder != null) {
            bindStatus(holder);
        }
    }

    Status getStatus() {
        return mStatus;
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.ssc_guide_download_status_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View itemView) {
        return new SscGuideDownloadStatusItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SscGuideDownloadStatusItemViewHolder holder) {
        mBoundHolder = new WeakReference<>(holder);
        if (getPrimaryColor() != 0) {
            holder.itemView.setBackgroundColor(getPrimaryColor());
        }
        bindStatus(holder);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                if (!(context instanceof Activity)) {
                    return;
                }
                AnalyticsManager.getInstance().logGuideDownloadStatusIndicatorClicked(mGuide);
                context.startActivity(GuideDownloadActivity.newIntent(mGuide, (Activity) context, mStatus == Status.UPDATE_PENDING));
            }
        });
    }

    private void bindStatus(SscGuideDownloadStatusItemViewHolder holder) {
        Context context = holder.itemView.getContext();
        holder.title.setText(mGuide.getTitle());
        switch (mStatus) {
            case NOT_DOWNLOADED:
                holder.status.setText(R.string.ssc_download_status_not_downloaded);
                break;
            case UPDATE_PENDING:
                holder.status.setText(context.getResources().getQuantityString(
                        R.plurals.ssc_download_status_update_pending, mMonthsOutdated, mMonthsOutdated));
                break;
            case PHOTOS_MISSING:
                holder.status.setText(R.string.ssc_download_status_photos_missing);
                break;
            default:
                holder.status.setText(R.string.ssc_download_status_complete);
                break;
        }
    }

    @Override
    public void onRecycled(RecyclerView.ViewHolder holder) {
        if (mBoundHolder != null && mBoundHolder.get() == holder) {
            mBoundHolder = null;
        }
    }

    @Override
    public boolean isHeader() {
        return true;
    }

    @Override
    public int getSpanCount(int defaultSpanCount) {
        return defaultSpanCount;
    }
}
