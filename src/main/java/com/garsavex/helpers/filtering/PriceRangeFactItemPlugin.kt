package com.garsavex.helpers.filtering

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * Two sliders (lowest and highest price) over the range of a [PriceRangeFactFilterItem]. Each
 * change is handed to [onChange] with the new selection; the lower slider never passes the upper.
 */
class PriceRangeFactItemPlugin(
        private val onChange: (PriceRangeFactFilterItem, Long, Long) -> Unit
) : ItemPlugin<PriceRangeFactItemPlugin.Holder, PriceRangeFactFilterItem> {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val label: TextView = view.findViewById<TextView>(R.id.price_range_label)!!
        val min: SeekBar = view.findViewById<SeekBar>(R.id.price_range_min)!!
        val max: SeekBar = view.findViewById<SeekBar>(R.id.price_range_max)!!
    }

    override val layoutResId: Int = R.layout.price_range_fact_item

    override fun isFor(item: Any): Boolean = item is PriceRangeFactFilterItem

    override fun isFor(holder: RecyclerView.ViewHolder): Boolean = holder is Holder

    override fun newHolder(view: View): Holder = Holder(view)

    override fun onBindHolder(holder: Holder, item: PriceRangeFactFilterItem) {
        val span = Math.max(1L, item.maxEurocents - item.minEurocents)
        val steps = STEPS
        holder.min.setOnSeekBarChangeListener(null)
        holder.max.setOnSeekBarChangeListener(null)
        holder.min.max = steps
        holder.max.max = steps
        holder.min.progress = ((item.selectedMin - item.minEurocents) * steps / span).toInt()
        holder.max.progress = ((item.selectedMax - item.minEurocents) * steps / span).toInt()
        updateLabel(holder, item)

        val listener = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (!fromUser) return
                if (seekBar === holder.min && progress > holder.max.progress) holder.min.progress = holder.max.progress
                if (seekBar === holder.max && progress < holder.min.progress) holder.max.progress = holder.min.progress
                val newMin = item.minEurocents + span * holder.min.progress / steps
                val newMax = item.minEurocents + span * holder.max.progress / steps
                onChange(item, newMin, newMax)
                updateLabel(holder, item)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        }
        holder.min.setOnSeekBarChangeListener(listener)
        holder.max.setOnSeekBarChangeListener(listener)
    }

    private fun updateLabel(holder: Holder, item: PriceRangeFactFilterItem) {
        val format = NumberFormat.getCurrencyInstance(Locale.getDefault())
        format.currency = Currency.getInstance("EUR")
        format.maximumFractionDigits = 0
        holder.label.text = "${format.format(item.selectedMin / 100.0)} – ${format.format(item.selectedMax / 100.0)}"
    }

    companion object {
        private const val STEPS = 100
    }
}
