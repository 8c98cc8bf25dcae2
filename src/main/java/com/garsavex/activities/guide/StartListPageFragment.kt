package com.garsavex.activities.guide

import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import com.garsavex.R
import com.garsavex.account.UserAccountManager
import com.garsavex.adapters.BaseRecyclerViewAdapter
import com.garsavex.helpers.coroutines.ioContext
import com.garsavex.models.Language
import de.greenrobot.event.EventBus
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.withContext

/**
 * A list page of the start screen: it redraws when shown or resumed, and pull to refresh fetches
 * its lists from the server again.
 */
abstract class StartListPageFragment : AbstractGuideGridFragment() {

    protected var recyclerView: RecyclerView? = null
    protected var emptyView: View? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null

    /** The page's adapter, freed with the view. */
    protected abstract val pageAdapter: BaseRecyclerViewAdapter<*, *>?

    /** Fills the list from the current lists. */
    protected abstract fun repaint()

    /** Fetches the page's lists from the server again. Blocking. */
    protected abstract fun refreshFromServer(userId: Long, language: Language)

    /** Call at the end of onViewCreated, once the list is set up. */
    protected fun setUpPage(list: RecyclerView, swipeRefresh: SwipeRefreshLayout, empty: View?) {
        recyclerView = list
        emptyView = empty
        swipeRefreshLayout = swipeRefresh.apply {
            setColorSchemeColors(ContextCompat.getColor(context, R.color.color_accent))
            setOnRefreshListener(::onRefresh)
        }
        EventBus.getDefault().register(this)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (!isViewDestroyed && isAdded && isVisibleToUser) {
            repaint()
        }
    }

    override fun onResume() {
        super.onResume()
        repaint()
    }

    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        pageAdapter?.onDestroy()
        recyclerView = null
        swipeRefreshLayout = null
        emptyView = null
        super.onDestroyView()
    }

    override fun getMainScrollableView(): View? = recyclerView

    private fun onRefresh() {
        if (!isInternetConnectionAvailable(getString(R.string.common_network_error))) {
            swipeRefreshLayout?.isRefreshing = false
            return
        }
        val userId = UserAccountManager.getInstance().signedInUserId
        val language = language
        launch(UI) {
            try {
                withContext(ioContext) { refreshFromServer(userId, language) }
            } catch (e: Exception) {
                showGenericErrorToast()
                handleExceptionOnUI(e)
            }
            if (isViewDestroyed || !isAdded) {
                return@launch
            }
            swipeRefreshLayout?.isRefreshing = false
            repaint()
        }
    }
}
