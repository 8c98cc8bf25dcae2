package com.garsavex.activities.guide

import android.app.Activity
import android.content.res.Resources
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.garsavex.R
import com.garsavex.account.UserAccountManager
import com.garsavex.activities.GiftUnlimitedPackageActivity
import com.garsavex.activities.MiniappContainerUnlimitedUpsellActivity
import com.garsavex.activities.purchase.PurchaseActivity
import com.garsavex.adapters.BaseRecyclerViewAdapter
import com.garsavex.analytics.PurchaseSource
import com.garsavex.models.Language
import com.garsavex.guide.GuideManager
import com.garsavex.guide.PackageListUpdatedEvent
import com.garsavex.image.PhotoManager
import com.garsavex.view.GridSpacingItemDecoration

/**
 * The SPECIAL_OFFERS page of the start screen: the package deals of the current package list
 * (promoted ones first) as [PackageCardModel] cards. A tap opens the deal's purchase screen (the
 * gift package its gift screen, the unlimited package of a miniapp the container upsell). Pull
 * to refresh fetches the server's package list again.
 */
class SpecialOffersFragment : StartListPageFragment(), BaseRecyclerViewAdapter.OnItemPrimaryActionListener {

    private var adapter: PackageCardAdapter? = null
    override val pageAdapter get() = adapter

    override val contentViewResourceId = R.layout.fragment_special_offers

    override fun getTitle(resources: Resources): String =
        resources.getString(R.string.fragment_title_special_offers)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val packageAdapter = PackageCardAdapter(activity!!)
        packageAdapter.setOnItemPrimaryActionListener(this)
        adapter = packageAdapter

        val list = view.findViewById<RecyclerView>(R.id.special_offers_recycler_view)!!.apply {
            layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
            addItemDecoration(GridSpacingItemDecoration(
                1,
                resources.getDimensionPixelSize(R.dimen.grid_view_item_divider),
                false))
            setAdapter(packageAdapter)
        }
        setUpPage(list, view.findViewById(R.id.special_offers_swipe_refresh), view.findViewById(R.id.special_offers_empty))
    }

    fun onEventMainThread(event: PackageListUpdatedEvent) {
        repaint()
    }

    override fun repaint() {
        val packageAdapter = adapter
        if (isViewDestroyed || !isAdded || packageAdapter == null) {
            return
        }
        val items = GuideManager.getInstance().currentPackageList.packages
            .filter { it.packageDeal != null }
            .sortedBy { !it.isPromoted }
            .map { PackageCardModel(it) }
        packageAdapter.userId = UserAccountManager.getInstance().signedInUserId
        packageAdapter.setDataSource(items)
        packageAdapter.notifyDataSetChanged()
        emptyView?.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun refreshFromServer(userId: Long, language: Language) {
        GuideManager.getInstance().refreshServerListedPackages(userId, language)
    }

    override fun onPrimaryAction(position: Int) {
        val deal = adapter?.getItem(position)?.packageDataModel?.packageDeal
        if (deal == null) {
            showGenericErrorToast()
            return
        }
        val activity = activity ?: return
        val resources = activity.resources
        val intent = when {
            deal.couponId == resources.getInteger(R.integer.gift_unlimited_package_coupon_id) ->
                GiftUnlimitedPackageActivity.newIntent(deal, activity, PurchaseSource.PACKAGE_PURCHASE)
            deal.couponId == resources.getInteger(R.integer.unlimited_package_coupon_id)
                && resources.getBoolean(R.bool.is_garsavex_miniapp) ->
                MiniappContainerUnlimitedUpsellActivity.newIntent(activity)
            else -> PurchaseActivity.newPurchaseIntent(deal, PurchaseSource.PACKAGE_PURCHASE, activity)
        }
        startActivity(intent)
    }

    /** Cards of the package deals: cover, title, subtitle, price (or "purchased") and discount tag. */
    class PackageCardAdapter(activity: Activity) :
            BaseRecyclerViewAdapter<PackageCardModel, PackageCardAdapter.PackageCardHolder>(activity) {

        /** The signed-in user, whose purchased packages show as purchased instead of a price. */
        var userId: Long = 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            PackageCardHolder(layoutInflater.inflate(R.layout.package_card, parent, false))

        override fun onBindViewHolder(holder: PackageCardHolder, position: Int) {
            val model = getItem(position).packageDataModel
            val deal = model.packageDeal
            listenForItemPrimaryActionClick(holder.itemView, holder)

            holder.title.text = deal?.title ?: model.name
            setOptionalText(holder.subtitle, deal?.productSubtitle)
            setOptionalText(holder.price,
                if (model.isPurchased(userId)) applicationContext.getString(R.string.package_deal_purchased)
                else deal?.formattedPrice)
            setOptionalText(holder.discount, deal?.discountText)

            val coverMediaId = deal?.coverMediaId ?: 0L
            if (coverMediaId != 0L) {
                Glide.with(holder.image)
                    .load(PhotoManager.getPackageCardImageUrl(applicationContext, coverMediaId))
                    .into(holder.image)
            } else {
                Glide.with(holder.image).clear(holder.image)
                holder.image.setImageDrawable(null)
            }
        }

        private fun setOptionalText(view: TextView, text: String?) {
            if (text.isNullOrBlank()) {
                view.visibility = View.GONE
            } else {
                view.visibility = View.VISIBLE
                view.text = text
            }
        }

        class PackageCardHolder(view: View) : RecyclerView.ViewHolder(view) {
            val image: ImageView = view.findViewById<ImageView>(R.id.package_card_image)!!
            val title: TextView = view.findViewById<TextView>(R.id.package_card_title)!!
            val subtitle: TextView = view.findViewById<TextView>(R.id.package_card_subtitle)!!
            val price: TextView = view.findViewById<TextView>(R.id.package_card_price)!!
            val discount: TextView = view.findViewById<TextView>(R.id.package_card_discount)!!
        }
    }
}
