package com.garsavex.activities.placedetail.poi

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.widget.CheckBox
import android.widget.EditText
import com.garsavex.R
import com.garsavex.account.UserAccountManager
import com.garsavex.activities.AbstractFragmentActivity
import com.garsavex.activities.placedetail.poi.feedback.ClosedStatusItem
import com.garsavex.activities.placedetail.poi.feedback.CoordinatesItem
import com.garsavex.activities.placedetail.poi.feedback.FactItem
import com.garsavex.activities.placedetail.poi.feedback.PhotosItem
import com.garsavex.activities.placedetail.poi.feedback.PoiFeedbackItem
import com.garsavex.activities.placedetail.poi.feedback.PoiFeedbackItemType
import com.garsavex.activities.placedetail.poi.feedback.TextFeedbackItem
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.extensions.android.context.toast
import com.garsavex.helpers.TwLog
import com.garsavex.helpers.coroutines.ioContext
import com.garsavex.models.FactType
import com.garsavex.models.Guide
import com.garsavex.network.NetworkManager
import com.garsavex.network.api.ContentFeedbackRequest
import com.garsavex.network.api.ContentFeedbackResponse
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.withContext
import java.io.Serializable
import java.sql.SQLException

/**
 * "Report wrong information" of a POI: the user corrects the name, address, phone and web site,
 * marks the place closed or its cover photo wrong and adds a note; the changes are sent to the
 * content team.
 */
class PoiFeedbackActivity : AbstractFragmentActivity() {

    private val guide: Guide by lazy { intent.getSerializableExtra(KEY_GUIDE) as Guide }
    private val locationId: Int by lazy { intent.getIntExtra(KEY_LOCATION_ID, 0) }

    private var items: List<PoiFeedbackItem> = emptyList()

    private val titleField by lazy { findViewById<EditText>(R.id.feedback_title)!! }
    private val addressField by lazy { findViewById<EditText>(R.id.feedback_address)!! }
    private val phoneField by lazy { findViewById<EditText>(R.id.feedback_phone)!! }
    private val websiteField by lazy { findViewById<EditText>(R.id.feedback_website)!! }
    private val commentField by lazy { findViewById<EditText>(R.id.feedback_comment)!! }
    private val closedBox by lazy { findViewById<CheckBox>(R.id.feedback_closed)!! }
    private val coverPhotoBox by lazy { findViewById<CheckBox>(R.id.feedback_cover_photo_incorrect)!! }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_poi_feedback)
        setSupportActionBar(findViewById<Toolbar>(R.id.app_bar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.poi_feedback_title)
        findViewById<android.view.View>(R.id.action_send)!!.setOnClickListener { onSendClick() }
        load()
    }

    private fun load() = launch(UI) {
        val loaded = withContext(ioContext) {
            try {
                val helper = DBHelperFactory.getHelper(guide.guideId, DatabaseType.GUIDES)
                val location = helper.guideLocationDao.getGuideLocationWithId(guide, locationId)
                val texts = helper.textsDao.getTexts(locationId, guide.guideId, 0, guide.language)
                val source = texts?.authorId ?: 0
                val facts = helper.factDao.getFacts(locationId, guide.guideId, guide.language)
                fun fact(type: FactType) = FactItem(type, type.name, 0,
                        facts.firstOrNull { it.typeId == type.id }?.value, source)
                listOf(TextFeedbackItem(PoiFeedbackItemType.TITLE, "title", 0, location?.name, source),
                        fact(FactType.ADDRESS), fact(FactType.PHONE), fact(FactType.WEBSITE),
                        CoordinatesItem("coordinates", 0, location?.latitude ?: 0.0, location?.longitude ?: 0.0, source),
                        PhotosItem("photos", 0, source),
                        ClosedStatusItem("closed", 0, false, source),
                        TextFeedbackItem(PoiFeedbackItemType.ADDITIONAL_NOTES, "notes", 0, "", source))
            } catch (e: SQLException) {
                TwLog.e(PoiFeedbackActivity::class.java, "Failed loading place $locationId", e)
                null
            }
        }
        if (isFinishing || supportFragmentManager.isDestroyed) {
            return@launch
        }
        if (loaded == null) {
            showGenericErrorToast()
            finish()
            return@launch
        }
        items = loaded
        titleField.setText(loaded[0].value)
        addressField.setText(loaded[1].value)
        phoneField.setText(loaded[2].value)
        websiteField.setText(loaded[3].value)
    }

    private fun onSendClick() {
        if (items.isEmpty() || !isInternetConnectionAvailable(getString(R.string.common_network_error))) {
            return
        }
        items[0].value = titleField.text.toString()
        items[1].value = addressField.text.toString()
        items[2].value = phoneField.text.toString()
        items[3].value = websiteField.text.toString()
        (items[5] as PhotosItem).isCoverPhotoIncorrect = coverPhotoBox.isChecked
        (items[6] as ClosedStatusItem).setClosed(closedBox.isChecked)
        items[7].value = commentField.text.toString()
        if (items.none { it.isChanged } && !coverPhotoBox.isChecked) {
            dialogManager.showError(getString(R.string.poi_feedback_nothing_changed))
            return
        }
        val email = UserAccountManager.getInstance().signedInUser?.email ?: ""
        val request = ContentFeedbackRequest(locationId, guide.guideId, email, items, applicationContext, language)
        showWaitingDialog(false, null)
        launch(UI) {
            val response: ContentFeedbackResponse? = withContext(ioContext) { NetworkManager.getInstance().execute(request) }
            if (isFinishing || supportFragmentManager.isDestroyed) {
                return@launch
            }
            dismissWaitingDialog()
            if (response != null && response.isApiStatusOK) {
                toast(R.string.poi_feedback_sent)
                finish()
            } else {
                showGenericErrorToast()
            }
        }
    }

    companion object {
        private const val KEY_GUIDE = "KEY_GUIDE"
        private const val KEY_LOCATION_ID = "KEY_LOCATION_ID"

        @JvmStatic
        fun newIntent(guide: Guide, locationId: Int, context: Context): Intent =
                Intent(context, PoiFeedbackActivity::class.java).apply {
                    putExtra(KEY_GUIDE, guide as Serializable)
                    putExtra(KEY_LOCATION_ID, locationId)
                }
    }
}
