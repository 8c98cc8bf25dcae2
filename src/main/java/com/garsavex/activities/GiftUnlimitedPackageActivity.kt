package com.garsavex.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.widget.Button
import android.widget.TextView
import com.garsavex.R
import com.garsavex.activities.purchase.PurchaseActivity
import com.garsavex.analytics.PurchaseSource
import com.garsavex.guide.GuideManager
import com.garsavex.models.PackageDeal

/**
 * Offers the unlimited package as a gift: shows the gift, then the purchase of the unlimited package.
 */
class GiftUnlimitedPackageActivity : AbstractFragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upsell)
        setSupportActionBar(findViewById<Toolbar>(R.id.garsavex_AppBar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val packageDeal = intent.getSerializableExtra(EXTRA_PACKAGE_DEAL) as PackageDeal
        val purchaseSource = intent.getSerializableExtra(EXTRA_PURCHASE_SOURCE) as PurchaseSource? ?: PurchaseSource.GUIDE_PURCHASE
        title = packageDeal.productTitle ?: getString(R.string.gift_unlimited_package_title)
        findViewById<TextView>(R.id.upsell_message)!!.text =
                packageDeal.productSubtitle ?: getString(R.string.gift_unlimited_package_title)
        findViewById<Button>(R.id.upsell_action)!!.apply {
            setText(R.string.gift_unlimited_package_action)
            setOnClickListener {
                // The purchase screen has no form of the gift's own (it shows the gift only as a card
                // beside a guide, to holders of the unlimited package): it sells the package the gift gives.
                val unlimited = GuideManager.getInstance().currentPackageList
                        .getPackageDataModel(resources.getInteger(R.integer.unlimited_package_coupon_id))?.packageDeal
                        ?: return@setOnClickListener
                startActivity(PurchaseActivity.newPurchaseIntent(unlimited, purchaseSource, this@GiftUnlimitedPackageActivity))
                finish()
            }
        }
    }

    override fun shouldShowNavigationDrawer() = false

    companion object {
        private const val EXTRA_PACKAGE_DEAL = "GiftUnlimitedPackageActivity_PackageDeal"
        private const val EXTRA_PURCHASE_SOURCE = "GiftUnlimitedPackageActivity_PurchaseSource"

        @JvmStatic
        fun newIntent(packageDeal: PackageDeal, context: Context, purchaseSource: PurchaseSource): Intent =
                Intent(context, GiftUnlimitedPackageActivity::class.java)
                        .putExtra(EXTRA_PACKAGE_DEAL, packageDeal)
                        .putExtra(EXTRA_PURCHASE_SOURCE, purchaseSource)
    }
}
