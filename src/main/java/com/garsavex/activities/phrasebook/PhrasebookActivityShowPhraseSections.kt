package com.garsavex.activities.phrasebook

import android.view.View
import java.util.LinkedHashMap

internal fun PhrasebookActivity.showPhraseSections(languageMap: LinkedHashMap<String, LinkedHashMap<DataKey, List<Any>>>, firstLoad: Boolean) {
  if (!supportFragmentManager.isDestroyed && !isFinishing) {
    loadingIndicator.visibility = View.GONE
    adapter.setData(
      languageSpinner.let {
        // Without a spinner, the first language is used. An unknown language or an empty map gives
        // an empty list.
        if (it != null) languageMap[it.selectedItem as String] else languageMap.values.firstOrNull()
      }?.entries?.toList() ?: emptyList()
    )

    // Only the first load wires the adapter, tabs and start page. Later loads just notify existing
    // views.
    if (firstLoad) {
      pager.adapter = adapter
      tabLayout.setViewPager(pager)

      // Set the current page
      pager.currentItem = startPage

      // Only report the start section on a fresh start
      if (savedInstanceState == null) {
        onSectionChange(startPage)
      }

      // Rebuild the options menu for the loaded data
      activity.invalidateOptionsMenu()
      loadContainerUpsellGuides()
    } else {
      adapter.notifyRecyclerViewsDataSetChanged()
    }
  }
}
