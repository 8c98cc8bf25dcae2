package com.garsavex.activities.placedetail.poi

import android.support.v7.widget.RecyclerView
import android.text.format.DateFormat
import android.view.View
import android.widget.TextView
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import com.garsavex.models.Publisher
import com.garsavex.models.Tour

/** Holder of the plain text rows of the POI detail list: a title and a text line. */
class PoiTextRowHolder(view: View) : RecyclerView.ViewHolder(view) {
    val title: TextView = view.findViewById<TextView>(R.id.title)!!
    val text: TextView = view.findViewById<TextView>(R.id.text)!!

    internal fun bind(titleText: CharSequence?, bodyText: CharSequence?) {
        title.text = titleText
        title.visibility = if (titleText.isNullOrEmpty()) View.GONE else View.VISIBLE
        text.text = bodyText
        text.visibility = if (bodyText.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}

/** Base of the text row plugins; the item class, kept as the row tag, tells the rows of each plugin apart. */
abstract class PoiTextRowPlugin<T : Any>(private val itemClass: Class<T>) : ItemPlugin<PoiTextRowHolder, T> {

    override val layoutResId: Int = R.layout.poi_text_row

    override fun newHolder(view: View) = PoiTextRowHolder(view).apply { itemView.tag = itemClass }

    override fun isFor(item: Any) = itemClass.isInstance(item)

    override fun isFor(holder: RecyclerView.ViewHolder) = holder is PoiTextRowHolder && holder.itemView.tag == itemClass
}

/** The first related tour: its title and price; a tap is handed to [onClick]. */
class PromotedTourItemPlugin(private val onClick: (Tour) -> Unit) : PoiTextRowPlugin<Tour>(Tour::class.java) {
    override fun onBindHolder(holder: PoiTextRowHolder, item: Tour) {
        holder.bind(item.title, item.priceFormatted)
        holder.itemView.setOnClickListener { onClick(item) }
    }
}

/** The accommodation booking row; a tap is handed to [onClick]. */
class AccommodationAffiliatePlugin(private val onClick: (AccommodationAffiliate) -> Unit)
    : PoiTextRowPlugin<AccommodationAffiliate>(AccommodationAffiliate::class.java) {
    override fun onBindHolder(holder: PoiTextRowHolder, item: AccommodationAffiliate) {
        val context = holder.itemView.context
        val price = if (item.affiliate.fromPrice > 0)
            context.getString(R.string.poi_detail_accommodation_from_price, item.affiliate.fromPrice, item.affiliate.currencyCode ?: "")
        else null
        holder.bind(context.getString(R.string.poi_detail_accommodation_title, item.affiliate.partner.name), price)
        holder.itemView.setOnClickListener { onClick(item) }
    }
}

/** The keywords of a place as one line. */
class PoiTagsItemPlugin : PoiTextRowPlugin<PoiTagsItem>(PoiTagsItem::class.java) {
    override fun onBindHolder(holder: PoiTextRowHolder, item: PoiTagsItem) {
        holder.bind(null, item.tags.joinToString(", "))
    }
}

/** A fact of the additional information section: its name and its values, one per line. */
class TextFactItemPlugin : PoiTextRowPlugin<TextFactItem>(TextFactItem::class.java) {
    override fun onBindHolder(holder: PoiTextRowHolder, item: TextFactItem) {
        holder.bind(item.name, item.values.filterNotNull().joinToString("\n"))
    }
}

/** The "Mastercard accepted" row. */
class PoiMastercardAcceptedItemPlugin : PoiTextRowPlugin<PoiMastercardAcceptedItem>(PoiMastercardAcceptedItem::class.java) {
    override fun onBindHolder(holder: PoiTextRowHolder, item: PoiMastercardAcceptedItem) {
        holder.bind(holder.itemView.context.getString(R.string.poi_detail_mastercard_accepted), null)
    }
}

/** A review: author and date, then the shortened text; a tap on an expandable review shows it all. */
class ReviewItemPlugin : PoiTextRowPlugin<ReviewItem>(ReviewItem::class.java) {
    override fun onBindHolder(holder: PoiTextRowHolder, item: ReviewItem) {
        val context = holder.itemView.context
        val date = item.creationDate?.let { DateFormat.getMediumDateFormat(context).format(it) }
        val heading = listOfNotNull(item.authorName?.takeIf { it.isNotEmpty() }, date).joinToString(" · ")
        holder.bind(heading, item.ellipsizedText)
        if (item.expandable) {
            holder.itemView.setOnClickListener { holder.text.text = item.fullText }
        } else {
            holder.itemView.setOnClickListener(null)
            holder.itemView.isClickable = false
        }
    }
}

/** The publishers of the content; a tap hands the first publisher to [onClick]. */
class PublisherLogosItemPlugin(private val onClick: (Publisher) -> Unit)
    : PoiTextRowPlugin<PublisherLogosItem>(PublisherLogosItem::class.java) {
    override fun onBindHolder(holder: PoiTextRowHolder, item: PublisherLogosItem) {
        holder.bind(holder.itemView.context.getString(R.string.poi_detail_publishers),
                item.publishers.joinToString(", ") { it.name })
        holder.itemView.setOnClickListener { item.publishers.firstOrNull()?.let(onClick) }
    }
}
