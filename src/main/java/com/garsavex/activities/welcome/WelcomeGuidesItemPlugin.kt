/*
 * Shows a list of guides as a nested three-column grid inside one row of the outer list. Each
 * holder builds its own GuideItemPlugin and RecyclerViewItemPluginAdapter once, chooses the card
 * layout by whether this is a single-guide app, and wires both to the inner RecyclerView. On bind,
 * the outer plugin's current userId is copied into the holder's GuideItemPlugin. The guides are
 * then handed to the inner adapter, which is told to refresh.
 */
package com.garsavex.activities.welcome

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.garsavex.R
import com.garsavex.activities.guide.GuideItemPlugin
import com.garsavex.adapters.ItemPlugin
import com.garsavex.adapters.RecyclerViewItemPluginAdapter
import com.garsavex.extensions.android.context.color
import com.garsavex.extensions.android.context.dimensionPx
import com.garsavex.guide.GuideDataModel
import com.garsavex.singleguideapp.SingleGuideAppUtils
import com.garsavex.view.GridSpacingItemDecoration

class WelcomeGuidesItemPlugin(
    private val onClick: (GuideDataModel) -> Unit,
    private val onCopyrightClick: (GuideDataModel) -> Unit,
    var userId: Long = 0
) : ItemPlugin<WelcomeGuidesItemPlugin.WelcomeGuidesHolder, WelcomeGuidesItem> {
  override val layoutResId = R.layout.welcome_guides_item

  override fun newHolder(view: View) = WelcomeGuidesHolder(onClick, onCopyrightClick, view)

  override fun isFor(item: Any) = item is WelcomeGuidesItem

  override fun isFor(holder: RecyclerView.ViewHolder) = holder is WelcomeGuidesHolder

  override fun onBindHolder(holder: WelcomeGuidesHolder, item: WelcomeGuidesItem) {
    // userId is a var that can change after holders exist, so it is pushed into each holder's
    // plugin on every bind rather than at construction.
    holder.plugin.userId = userId
    holder.adapter.setData(item.guides)
    holder.adapter.notifyDataSetChanged()
  }

  class WelcomeGuidesHolder(
       onClick: (GuideDataModel) -> Unit,
       onCopyrightClick: (GuideDataModel) -> Unit,
      view: View
  ): RecyclerView.ViewHolder(view) {
    val plugin: GuideItemPlugin
    val adapter : RecyclerViewItemPluginAdapter
    val recyclerView: RecyclerView

    init {
      val layout = if (SingleGuideAppUtils.isSingleGuideApp(view.context))
        R.layout.single_guide_app_welcome_card else R.layout.guide_card_mini

      plugin = GuideItemPlugin(onClick = onClick, onCopyrightClick = onCopyrightClick, layout = layout, isSingleGuideApp = SingleGuideAppUtils.isSingleGuideApp(view.context), colorAccent = view.context.color(R.color.color_accent))
      adapter = RecyclerViewItemPluginAdapter(view.context, plugin)

      recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view).apply {
        // The layout manager, the span size lookup and the spacing decoration all use 3 columns,
        // so change them together.
        layoutManager = GridLayoutManager(context, 3)
        (layoutManager as GridLayoutManager).setSpanSizeLookup(this@WelcomeGuidesHolder.adapter.newSpanSizeLookup(3))
        adapter = this@WelcomeGuidesHolder.adapter

        addItemDecoration(
                GridSpacingItemDecoration(3, context.dimensionPx(R.dimen.grid_view_item_divider), false))
      }
    }
  }
}
