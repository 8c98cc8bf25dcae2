package com.garsavex.activities.placedetail.pin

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
import com.garsavex.activities.tripplanner.TripPlannerDataHelper
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.helpers.TwLog
import com.garsavex.helpers.coroutines.ioContext
import com.garsavex.models.PlaceListItem
import com.garsavex.models.PlaceListItemDataType
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.withContext
import java.sql.SQLException
import java.util.UUID

/**
 * Pin page of [com.garsavex.activities.placedetail.PlaceDetailActivity] (tablets): name, address
 * and note of a user pin. The name can be renamed from the host's edit action.
 */
class PinDetailFragment : AbstractFragment(), PlaceDetailTitleEditListener {

    override val contentViewResourceId: Int = R.layout.fragment_pin_detail

    private var item: PlaceListItem? = null

    private val placeDetailItem: PlaceDetailItem<*>
        get() = arguments!!.getSerializable("FRAGMENT_PLACE_DETAIL_ITEM") as PlaceDetailItem<*>

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        load()
    }

    private fun load() = launch(UI) {
        val id = placeDetailItem.data as? UUID ?: return@launch
        val loaded = withContext(ioContext) {
            try {
                DBHelperFactory.getHelper(DatabaseType.CORE).placeListItemDao.queryForId(id)
            } catch (e: SQLException) {
                TwLog.e(PinDetailFragment::class.java, "Failed loading pin $id", e)
                null
            }
        }
        if (isViewDestroyed || !isAdded) {
            return@launch
        }
        item = loaded
        bind()
    }

    private fun bind() {
        val pin = item ?: return
        val name = pin.getStringData(PlaceListItemDataType.NAME) ?: ""
        (findViewById(R.id.title) as TextView).text = name
        val address = pin.getStringData(PlaceListItemDataType.ADDRESS)
        (findViewById(R.id.address) as TextView).text =
                if (address.isNullOrEmpty()) getString(R.string.pin_detail_hint_address) else address
        val notes = pin.getStringData(PlaceListItemDataType.NOTES)
        (findViewById(R.id.notes) as TextView).text =
                if (notes.isNullOrEmpty()) getString(R.string.pin_detail_notes_section_hint) else notes
        title = name
        (activity as? PlaceDetailListener)?.onTitleLoaded(placeDetailItem, name)
    }

    override fun getTitle(resources: Resources): String =
            item?.getStringData(PlaceListItemDataType.NAME) ?: ""

    override fun getMainScrollableView(): View? = findViewById(R.id.scroll_view) as ScrollView?

    override fun canEditTitle() = item != null

    override fun onTitleEditCompleted(title: String) {
        val pin = item ?: return
        pin.setDataValue(title, PlaceListItemDataType.NAME)
        launch(UI) {
            withContext(ioContext) {
                try {
                    TripPlannerDataHelper.updatePlaceListItemData(pin, listOf(PlaceListItemDataType.NAME))
                } catch (e: SQLException) {
                    TwLog.e(PinDetailFragment::class.java, "Failed saving pin title", e)
                }
            }
            if (!isViewDestroyed) {
                bind()
            }
        }
    }
}
