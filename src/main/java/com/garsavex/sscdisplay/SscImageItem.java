package com.garsavex.sscdisplay;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.garsavex.AppState;
import com.garsavex.R;
import com.garsavex.image.PhotoManager;
import com.garsavex.models.ServerSideChapter;

/**
 * A card of a gallery chapter: its picture (the chapter's external image) with the title below.
 */
public class SscImageItem extends SscDisplayItem<SscImageItem.SscImageItemViewHolder> {

    private final String mImageUrl;

    public static class SscImageItemViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;
        final View primaryTapDetector;

        public SscImageItemViewHolder(View itemView) {
            super(itemView);
            this.image = (ImageView) itemView.findViewById(R.id.SscImageItem_Image);
            this.title = (TextView) itemView.findViewById(R.id.SscImageItem_Title);
            this.primaryTapDetector = itemView.findViewById(R.id.primary_tap_detector);
        }
    }

    public SscImageItem(ServerSideChapter chapter, int primaryColor) {
        super(chapter, null, primaryColor);
        Context context = AppState.getInstance().getApplicationContext();
        String url = chapter.getExternalImageUrl();
        mImageUrl = TextUtils.isEmpty(url) ? null
                : PhotoManager.getFormattedExternalImageUrl(context, url, PhotoManager.getInstance().getStandardCardImageFormat());
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.ssc_image_grid_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View itemView) {
        return new SscImageItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SscImageItemViewHolder holder) {
        getSscAdapter().listenForItemPrimaryActionClick(holder.primaryTapDetector, holder);
        Context context = holder.itemView.getContext().getApplicationContext();
        holder.title.setText(getTitle());
        holder.image.setBackgroundColor(getSecondaryColor());
        Glide.with(context).clear(holder.image);
        if (mImageUrl != null) {
            Glide.with(context).load(mImageUrl).transition(DrawableTransitionOptions.withCrossFade(300)).into(holder.image);
        } else {
            holder.image.setImageResource(R.drawable.empty);
        }
    }

    @Override
    public boolean isHeader() {
        return false;
    }
}
