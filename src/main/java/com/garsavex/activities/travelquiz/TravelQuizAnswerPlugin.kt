package com.garsavex.activities.travelquiz

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin

/**
 * An answer row. A picked answer shows whether it was right (right / wrong colour); a tap is
 * handed to [onClick].
 */
class TravelQuizAnswerPlugin(private val onClick: (TravelQuizAnswer) -> Unit)
    : ItemPlugin<TravelQuizAnswerPlugin.Holder, TravelQuizAnswer> {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById<TextView>(R.id.name)!!
    }

    override val layoutResId: Int = R.layout.travel_quiz_answer_item

    override fun newHolder(view: View) = Holder(view)

    override fun isFor(item: Any) = item is TravelQuizAnswer

    override fun isFor(holder: RecyclerView.ViewHolder) = holder is Holder

    override fun onBindHolder(holder: Holder, item: TravelQuizAnswer) {
        holder.name.text = item.name
        val background = when {
            item.marked && item.correct -> R.color.travel_quiz_answer_right
            item.marked -> R.color.travel_quiz_answer_wrong
            else -> android.R.color.transparent
        }
        holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.context, background))
        holder.itemView.setOnClickListener { onClick(item) }
    }
}
