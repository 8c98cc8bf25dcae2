package com.garsavex.sscdisplay;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.activities.tripplanner.TripPlannerStartActivity;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;

/**
 * The full-width card on the guide start page that opens the trip planner of the current guide.
 * It has no chapter of its own.
 */
public class SscTripPlannerItem extends SscDisplayItem<SscTripPlannerItem.SscTripPlannerItemViewHolder> {

    public static class SscTripPlannerItemViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView text;

        public SscTripPlannerItemViewHolder(View itemView) {
            super(itemView);
            this.title = (TextView) itemView.findViewById(R.id.SscTripPlannerItem_Title);
            this.text = (TextView) itemView.findViewById(R.id.SscTripPlannerItem_Text);
        }
    }

    public SscTripPlannerItem() {
        super(null, null, 0);
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.ssc_trip_planner_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View itemView) {
        return new SscTripPlannerItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SscTripPlannerItemViewHolder holder) {
        final Context context = holder.itemView.getContext();
        setTitle(context.getString(R.string.ssc_trip_planner_title));
        holder.title.setText(getTitle());
        holder.text.setText(R.string.ssc_trip_planner_text);
        int color = getSscAdapter() != null && getSscAdapter().getPrimaryColor() != 0
                ? getSscAdapter().getPrimaryColor() : getPrimaryColor();
        if (color != 0) {
            holder.itemView.setBackgroundColor(color);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Guide guide = DataController.getInstance().getCurrentGuide();
                if (guide == null) {
                    TwLog.w(SscTripPlannerItem.class, "No current guide to plan a trip for.");
                    return;
                }
                context.startActivity(TripPlannerStartActivity.newIntent(guide, context));
            }
        });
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
