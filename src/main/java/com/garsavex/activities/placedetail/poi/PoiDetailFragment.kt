package com.garsavex.activities.placedetail.poi

import android.content.res.Resources
import android.os.Bundle
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import com.garsavex.R
import com.garsavex.activities.fragments.AbstractFragment
import com.garsavex.activities.placedetail.PlaceDetailItem
import com.garsavex.activities.placedetail.PlaceDetailListener
import com.garsavex.activities.placedetail.PlaceDetailTitleEditListener
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.helpers.StringUtils
import com.garsavex.helpers.TwLog
import com.garsavex.helpers.coroutines.ioContext
import com.garsavex.models.FactType
import com.garsavex.models.Guide
import com.garsavex.models.GuideLocation
import com.garsavex.models.Texts
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.withContext
import java.sql.SQLException

/**
 * POI page of [com.garsavex.activities.placedetail.PlaceDetailActivity] (tablets): name, category,
 * address and description of a guide location. Its title can't be renamed.
 */
class PoiDetailFragment : AbstractFragment(), PlaceDetailTitleEditListener {

    override val contentViewResourceId: Int = R.layout.fragment_poi_detail

    private var location: GuideLocation? = null

    private val guide: Guide by lazy { arguments!!.getSerializable("GUIDE") as Guide }

    private val placeDetailItem: PlaceDetailItem<*>
        get() = arguments!!.getSerializable("FRAGMENT_PLACE_DETAIL_ITEM") as PlaceDetailItem<*>

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        load()
    }

    private fun load() = launch(UI) {
        val locationId = placeDetailItem.data as? Int ?: return@launch
        val loaded = withContext(ioContext) {
            try {
                val helper = DBHelperFactory.getHelper(guide.guideId, DatabaseType.GUIDES)
                val found = helper.guideLocationDao.getGuideLocationWithId(guide, locationId)
                val texts = helper.textsDao.getTexts(locationId, guide.guideId, 0, guide.language)
                val address = helper.factDao.getFacts(locationId, guide.guideId, guide.language)
                        .firstOrNull { it.typeId == FactType.ADDRESS.id }?.value
                if (found == null) null else Triple(found, texts, address)
            } catch (e: SQLException) {
                TwLog.e(PoiDetailFragment::class.java, "Failed loading POI $locationId", e)
                null
            }
        }
        if (isViewDestroyed || !isAdded || loaded == null) {
            return@launch
        }
        bind(loaded.first, loaded.second, loaded.third)
    }

    private fun bind(found: GuideLocation, texts: Texts?, address: String?) {
        location = found
        val name = found.name ?: ""
        (findViewById(R.id.title) as TextView).text = name
        (findViewById(R.id.category) as TextView).text = found.categorySubName ?: ""
        (findViewById(R.id.address) as TextView).text = address ?: ""
        val description = texts?.description ?: texts?.teaser ?: ""
        (findViewById(R.id.description) as TextView).text = StringUtils.stripSimpleHtml(description)
        title = name
        (activity as? PlaceDetailListener)?.onTitleLoaded(placeDetailItem, name)
    }

    override fun getTitle(resources: Resources): String = location?.name ?: ""

    override fun getMainScrollableView(): View? = findViewById(R.id.scroll_view) as ScrollView?

    override fun canEditTitle() = false

    override fun onTitleEditCompleted(title: String) {
    }
}
