package com.garsavex.activities.tickets

import android.annotation.SuppressLint
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/**
 * A stored ticket: product, holder's name, validity dates, order number and the code image to
 * show at the entrance. The remove button hands the ticket to [onRemoveClick].
 */
class TicketItemPlugin(private val onRemoveClick: (Ticket) -> Unit)
    : ItemPlugin<TicketItemPlugin.TicketItemHolder, Ticket> {

    class TicketItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById<TextView>(R.id.title)!!
        val name: TextView = view.findViewById<TextView>(R.id.name)!!
        val dates: TextView = view.findViewById<TextView>(R.id.dates)!!
        val orderNumber: TextView = view.findViewById<TextView>(R.id.order_number)!!
        val codeImage: ImageView = view.findViewById<ImageView>(R.id.code_image)!!
        val code: TextView = view.findViewById<TextView>(R.id.code)!!
        val remove: View = view.findViewById<View>(R.id.action_remove)!!
    }

    @SuppressLint("SimpleDateFormat")
    private val dateFormat = SimpleDateFormat("dd.MM.yyyy")

    override val layoutResId: Int = R.layout.ticket_item

    override fun newHolder(view: View) = TicketItemHolder(view)

    override fun isFor(item: Any) = item is Ticket

    override fun isFor(holder: RecyclerView.ViewHolder) = holder is TicketItemHolder

    override fun onBindHolder(holder: TicketItemHolder, item: Ticket) {
        holder.title.text = item.productName
        val name = listOf(item.firstName, item.lastName).filter { it.isNotEmpty() }.joinToString(" ")
        holder.name.text = name
        holder.name.visibility = if (name.isEmpty()) View.GONE else View.VISIBLE
        val dates = listOf(item.startDate, item.endDate).filter { it > 0 }.map { dateFormat.format(Date(it)) }
        holder.dates.text = dates.joinToString(" – ")
        holder.dates.visibility = if (dates.isEmpty()) View.GONE else View.VISIBLE
        holder.orderNumber.text = item.orderNumber
        holder.code.text = item.code
        Glide.with(holder.codeImage).load(File(item.codeImagePath)).into(holder.codeImage)
        holder.remove.setOnClickListener { onRemoveClick(item) }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is TicketItemHolder) {
            Glide.with(holder.itemView.context.applicationContext).clear(holder.codeImage)
        }
    }
}
