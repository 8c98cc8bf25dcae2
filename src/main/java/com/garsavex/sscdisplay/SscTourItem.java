package com.garsavex.sscdisplay;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.garsavex.R;
import com.garsavex.models.SscTourContainer;

/**
 * A card of a bookable tour: its picture, title, price and discount (when there is one).
 */
public class SscTourItem extends SscDisplayItem<SscTourItem.SscTourItemViewHolder> {

    private final String mPrice;
    private final String mDiscount;

    public static class SscTourItemViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;
        final TextView price;
        final TextView discount;
        final View primaryTapDetector;

        public SscTourItemViewHolder(View itemView) {
            super(itemView);
            this.image = (ImageView) itemView.findViewById(R.id.SscTourItem_Image);
            this.title = (TextView) itemView.findViewById(R.id.SscTourItem_Title);
            this.price = (TextView) itemView.findViewById(R.id.SscTourItem_Price);
            this.discount = (TextView) itemView.findViewById(R.id.SscTourItem_Discount);
            this.primaryTapDetector = itemView.findViewById(R.id.primary_tap_detector);
        }
    }

    public SscTourItem(SscTourContainer tourContainer, int primaryColor) {
        super(tourContainer, null, primaryColor);
        mPrice = tourContainer.getFormattedEuroPrice();
        mDiscount = tourContainer.getDiscountText();
    }

    public SscTourContainer getTourContainer() {
        return (SscTourContainer) getChapter();
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.ssc_tour_grid_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View itemView) {
        return new SscTourItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SscTourItemViewHolder holder) {
        getSscAdapter().listenForItemPrimaryActionClick(holder.primaryTapDetector, holder);
        Context context = holder.itemView.getContext().getApplicationContext();
        holder.title.setText(getTitle());
        holder.price.setText(mPrice);
        holder.price.setVisibility(TextUtils.isEmpty(mPrice) ? View.GONE : View.VISIBLE);
        holder.discount.setText(TextUtils.isEmpty(mDiscount) ? null : "-" + mDiscount + "%");
        holder.discount.setVisibility(TextUtils.isEmpty(mDiscount) ? View.GONE : View.VISIBLE);
        holder.image.setBackgroundColor(getSecondaryColor());
        Glide.with(context).clear(holder.image);
        String imageUrl = getTourContainer().getExternalImageUrl();
        if (!TextUtils.isEmpty(imageUrl)) {
            Glide.with(context).load(imageUrl).transition(DrawableTransitionOptions.withCrossFade(300)).into(holder.image);
        } else {
            holder.image.setImageResource(R.drawable.empty);
        }
    }

    @Override
    public boolean isHeader() {
        return false;
    }
}
