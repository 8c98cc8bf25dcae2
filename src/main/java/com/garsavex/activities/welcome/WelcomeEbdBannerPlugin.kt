/*
 * Binds WelcomeEbdBanner items into a RecyclerView row that shows the promo text and a live
 * countdown to the banner's end time. onBindHolder sets the click handler and the text, then
 * starts the holder's timer. onViewRecycled stops that timer, so a recycled row is left with no
 * running Timer. The holder remembers the endTime its timer counts toward, so rebinding with the
 * same endTime keeps the running timer instead of restarting it.
 */
package com.garsavex.activities.welcome

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import com.garsavex.helpers.StringUtils

import java.util.Date
import java.util.Timer

import kotlin.concurrent.timer

import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

class WelcomeEbdBannerPlugin(
    private val onClick: (WelcomeEbdBanner) -> Unit
): ItemPlugin<WelcomeEbdBannerPlugin.WelcomeEbdBannerHolder, WelcomeEbdBanner> {
  override val layoutResId = R.layout.event_based_discount_banner

  override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
    super.onViewRecycled(holder)
    (holder as? WelcomeEbdBannerHolder)?.stopTimer()
  }

  override fun newHolder(view: View) =
      WelcomeEbdBannerHolder(view)

  override fun isFor(item: Any) = item is WelcomeEbdBanner

  override fun isFor(holder: RecyclerView.ViewHolder) = holder is WelcomeEbdBannerHolder

  override fun onBindHolder(holder: WelcomeEbdBannerHolder, item: WelcomeEbdBanner) {
    holder.itemView.setOnClickListener { onClick(item) }
    holder.promoText.text = item.promoText
    holder.startTimer(item.endTime)
  }

  class WelcomeEbdBannerHolder(view: View): RecyclerView.ViewHolder(view) {
    private var countDownTimer: Timer? = null
    private var endTime: Long = 0
    val promoText: TextView = view.findViewById(R.id.event_based_discount_banner_fragment_promo_text)
    private val timerText: TextView = view.findViewById(R.id.event_based_discount_banner_fragment_timer)

    init {
      view.visibility = View.VISIBLE
      view.findViewById<View>(R.id.ebd_banner_shadow_top).visibility = View.GONE
    }

    fun startTimer(endTime: Long) {
      // Rebinding with an unchanged end time keeps the running timer; stopTimer resets endTime to
      // 0 so that a later bind starts a new one.
      if (endTime == this.endTime) {
        return
      }
      // Cancels any timer from a previous bind, so only one timer updates this row.
      countDownTimer?.cancel()
      this.endTime = endTime
      val now = Date()
      // Updates the remaining time once per second on the UI thread
      countDownTimer = timer(startAt = now, period = 1000) {
        launch(context = UI) {
          // The remaining time is recomputed from the wall clock on each tick, so the value passed
          // to getTimeString goes negative once endTime has passed.
          timerText.text = StringUtils.getTimeString(endTime - System.currentTimeMillis())
        }
      }
    }

    fun stopTimer() {
      countDownTimer?.cancel()
      countDownTimer = null
      endTime = 0
    }
  }
}
