package com.garsavex.activities.placedetail

import android.graphics.PorterDuff
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin

/**
 * Shows a [MapSnapshotItem]: the map image with the place's pin in its centre. A tap on the row is
 * handed to [onClick]. Also binds the header view of the pin detail page.
 */
class MapSnapshotItemPlugin(private val onClick: (MapSnapshotItem) -> Unit)
    : ItemPlugin<MapSnapshotItemPlugin.MapSnapshotItemHolder, MapSnapshotItem> {

    class MapSnapshotItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val snapshot: ImageView = view.findViewById<ImageView>(R.id.map_snapshot)!!
        val pinBackground: ImageView = view.findViewById<ImageView>(R.id.map_pin_background)!!
        val pinIcon: ImageView = view.findViewById<ImageView>(R.id.map_pin_icon)!!

        /** The image shown; setting another one loads it, null clears it. */
        var snapshotUri: Uri? = null
            set(value) {
                if (field == value) {
                    return
                }
                field = value
                if (value == null) {
                    Glide.with(snapshot).clear(snapshot)
                    snapshot.setImageDrawable(null)
                } else {
                    Glide.with(snapshot).load(value).into(snapshot)
                }
            }
    }

    override val layoutResId: Int = R.layout.map_snapshot_item

    override fun newHolder(view: View) = MapSnapshotItemHolder(view)

    override fun isFor(item: Any) = item is MapSnapshotItem

    override fun isFor(holder: RecyclerView.ViewHolder) = holder is MapSnapshotItemHolder

    override fun onBindHolder(holder: MapSnapshotItemHolder, item: MapSnapshotItem) {
        holder.snapshotUri = if (item.snapshotFilePath.isEmpty()) null else Uri.parse(item.snapshotFilePath)
        holder.pinBackground.setImageResource(item.mapIcon.backgroundShapeResId)
        holder.pinBackground.setColorFilter(item.backgroundTintColor, PorterDuff.Mode.SRC_IN)
        holder.pinIcon.setImageResource(item.mapIcon.iconResId)
        holder.pinIcon.setColorFilter(item.iconTintColor, PorterDuff.Mode.SRC_IN)
        holder.itemView.setOnClickListener { onClick(item) }
    }
}
