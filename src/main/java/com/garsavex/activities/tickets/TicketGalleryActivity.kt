/*
 * Shows the stored tickets in a horizontal list that snaps one page at a time, and lets the user
 * add or remove tickets. All tickets are kept as one serialized list in a single file in the
 * storage manager's tickets directory, which the companion's loadTickets and saveTickets read and
 * write. Every display goes through refreshList, which loads on ioContext and updates the views on
 * the UI thread. Removals run on ioContext, then return to UI to reload or show an error, and skip
 * any view work once the activity is finishing or destroyed.
 */
package com.garsavex.activities.tickets

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.PagerSnapHelper
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager

import com.kingfisher.easyviewindicator.RecyclerViewIndicator
import com.garsavex.R
import com.garsavex.activities.AbstractFragmentActivity
import com.garsavex.adapters.RecyclerViewItemPluginAdapter
import com.garsavex.helpers.FileHelper
import com.garsavex.helpers.StorageManager
import com.garsavex.helpers.TwLog
import com.garsavex.helpers.coroutines.ioContext
import com.garsavex.view.RecyclerViewSnapDetector

import java.io.File

import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.withContext

/**
 * Displays previously added tickets. It supports adding/removing them.
 */
class TicketGalleryActivity : AbstractFragmentActivity() {

