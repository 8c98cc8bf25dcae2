package com.garsavex.activities.placedetail.pin

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin

/**
 * Shows a [PinNoteItem]: the note, or the add-note hint when empty. A tap is handed to [onClick].
 */
class PinNoteItemPlugin(private val onClick: (PinNoteItem) -> Unit)
    : ItemPlugin<PinNoteItemPlugin.Holder, PinNoteItem> {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById<TextView>(R.id.text)!!
    }

    override val layoutResId: Int = R.layout.pin_note_item

    override fun newHolder(view: View) = Holder(view)

    override fun isFor(item: Any) = item is PinNoteItem

    override fun isFor(holder: RecyclerView.ViewHolder) = holder is Holder

    override fun onBindHolder(holder: Holder, item: PinNoteItem) {
        if (item.notes.isEmpty()) {
            holder.text.setText(R.string.pin_detail_notes_section_hint)
        } else {
            holder.text.text = item.notes
        }
        holder.itemView.setOnClickListener { onClick(item) }
    }
}
