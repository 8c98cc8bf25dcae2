package com.garsavex.activities.gallery

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.PagerSnapHelper
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import com.garsavex.R
import com.garsavex.activities.fragments.AbstractFragment
import com.garsavex.adapters.ItemPlugin
import com.garsavex.adapters.RecyclerViewItemPluginAdapter
import com.garsavex.view.RecyclerViewSnapDetector

import java.util.ArrayList

class GalleryFragment : AbstractFragment(), GalleryImageCopyrightInfoTapListener {

    /**
     * Built on first access; the !! throws if neither source holds a list under the key.
     */
    private val images: ArrayList<GalleryImage> by lazy {
        var list: ArrayList<GalleryImage>? = null
        val state = savedInstanceState
        if (state != null && state.containsKey(KEY_GALLERY_IMAGES))
            list = state[KEY_GALLERY_IMAGES] as ArrayList<GalleryImage>?
        else if (arguments != null)
            list = arguments?.get(KEY_GALLERY_IMAGES) as ArrayList<GalleryImage>?

        list!!
    }

    private val galleryTitle: String by lazy {
        var data: String? = null
        val state = savedInstanceState
        if (state != null && state.containsKey(KEY_GALLERY_TITLE))
            data = state[KEY_GALLERY_TITLE] as String?
        else if (arguments != null)
            data = arguments?.get(KEY_GALLERY_TITLE) as String?
        data!!
    }

    private val pagerIndicator: TextView by lazy { findViewById(R.id.page_indicator) as TextView }
    private val snapHelper = PagerSnapHelper()
    private lateinit var snapDetector: RecyclerViewSnapDetector

    private var selectedIndex: Int = 0

    override val contentViewResourceId: Int = R.layout.fragment_gallery

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // get selected index from saved state or arguments
        var data: Int? = null
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_SELECTED_INDEX))
            data = savedInstanceState[KEY_SELECTED_INDEX] as Int?
        else if (arguments != null)
            data = arguments?.get(KEY_SELECTED_INDEX) as Int?
        selectedIndex = data!!

        // setup gallery image recycler view
        val plugins = arrayOf<ItemPlugin<out RecyclerView.ViewHolder, out Any>>(GalleryImageItemPlugin())

        val adapter = RecyclerViewItemPluginAdapter(activity!!, plugins)
        adapter.data = images

        val recyclerView = mContentView!!.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        recyclerView.adapter = adapter
        snapHelper.attachToRecyclerView(recyclerView)
        // With zero or one image a counter adds nothing, so it is hidden.
        pagerIndicator.visibility = if (images.size <= 1) View.GONE else View.VISIBLE

        snapDetector = RecyclerViewSnapDetector(recyclerView, snapHelper)
        snapDetector.addOnSnapListener { position -> onSnap(position) }

        // Posted to run after the view is laid out; onSnap is called directly so the indicator,
        // title and menu match the start page at once, e.g. selectedIndex 2 of 5 images shows "3 /
        // 5".
        recyclerView.post {
            onSnap(selectedIndex)
            recyclerView.scrollToPosition(selectedIndex)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)

        // The range check stops a bad index from throwing; the action appears only when the
        // current image has a presenter.
        if (!images.isEmpty() && selectedIndex in 0 until images.size && images[selectedIndex].copyrightPresenter != null) {
            inflater!!.inflate(R.menu.menu_action_copyright, menu)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item!!.itemId) {
            R.id.action_copyright -> {
                // Checked again at tap time, falling back to a generic error toast.
                if (!images.isEmpty() && selectedIndex in 0 until images.size && images[selectedIndex].copyrightPresenter != null) {
                    val image = images[selectedIndex]
                    image.copyrightPresenter!!.showCopyright(image, dialogManager)
                } else {
                    showGenericErrorToast()
                }

                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Lets onViewCreated restore the current page, since it prefers the saved value.
        outState.putInt(KEY_SELECTED_INDEX, selectedIndex)
        super.onSaveInstanceState(outState)
    }

    override fun onImageCopyrightInfoTapped(image: GalleryImage) {
        // Without a presenter there is nothing to show, so a generic error toast appears instead.
        if (image.copyrightPresenter == null) {
            showGenericErrorToast()
        } else {
            image.copyrightPresenter.showCopyright(image, dialogManager)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun onSnap(position: Int) {
        // Ignore the callback if we're not attached.
        if (!isAdded) {
            return
        }

        selectedIndex = position

        pagerIndicator.text = "${position + 1} / ${images.size}"
        // Rebuilds the menu for the new image; activity!! relies on the isAdded check above.
        activity!!.invalidateOptionsMenu()

        // A non-empty gallery title holds for every page; otherwise each page shows its own image
        // name.
        if (galleryTitle.isNotEmpty()) {
            title = galleryTitle
        } else if (position in 0 until images.size) {
            title = images[position].name
        }
    }

    companion object {

        private const val KEY_GALLERY_IMAGES = "KEY_GALLERY_IMAGES"
        private const val KEY_GALLERY_TITLE = "KEY_GALLERY_TITLE"
        private const val KEY_SELECTED_INDEX = "KEY_SELECTED_INDEX"

        @JvmStatic
        fun newIntent(
            images: ArrayList<GalleryItem>,
            title: String,
            selectedIndex: Int,
            activityClass: Class<out Activity>,
            context: Context
        ): Intent {
            // Packs the list, title and start index as extras under the same keys the fragment
            // looks up.
            val intent = Intent(context, activityClass)
            intent.putExtra(KEY_GALLERY_IMAGES, images)
            intent.putExtra(KEY_GALLERY_TITLE, title)
            intent.putExtra(KEY_SELECTED_INDEX, selectedIndex)

            return intent
        }
    }
}
