package com.garsavex.activities.guide

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import com.garsavex.R
import com.garsavex.account.UserAccountManager
import com.garsavex.activities.AbstractFragmentActivity
import com.garsavex.activities.GuideStartActivity
import com.garsavex.activities.purchase.PurchaseActivity
import com.garsavex.analytics.PurchaseSource
import com.garsavex.guide.GuideManager
import com.garsavex.models.TransientGuide

/**
 * Searches the guides offered (the server's guide list) by name; a blank query or one that finds
 * nothing shows the empty message. A guide the user has downloaded opens; any other guide opens
 * its purchase screen.
 */
class SearchGuidesActivity : AbstractFragmentActivity() {
    private var allGuides: List<TransientGuide> = emptyList()
    private var shownGuides: List<TransientGuide> = emptyList()
    private lateinit var adapter: ArrayAdapter<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_guides)
        setSupportActionBar(findViewById<Toolbar>(R.id.garsavex_AppBar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.search_guides_title)

        allGuides = GuideManager.getInstance().getCachedServerListedGuides(language).sortedBy { it.name }
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, mutableListOf<String>())
        val list = findViewById<ListView>(R.id.search_guides_list)!!
        list.adapter = adapter
        list.emptyView = findViewById(R.id.search_guides_empty)
        list.setOnItemClickListener { _, _, position, _ -> onGuideClick(shownGuides[position]) }

        findViewById<EditText>(R.id.search_guides_query)!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = filter(s?.toString() ?: "")
        })
        filter("")
    }

    private fun filter(query: String) {
        val trimmed = query.trim()
        shownGuides = allGuides.filter { trimmed.isNotEmpty() && (it.name ?: "").contains(trimmed, ignoreCase = true) }
        adapter.clear()
        adapter.addAll(shownGuides.map { it.name ?: "" })
        adapter.notifyDataSetChanged()
    }

    private fun onGuideClick(guide: TransientGuide) {
        val userId = UserAccountManager.getInstance().signedInUserId
        val model = GuideManager.getInstance().currentGuideList.getGuideDataModel(guide.guideId)
        if (model != null && model.isDownloaded && model.isAccessible(userId)) {
            startActivity(GuideStartActivity.newIntent(model.transientGuide ?: guide, this))
        } else {
            startActivity(PurchaseActivity.newPurchaseIntent(guide, PurchaseSource.GUIDE_PURCHASE, this))
        }
    }

    override fun shouldShowNavigationDrawer() = false

    companion object {
        @JvmStatic
        fun newIntent(activity: Activity) = Intent(activity, SearchGuidesActivity::class.java)
    }
}
