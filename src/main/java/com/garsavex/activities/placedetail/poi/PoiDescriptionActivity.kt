package com.garsavex.activities.placedetail.poi

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import com.garsavex.R
import com.garsavex.activities.AbstractFragmentActivity
import com.garsavex.models.Guide
import java.io.Serializable

/**
 * Host of [PoiDescriptionFragment]: the full description of a place. The intent extras become the
 * fragment's arguments.
 */
class PoiDescriptionActivity : AbstractFragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_poi_description)
        setSupportActionBar(findViewById<Toolbar>(R.id.app_bar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.fragment_container, PoiDescriptionFragment().apply { arguments = intent.extras })
                    .commit()
        }
    }

    companion object {
        @JvmStatic
        fun newIntent(guide: Guide, titleItem: PoiTitleItem, descriptionItem: PoiDescriptionItem,
                      context: Context): Intent =
                Intent(context, PoiDescriptionActivity::class.java).apply {
                    putExtra(PoiDescriptionFragment.KEY_GUIDE, guide as Serializable)
                    putExtra(PoiDescriptionFragment.KEY_POI_TITLE_ITEM, titleItem)
                    putExtra(PoiDescriptionFragment.KEY_POI_DESCRIPTION_ITEM, descriptionItem)
                }
    }
}
