package com.garsavex.activities.phrasebook;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garsavex.R;
import com.garsavex.adapters.RecyclerViewItemPluginAdapter;
import com.garsavex.models.Guide;
import com.garsavex.view.VerticalFullBleedDividerPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * One page per phrasebook section (titled with the section name), each a list of the section's
 * rows: phrases, the Phrasebook Unlimited offer and the container app guides.
 */
public class PhrasebookPagerAdapter extends PagerAdapter {

    private final Activity mActivity;
    private final Function1<PhraseItem, Unit> mOnPhraseClick;
    private final Function0<Unit> mOnUpgradeClick;
    private final Function1<Guide, Unit> mOnGuideClick;

    private List<? extends Map.Entry<DataKey, ? extends List<?>>> mData = Collections.emptyList();
    private final List<RecyclerView> mPages = new ArrayList<>();

    public PhrasebookPagerAdapter(Activity activity, Function1<PhraseItem, Unit> onPhraseClick,
            Function0<Unit> onUpgradeClick, Function1<Guide, Unit> onGuideClick) {
        mActivity = activity;
        mOnPhraseClick = onPhraseClick;
        mOnUpgradeClick = onUpgradeClick;
        mOnGuideClick = onGuideClick;
    }

    public List<? extends Map.Entry<DataKey, ? extends List<?>>> getData() {
        return mData;
    }

    /** Replaces the sections; call notifyDataSetChanged afterwards. */
    public void setData(List<? extends Map.Entry<DataKey, ? extends List<?>>> data) {
        mData = data != null ? data : Collections.<Map.Entry<DataKey, List<?>>>emptyList();
    }

    /** Redraws the lists of the pages already shown with the current sections. */
    public void notifyRecyclerViewsDataSetChanged() {
        for (RecyclerView page : mPages) {
            int position = (Integer) page.getTag();
            RecyclerViewItemPluginAdapter adapter = (RecyclerViewItemPluginAdapter) page.getAdapter();
            if (position < mData.size()) {
                adapter.setItems(new ArrayList<Object>(mData.get(position).getValue()));
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mData.get(position).getKey().getSectionName();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        RecyclerView page = (RecyclerView) LayoutInflater.from(mActivity)
                .inflate(R.layout.phrasebook_page, container, false);
        page.setLayoutManager(new LinearLayoutManager(mActivity));
        RecyclerViewItemPluginAdapter adapter = new RecyclerViewItemPluginAdapter(mActivity,
                new PhraseItemPlugin(mOnPhraseClick),
                new UnlimitedPhrasebookUpgradeItemPlugin(mOnUpgradeClick),
                new PhrasebookContainerUpsellItemPlugin(mOnGuideClick),
                new VerticalFullBleedDividerPlugin());
        adapter.setItems(new ArrayList<Object>(mData.get(position).getValue()));
        page.setAdapter(adapter);
        page.setTag(position);
        container.addView(page);
        mPages.add(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        RecyclerView page = (RecyclerView) object;
        mPages.remove(page);
        container.removeView(page);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // pages are built from the data, so after a data change every page is built again
        return POSITION_NONE;
    }
}
