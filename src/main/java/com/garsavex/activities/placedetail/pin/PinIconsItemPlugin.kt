package com.garsavex.activities.placedetail.pin

import android.graphics.PorterDuff
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import com.garsavex.map.provider.MapIcon
import com.garsavex.models.PlaceItemPinType

/**
 * One icon per pin type; the chosen type is tinted with [accentColor]. A tap on an icon is handed
 * to [onClick] with its type.
 */
class PinIconsItemPlugin(
        private val accentColor: Int,
        private val onClick: (PlaceItemPinType) -> Unit
) : ItemPlugin<PinIconsItemPlugin.Holder, PinIconsItem> {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val icons: LinearLayout = view.findViewById<LinearLayout>(R.id.icons)!!
    }

    override val layoutResId: Int = R.layout.pin_icons_item

    override fun newHolder(view: View) = Holder(view)

    override fun isFor(item: Any) = item is PinIconsItem

    override fun isFor(holder: RecyclerView.ViewHolder) = holder is Holder

    override fun onBindHolder(holder: Holder, item: PinIconsItem) {
        val context = holder.itemView.context
        val types = PlaceItemPinType.values()
        if (holder.icons.childCount != types.size) {
            holder.icons.removeAllViews()
            types.forEach { _ ->
                holder.icons.addView(ImageView(context).apply {
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    scaleType = ImageView.ScaleType.CENTER
                })
            }
        }
        val defaultColor = ContextCompat.getColor(context, R.color.pin_icon_unselected)
        types.forEachIndexed { i, type ->
            val icon = holder.icons.getChildAt(i) as ImageView
            icon.setImageResource(MapIcon.getForCustomPin(type).iconResId)
            icon.setColorFilter(if (type == item.getPinType()) accentColor else defaultColor, PorterDuff.Mode.SRC_IN)
            icon.isSelected = type == item.getPinType()
            icon.setOnClickListener { onClick(type) }
        }
    }
}
