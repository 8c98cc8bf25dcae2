package com.garsavex.activities.tickets

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import com.garsavex.R
import com.garsavex.activities.AbstractFragmentActivity
import com.garsavex.adapters.ItemPlugin
import com.garsavex.adapters.RecyclerViewItemPluginAdapter
import com.garsavex.helpers.Base64
import com.garsavex.helpers.HandlerDebouncer
import com.garsavex.helpers.StorageHelper
import com.garsavex.helpers.StorageManager
import com.garsavex.helpers.TwLog
import com.garsavex.helpers.UserSharedPreferences
import com.garsavex.helpers.coroutines.ioContext
import com.garsavex.network.NetworkManager
import com.garsavex.network.api.GetTicketsRequest
import com.garsavex.network.api.GetTicketsResponse
import com.garsavex.view.FlowingTextItem
import com.garsavex.view.FlowingTextItemPlugin
import com.garsavex.view.SimpleTextWatcher
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.experimental.delay
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.android.UI

/**
 * Activity that lets the user add new tickets to his or her collection.
 */
class AddTicketsActivity : AbstractFragmentActivity() {
    private val adapter: RecyclerViewItemPluginAdapter by lazy { // NOSONAR
        // Two plugins for different item types
        RecyclerViewItemPluginAdapter(activity!!,
                TicketDraftItemPlugin(activity, ::onStartDateClick, ::onEndDateClick,
                        ::onFirstNameChange, ::onLastNameChange),
                FlowingTextItemPlugin())
    }

    /**
     * The view is looked up lazily because findViewById only works after setContentView in
     * onCreate, and the first access comes after that call.
     */
    private val recyclerView: RecyclerView by lazy { // NOSONAR
        // Return the view with an activity-specific LayoutManager
        findViewById<RecyclerView>(R.id.recycler_view)!!.apply {
            layoutManager = LinearLayoutManager(activity)
        }
    }
    private val intro: View by lazy { // NOSONAR
        findViewById<View>(R.id.intro)!!
    }

    private val orderNumberInput: EditText by lazy { // NOSONAR
        findViewById<EditText>(R.id.order_number)!!
    }

    private val verificationCodeInput: EditText by lazy { // NOSONAR
        findViewById<EditText>(R.id.confirmation_code)!!
    }

    internal val send: Button by lazy { // NOSONAR
        findViewById<Button>(R.id.action_send)!!
    }

    private val draftsIntro: FlowingTextItem by lazy { // NOSONAR
        FlowingTextItem(getString(R.string.add_tickets_intro_text_2))
    }

    private var processing = false

    private lateinit var orderNumber: String

    private lateinit var verificationCode: String

    private var ticketDrafts = listOf<Ticket>()

    /**
     * A 1500 ms window means rapid keystrokes in name fields cause a single list refresh.
     */
    private val debouncer by lazy { HandlerDebouncer(1500, TimeUnit.MILLISECONDS) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_add_tickets)
        setSupportActionBar(findViewById(R.id.app_bar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Order number
        orderNumber = when {
            // Saved state takes precedence over intent extras. If neither holds a value, an empty
            // string is used. newIntent puts no extras, so a fresh start begins with empty state.
            savedInstanceState?.containsKey(KEY_ORDER_NUMBER) == true -> {
                savedInstanceState[KEY_ORDER_NUMBER] as String? ?: ""
            }
            intent.extras != null -> {
                intent.extras[KEY_ORDER_NUMBER] as String? ?: ""
            }
            else -> {
                ""
            }
        }

        // Verification code
        verificationCode = when {
            savedInstanceState?.containsKey(KEY_CONFIRMATION_CODE) == true -> {
                savedInstanceState[KEY_CONFIRMATION_CODE] as String? ?: ""
            }
            intent.extras != null -> {
                intent.extras[KEY_CONFIRMATION_CODE] as String? ?: ""
            }
            else -> {
                ""
            }
        }

        // Set up dependencies between state, UI, and action to be performed
        orderNumberInput.setText(orderNumber)
        verificationCodeInput.setText(verificationCode)

        orderNumberInput.addTextChangedListener(object : SimpleTextWatcher() {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Update order number variable
                orderNumber = orderNumberInput.text.toString().trim()
                updateSendButtonState()
            }
        })

        verificationCodeInput.addTextChangedListener(object : SimpleTextWatcher() {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Update verification code variable
                verificationCode = verificationCodeInput.text.toString().trim()
                updateSendButtonState()
            }
        })