    //region Activity callbacks

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        //Prevent possible leak of tickets
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)

        setContentView(R.layout.activity_ticket_gallery)

        setSupportActionBar(findViewById(R.id.app_bar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        setTitle(R.string.ticket_gallery_title)

        // Reading recyclerView here runs its lazy lookup, which also installs the horizontal
        // layout manager, so setContentView must come first.
        recyclerView.adapter = adapter

        snapHelper.attachToRecyclerView(recyclerView)

        // snapDetector is lateinit, and onSaveInstanceState reads it, so it must be set here
        // before any state can be saved.
        snapDetector = RecyclerViewSnapDetector(recyclerView, snapHelper)

        pageIndicator.setRecyclerView(recyclerView)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {

        super.onCreateOptionsMenu(menu)

        menuInflater.inflate(R.menu.activity_ticket_gallery, menu)

        return true
    }

    override fun onSaveInstanceState(outState: Bundle) {

        super.onSaveInstanceState(outState)

        // The snapped page index is saved so that the first refreshList after recreation can
        // scroll back to it.
        outState.putInt(KEY_SELECTED_INDEX, snapDetector.selectedPosition)
    }

    override fun onResume() {

        super.onResume()

        // The list reloads on every resume so that tickets added in AddTicketsActivity appear.
        // Only the first call after creation restores the saved page, so coming back from adding a
        // ticket does not jump to it.
        refreshList(!initialLoadingDone)

        initialLoadingDone = true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {

        // let runs the click handler and then returns true to consume the menu event.
        R.id.action_add_ticket -> onAddTicketClick().let { true }

        else -> super.onOptionsItemSelected(item)
    }

    //endregion

    //region UI event callbacks

    private fun onAddTicketClick() {

        startActivity(AddTicketsActivity.newIntent(this))
    }

    //endregion

    private var initialLoadingDone = false

    /**
     * Loads the tickets from the storage and populates the list.
     * @param initialLoading flag indicating whether this is the first load since the activity was created,
     * in which case the saved selection is restored.
     */
    internal fun refreshList(initialLoading: Boolean) = launch(UI) {

        // Loading reads from disk, so it runs on ioContext, and the coroutine resumes on UI with
        // the result.
        val tickets = withContext(ioContext) {

            loadTickets()
        }

        // The load can finish after the user has left, so views of a finishing or destroyed
        // activity are not touched.
        if (!isFinishing && !supportFragmentManager.isDestroyed) {

            emptyMessage.visibility = if (tickets.isEmpty()) View.VISIBLE else View.GONE

            // The indicator shows only with two or more tickets; for example, a single ticket
            // hides it.
            pageIndicator.visibility = if (tickets.size > 1) View.VISIBLE else View.GONE

            adapter.setData(tickets)

            adapter.notifyDataSetChanged()

            pageIndicator.forceUpdateItemCount()

            if (initialLoading) {

                val lastSelectedIndex = savedInstanceState?.getInt(KEY_SELECTED_INDEX, 0) ?: 0

                // If the saved index was 3 but only 2 tickets remain, no scroll happens.
                if (tickets.size > lastSelectedIndex) {

                    recyclerView.scrollToPosition(lastSelectedIndex)
                }
            }
        }
    }

    /**
     * Asks the user whether to remove the given ticket or all tickets, then removes them and reloads the list.
     */
    internal fun onRemoveTicketClick(ticket: Ticket) {

        var message = getString(R.string.ticket_remove_message)

        // The remove-all button is passed only when more than one ticket is listed. In the
        // listener, positive removes this ticket, negative removes all, and any other button does
        // nothing.
        dialogManager.showPromptUser(null, message, null,
                getString(R.string.ticket_remove_this),
                if (adapter.items.size > 1) getString(R.string.ticket_remove_all) else null,
                getString(R.string.dialog_cancel)).setOnClickListener { _, which ->

            if (DialogInterface.BUTTON_POSITIVE == which) {

                onRemoveThisTicketClick(ticket)
            }
            else if (DialogInterface.BUTTON_NEGATIVE == which) {

                onRemoveAllTicketsClick()
            }
        }
    }

    /**
     * The list is reloaded from storage rather than taken from the adapter, and the ticket is
     * removed by equality. If no equal ticket is found, the unchanged list is still written back.
     */
    private fun onRemoveThisTicketClick(ticket: Ticket) = launch(ioContext) {

        val tickets = loadTickets()

        tickets.remove(ticket)

        val writeSuccess = saveTickets(tickets)

        // The write result is passed back to the UI thread, where the list refreshes only after a
        // successful write.
        launch(UI) {

            if (!isFinishing && !supportFragmentManager.isDestroyed) {

                if (writeSuccess) {

                    refreshList(false)
                }
                else {

                    showGenericErrorToast()
                }
            }
        }
    }

    private fun onRemoveAllTicketsClick() = launch(ioContext) {

        val storageManager = StorageManager.getInstance()

        // File.delete also returns false when the file does not exist, and that case ends in the
        // error toast below.
        val success = File(storageManager.ticketsDir, TICKETS_FILE_NAME).delete()

        if (!success) {

            TwLog.e(TicketGalleryActivity::class.java, "Failed to delete tickets file!")
        }

        launch(UI) {

            if (!isFinishing && !supportFragmentManager.isDestroyed) {

                if (success) {

                    refreshList(false)
                } else {

                    showGenericErrorToast()
                }
            }
        }
    }

    private lateinit var snapDetector: RecyclerViewSnapDetector

    /**
     * The adapter is created lazily on its first use in onCreate. The item plugin receives
     * onRemoveTicketClick as the callback for a ticket's remove action.
     */
    private val adapter: RecyclerViewItemPluginAdapter by lazy {

        RecyclerViewItemPluginAdapter(activity!!, TicketItemPlugin(::onRemoveTicketClick))
    }

    private val recyclerView: RecyclerView by lazy {

        findViewById<RecyclerView>(R.id.recycler_view).apply {

            layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        }
    }

    /**
     * The snap helper makes each swipe settle on exactly one ticket page, and snapDetector reads
     * the selected position through it.
     */
    private val snapHelper = PagerSnapHelper()

    private val pageIndicator by lazy {

        findViewById<RecyclerViewIndicator>(R.id.page_indicator)
    }

    private val emptyMessage by lazy {

        findViewById<View>(R.id.empty_message)
    }

    companion object {

        /**
         * The same file name is used by load, save and the remove-all delete.
         */
        const val TICKETS_FILE_NAME = "tickets"

        const val KEY_SELECTED_INDEX = "KEY_SELECTED_INDEX"

        /**
         * Creates new <tt>Intent</tt> that when launched will start the ticket gallery.
         *
         * @param context the current instance of <tt>Context</tt> that is used
         * to construct the new activity instance (this actually depends on used
         * <tt>Intent</tt> flags).
         */
        @JvmStatic
        fun newIntent(context: Context) = Intent(context, TicketGalleryActivity::class.java)

        /**
         * An empty list is returned when FileHelper.loadObject yields null. The cast is unchecked,
         * so element types are not verified here.
         */
        fun loadTickets(): ArrayList<Ticket> {

            val storageManager = StorageManager.getInstance()

            @Suppress("UNCHECKED_CAST")
            return (FileHelper.loadObject(File(storageManager.ticketsDir, TICKETS_FILE_NAME))
                    as ArrayList<Ticket>?) ?: arrayListOf()
        }

        /**
         * The whole file is overwritten with the given list. The returned flag is what callers use
         * to choose between a refresh and the error toast.
         */
        fun saveTickets(tickets: ArrayList<Ticket>): Boolean {

            val storageManager = StorageManager.getInstance()

            return FileHelper.writeObject(tickets, File(storageManager.ticketsDir, TICKETS_FILE_NAME))
        }
    }
}
