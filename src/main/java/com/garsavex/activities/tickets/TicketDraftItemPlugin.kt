/*
 * Binds a Ticket to an editable list row that shows the product title, first and last name fields,
 * and start and end date labels. The plugin never changes a ticket itself. Name edits and picked
 * dates are reported through the constructor callbacks. Date labels open a DatePickerDialog whose
 * starting day and lower limit depend on which label was tapped. One formatter and one calendar
 * are shared by every row the plugin binds.
 */
package com.garsavex.activities.tickets

import android.annotation.SuppressLint
import android.app.Activity
import android.app.DatePickerDialog
import android.support.v7.widget.RecyclerView
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import com.garsavex.view.SimpleTextWatcher

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

class TicketDraftItemPlugin(
        private val activity: Activity,
        private val onStartDateClick: (ticket: Ticket, currentDate: Long) -> Unit,
        private val onEndDateClick: (ticket: Ticket, currentDate: Long) -> Unit,
        private val onFirstNameChange: (ticket: Ticket, first_name: String) -> Unit,
        private val onLastNameChange: (ticket: Ticket, last_name: String) -> Unit) : ItemPlugin<TicketDraftItemPlugin.TicketDraftItemHolder, Ticket> {

    /**
     * Each !! throws if the layout is missing one of these ids.
     */
    class TicketDraftItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title = view.findViewById<TextView>(R.id.title)!!
        val firstName = view.findViewById<EditText>(R.id.name)!!
        val lastName = view.findViewById<EditText>(R.id.last_name)!!
        val startDate = view.findViewById<TextView>(R.id.start_date)!!
        val endDate = view.findViewById<TextView>(R.id.end_date)!!
    }

    /**
     * The pattern gives a two-digit day and month and a four-digit year, separated by dots.
     */
    @SuppressLint("SimpleDateFormat")
    private val dateFormat = SimpleDateFormat("dd.MM.yyyy")

    /**
     * Shared by all click listeners and reset on every click, so no value carries over between
     * clicks.
     */
    private val calendar = GregorianCalendar()

    override val layoutResId: Int = R.layout.ticket_draft_item

    override fun newHolder(view: View): TicketDraftItemHolder {
        return TicketDraftItemHolder(view)
    }

    override fun isFor(item: Any): Boolean {
        return item is Ticket
    }

    override fun isFor(holder: RecyclerView.ViewHolder): Boolean {
        return holder is TicketDraftItemHolder
    }

    /**
     * The watcher from the previous bind is removed before setText. Otherwise, filling a recycled
     * row would report the new text to the callback for the old ticket.
     */
    override fun onBindHolder(holder: TicketDraftItemHolder, item: Ticket) {
        (holder.firstName.tag as TextWatcher?)?.let { holder.firstName.removeTextChangedListener(it) }
        holder.title.text = item.productName
        holder.firstName.setText(item.firstName)
        if (item.firstName.isNotEmpty()) {
            // Puts the cursor at the end of the restored text.
            holder.firstName.setSelection(item.firstName.length)
        }
        // The watcher captures the item bound here and is kept in the view tag, so the next bind
        // can remove it.
        object : SimpleTextWatcher() {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                onFirstNameChange(item, s?.toString() ?: "")
            }
        }.run {
            holder.firstName.tag = this
            holder.firstName.addTextChangedListener(this)
        }

        (holder.lastName.tag as TextWatcher?)?.let { holder.lastName.removeTextChangedListener(it) }
        holder.lastName.setText(item.lastName)
        if (item.lastName.isNotEmpty()) {
            holder.lastName.setSelection(item.lastName.length)
        }
        object : SimpleTextWatcher() {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                onLastNameChange(item, s?.toString() ?: "")
            }
        }.run {
            holder.lastName.tag = this
            holder.lastName.addTextChangedListener(this)
        }
        // A value of zero or less means the date is unset, so the row shows the tap-here prompt
        // instead.
        holder.startDate.text = if (item.startDate > 0) dateFormat.format(Date(item.startDate)) else activity.getString(R.string.common_tap_here)
        holder.endDate.text = if (item.endDate > 0) dateFormat.format(Date(item.endDate)) else activity.getString(R.string.common_tap_here)

        // One listener serves both date labels and tells them apart by view id.
        val clickListener = View.OnClickListener { v ->
            calendar.timeInMillis = 0L

            if (v.id == R.id.start_date) {
                if (item.startDate > 0) {
                    calendar.timeInMillis = item.startDate
                }
            } else {
                if (item.endDate > 0) {
                    calendar.timeInMillis = item.endDate
                } else if (item.startDate > 0) {
                    calendar.timeInMillis = item.startDate
                }
            }

            if (calendar.timeInMillis <= 0L) {
                calendar.time = Date()
            }

            // The month is zero-based, as in Calendar, and the callback receives local midnight of
            // the picked day.
            val datePickerDialog = DatePickerDialog(activity, DatePickerDialog.OnDateSetListener { datePicker, year, month, day ->
                if (v.id == R.id.start_date) {
                    onStartDateClick(item, GregorianCalendar(year, month, day).timeInMillis)
                } else {
                    onEndDateClick(item, GregorianCalendar(year, month, day).timeInMillis)
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).apply {
                // The start date can't be earlier than now, and the end date can't be earlier than
                // the start. With startDate 0, minDate becomes 0, so no earlier limit applies.
                datePicker.minDate = if (v.id == R.id.start_date) {
                    Date().time
                } else {
                    item.startDate
                }
            }

            datePickerDialog.show()
        }

        holder.startDate.setOnClickListener(clickListener)
        holder.endDate.setOnClickListener(clickListener)
    }

    /**
     * These three overrides only delegate to the ItemPlugin defaults.
     */
    override fun getSpanSize(position: Int): Int {
        return super.getSpanSize(position)
    }

    override fun bindHolder(holder: RecyclerView.ViewHolder, item: Any) {
        super.bindHolder(holder, item)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
    }

}