        // Returning false leaves the editor action unconsumed, so the keyboard still handles
        // "done" as usual.
        verificationCodeInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE && send.isEnabled) {
                onLoadDraftsClick()
            }

            // A false result means the default IME handling still runs after a load is started.
            false
        }

        // Activity title
        setTitle(R.string.add_tickets_title)

        // Draft tickets
        ticketDrafts = when {
            savedInstanceState?.containsKey(KEY_TICKET_DRAFTS) == true -> {
                savedInstanceState[KEY_TICKET_DRAFTS] as ArrayList<Ticket>? ?: arrayListOf()
            }
            intent.extras != null -> {
                intent.extras[KEY_TICKET_DRAFTS] as ArrayList<Ticket>? ?: arrayListOf()
            }
            else -> {
                arrayListOf()
            }
        }

        // Set up adapter
        recyclerView.adapter = adapter

        // Set up click listener
        send.setOnClickListener {
            // processing is set only while drafts are loading, so taps during that time are
            // dropped.
            if (processing) {
                // Ignore inputs
                return@setOnClickListener
            }

            // The same button first loads drafts and, once drafts exist, confirms them. Its text
            // changes to "save" after a successful load.
            if (ticketDrafts.isEmpty()) {
                onLoadDraftsClick()
            } else {
                onConfirmTicketsClick()
            }
        }

        // Update user interface
        refreshList()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The list is wrapped in an ArrayList so it is Serializable and matches the ArrayList cast
        // in onCreate.
        outState.putSerializable(KEY_TICKET_DRAFTS, ArrayList(ticketDrafts))
        outState.putString(KEY_ORDER_NUMBER, orderNumber)
        outState.putString(KEY_CONFIRMATION_CODE, verificationCode)
    }

    /**
     * The intro item always sits at adapter position 0, so draft i is shown at position i + 1. The
     * default firstIndex of 0 triggers a full refresh.
     */
    private fun refreshList(firstIndex: Int = 0) {
        // Update data for adapter and recycler view
        adapter.setData(listOf<ItemPlugin.ItemData>(draftsIntro) + ticketDrafts)

        // Must notify adapter about data change in order for dynamic content to be handled properly
        if (firstIndex == 0) {
            adapter.notifyDataSetChanged()
        } else {
            // Handle range changes
            adapter.notifyItemRangeChanged(firstIndex, ticketDrafts.size - 1)
        }

        // Update visibilities
        recyclerView.visibility = if (ticketDrafts.isNotEmpty()) View.VISIBLE else View.GONE
        // The intro and the two inputs are visible only while no drafts are loaded. The list is
        // visible only when there are drafts.
        intro.visibility = if (ticketDrafts.isEmpty()) View.VISIBLE else View.GONE
        orderNumberInput.visibility = intro.visibility
        verificationCodeInput.visibility = intro.visibility

        // Update send button state
        updateSendButtonState()
    }

    private fun onLoadDraftsClick() {
        if (orderNumber.isEmpty() || verificationCode.isEmpty()) {
            // This should not happen
            showGenericErrorToast()

            return
        }

        if (!isInternetConnectionAvailable(getString(R.string.common_network_error))) {
            return
        }

        showWaitingDialog()

        // Create API requests
        val forEnvironmentOfUserRequest = GetTicketsRequest(orderNumber, verificationCode, applicationContext, language,
                UserSharedPreferences.get().areDeveloperOptionsEnabled())
        // This request is built without the developer-options flag. It is used for every retry
        // after the first try.
        val forOfficialEnvironment = GetTicketsRequest(orderNumber, verificationCode, applicationContext, language)

        // Load ticket drafts from server
        processing = true
        val canceled = AtomicBoolean(false)
        var canceledErrorMessageShown = false
        var response: GetTicketsResponse? = null

        // Do it asynchronously so the server call and stuff can be buffered by the dialog
        launch(ioContext) {
            // Check if there is a ticket with this code already so the user does not try to add duplicates
            val tickets = TicketGalleryActivity.loadTickets()

            // Duplicates are detected by order number alone, against tickets already saved.
            if (tickets.any { it.orderNumber == orderNumber }) {
                // Duplicate detected
                processing = false

                launch(UI) {
                    // The activity may be finishing by the time this UI block runs. Dialogs are
                    // touched only while it is still alive.
                    if (!isFinishing && !supportFragmentManager.isDestroyed) {
                        // It is now save to continue in UI thread
                        dismissWaitingDialog()
                        dialogManager.showError(getString(R.string.add_tickets_duplicate_order_message))
                    }
                }

                return@launch
            }

            // Try up to 10 times to get drafts
            val maxTryCount = 10
            var tryCount = 0

            // Try to get drafts in multiple steps
            val networkManager = NetworkManager.getInstance()

            // tryCount is incremented inside the condition, so the body sees 1 to 10. With the
            // 10-second delay between tries, a run of retry responses waits up to 9 × 10 = 90
            // seconds before giving up.
            while (!canceled.get() && tryCount++ < maxTryCount) {
                TwLog.i(AddTicketsActivity::class.java, "Try #$tryCount to load tickets for order $orderNumber...")

                // Use the request that targets the user's selected environment first and the default one for
                // every retry
                val request = if (tryCount == 1) {
                    forEnvironmentOfUserRequest
                } else {
                    forOfficialEnvironment
                }

                // Issue request
                response = networkManager.execute(request) as GetTicketsResponse?

                // Evaluate result and act accordingly
                if (response?.apiResponseCode == 1027) {
                    break
                } else if (response?.apiResponseCode == 10003) {
                    break
                } else if (response?.apiResponseCode == 10004) {
                    // Display the server's message once in a waiting dialog the user can cancel
                    if (!canceledErrorMessageShown) {
                        // The server keeps answering 10004 on every retry, so this flag ensures
                        // the cancelable dialog is created only once.
                        canceledErrorMessageShown = true

                        launch(UI) {
                            dismissWaitingDialog()
                            val waitingDialog = showWaitingDialog(true, response!!.userMessage)

                            waitingDialog.setOnClickListener { _, _ ->
                                // Cancel waiting
                                TwLog.i(AddTicketsActivity::class.java, "Canceled loading tickets for order $orderNumber...")
                                // The IO loop reads this flag before each try and after each
                                // response. Setting it stops further tries and skips the UI update
                                // after the loop.
                                canceled.set(true)
                            }
                        }
                    }
                }

                // Only response code 10004 leads to another try. A null response or any other code
                // ends the loop, and 1027 and 10003 have already broken out above.
                if (canceled.get() || tryCount >= maxTryCount || response?.apiResponseCode != 10004) {
                    // If we were canceled, have tried too many times or the response is no "retry" response,
                    // end this right here
                    break
                }

                // Now wait and try again...
                delay(10, TimeUnit.SECONDS)
                // May throw CancellationException
            }

            // Set ticket drafts
            ticketDrafts = response?.tickets ?: listOf()
            processing = false

            // When canceled, ticketDrafts is still replaced from the last response, but no UI
            // refresh or dialog handling runs here.
            if (!canceled.get()) {
                if (!supportFragmentManager.isDestroyed && !isFinishing) {
                    // It is now save to continue in UI thread
                    launch(UI) {
                        // Update and show message if necessary
                        if (!supportFragmentManager.isDestroyed && !isFinishing) {
                            dismissWaitingDialog()

                            val message = response?.userMessage ?: ""

                            if (response?.isApiStatusOK() == true) {
                                // Change the button text now
                                send.text = getString(R.string.action_save)

                                // Show the server's message if there is one
                                if (message.isNotEmpty()) {
                                    dialogManager.showInfo(null, message)
                                }
                            } else {
                                // Error message
                                if (message.isEmpty()) {
                                    showGenericErrorToast()
                                } else {
                                    // Show error message
                                    dialogManager.showError(message)
                                }
                            }

                            // Update UI
                            refreshList()
                            updateSendButtonState()
                        }
                    }
                }
            }
        }
    }

    private fun onConfirmTicketsClick() {
        if (ticketDrafts.isEmpty()) {
            // This should not happen
            showGenericErrorToast()

            return
        }

        showWaitingDialog()

        launch(ioContext) {
            // Decode the code images and save them to internal storage
            val ticketsDir = StorageManager.getInstance().ticketsDir
            val tickets = TicketGalleryActivity.loadTickets()

            ticketDrafts.forEach {
                val ticketCodeFile = File(ticketsDir, it.code)

                // A code that resolves outside ticketsDir, such as "../x", is skipped. That draft
                // is then neither written nor saved.
                if (!isWithinDirectory(File(ticketsDir.toString()), ticketCodeFile)) {
                    TwLog.i(AddTicketsActivity::class.java, "Skipping ticket with invalid code for order ${it.orderNumber}")
                    return@forEach
                }

                // Before this step, codeImagePath holds Base64 image data. After it, the stored
                // copy points to the decoded file.
                StorageHelper.writeByteArrayToFile(Base64.decode(it.codeImagePath), ticketCodeFile)

                // Remove old instance and insert updated one
                tickets.remove(it)
                // remove() relies on Ticket equality, so a stored ticket equal to the draft is
                // replaced rather than duplicated.
                tickets.add(it.copy(codeImagePath = ticketCodeFile.absolutePath))
            }

            // Persist tickets
            TicketGalleryActivity.saveTickets(ArrayList(tickets))

            // Return to gallery if activity is in valid state
            if (!supportFragmentManager.isDestroyed && !isFinishing) {
                launch(UI) {
                    // This is checked twice for the same reason as in the load path: the activity
                    // can finish after launch() but before this block runs.
                    if (!supportFragmentManager.isDestroyed && !isFinishing) {
                        // Show gallery after everything was loaded and parsed
                        dismissWaitingDialog()
                        finish()
                    }
                }
            }
        }
    }

    /**
     * Both paths are made canonical so ".." segments and links are resolved before comparing. The
     * trailing separator keeps "/a/tickets2/x" from matching the base "/a/tickets".
     */
    private fun isWithinDirectory(baseDir: File, file: File): Boolean {
        val basePath = baseDir.canonicalFile.path
        val targetPath = file.canonicalFile.path
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        return targetPath.startsWith(prefix)
    }

    /**
     * ticketDrafts is updated at once so the value is never lost. Only the list refresh is
     * debounced, running after 1500 ms without further typing.
     */
    internal fun onFirstNameChange(ticket: Ticket, firstName: String) {
        // Set the first name of the given item
        val index = ticketDrafts.indexOf(ticket)

        // Removing and reinserting at the same index keeps the draft's position in the list.
        ticketDrafts = ticketDrafts.toMutableList().apply {
            // Remove and reinsert updated item
            add(index, removeAt(index).copy(firstName = firstName))
        }

        // Refresh list after everything is done
        debouncer.debounce(Runnable {
            refreshList()
        })
    }

    internal fun onLastNameChange(ticket: Ticket, lastName: String) {
        // Set the last name of the given item
        val index = ticketDrafts.indexOf(ticket)

        ticketDrafts = ticketDrafts.toMutableList().apply {
            // Remove and reinsert updated item
            add(index, removeAt(index).copy(lastName = lastName))
        }

        // Refresh list after everything is done
        debouncer.debounce(Runnable {
            refreshList()
        })
    }

    /**
     * Only a change on the first draft (index 0) spreads to other drafts, and only to those whose
     * startDate is still 0. For example, with drafts A, B and C where only C has a date, setting
     * A's date also sets B's and keeps C's. Changing B affects only drafts sharing B's code.
     */
    internal fun onStartDateClick(ticket: Ticket, startDate: Long) {
        // When the first ticket's date is updated, all other tickets should also have the same date as long as they
        // don't have one yet
        val index = ticketDrafts.indexOf(ticket)

        ticketDrafts = ArrayList<Ticket>(ticketDrafts.size).apply {
            ticketDrafts.forEach {
                // Add either new or existing item
                add(if (it.code == ticket.code || (index == 0 && it.startDate == 0L)) it.copy(startDate = startDate) else it)
            }
        }

        refreshList()
    }

    /**
     * This follows the same spreading rule as onStartDateClick, applied to endDate.
     */
    internal fun onEndDateClick(ticket: Ticket, endDate: Long) {
        // When the first ticket's date is updated, all other tickets should also have the same date as long as they
        // don't have one yet
        val index = ticketDrafts.indexOf(ticket)

        ticketDrafts = ArrayList<Ticket>(ticketDrafts.size).apply {
            ticketDrafts.forEach {
                // Add either new or existing item
                add(if (it.code == ticket.code || (index == 0 && it.endDate == 0L)) it.copy(endDate = endDate) else it)
            }
        }

        refreshList()
    }

    /**
     * Before drafts exist, both inputs must be non-empty. After they exist, every draft needs a
     * first name, a last name and a positive startDate. endDate is not checked.
     */
    internal fun updateSendButtonState() {
        if (ticketDrafts.isEmpty() && orderNumber.isNotEmpty() && verificationCode.isNotEmpty()
                || ticketDrafts.isNotEmpty() && ticketDrafts.all {
                    it.firstName.isNotEmpty() && it.lastName.isNotEmpty() && it.startDate > 0
                }) {
            // Validation successful
            send.isEnabled = true
        } else {
            // Validation failed
            send.isEnabled = false
        }
    }

    companion object {
        const val KEY_CONFIRMATION_CODE = "KEY_CONFIRMATION_CODE"

        const val KEY_ORDER_NUMBER = "KEY_ORDER_NUMBER"

        const val KEY_TICKET_DRAFTS = "KEY_TICKET_DRAFTS"

        /**
         * Constructs a properly initialized intent for starting the activity.
         *
         * @param context Context to start the activity from.
         * @return Properly initialized activity intent.
         */
        @JvmStatic
        fun newIntent(context: Context): Intent {
            return Intent(context, AddTicketsActivity::class.java)
        }
    }
}
