/*
 * Hosts a single purchase fragment for the purchasable item carried in the launching intent.
 * newPurchaseIntent serializes the item and the purchase source into the extras. onCreate reads
 * the item back, creates the fragment and passes it every intent extra as its arguments. The
 * fragment is added under the simple name of PurchaseFragment, and onActivityResult finds it by
 * that same tag to forward results, so both places must keep using one tag.
 */
package com.garsavex.activities.purchase

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import com.garsavex.R
import com.garsavex.activities.AbstractFragmentActivity
import com.garsavex.activities.fragments.PurchaseFragment
import com.garsavex.analytics.PurchaseSource
import com.garsavex.billing.PurchasableItem

import java.io.Serializable

class PurchaseActivity : AbstractFragmentActivity(), PurchaseScreen {


    companion object {
        /**
         * These keys are shared with the fragment, because it receives the whole intent extras
         * bundle as its arguments.
         */
        const val KEY_PURCHASABLE_ITEM = "KEY_PURCHASABLE_ITEM"
        const val KEY_MAIN_PURCHASABLE_ITEM = "KEY_MAIN_PURCHASABLE_ITEM"
        const val KEY_PRE_APPLIED_COUPON_CODE = "KEY_PRE_APPLIED_COUPON_CODE"
        const val KEY_PURCHASE_SOURCE = "KEY_PURCHASE_SOURCE"
        /**
         * Creates the purchase intent for the [PurchasableItem] item and the
         * [PurchaseSource] source
         */
        @JvmStatic
        fun newPurchaseIntent(item: PurchasableItem, source: PurchaseSource, context: Context) =
                Intent(context, PurchaseActivity::class.java).apply {
                    // The cast to Serializable picks the putExtra overload that takes a
                    // Serializable.
                    putExtra(KEY_PURCHASABLE_ITEM, item as Serializable)
                    putExtra(KEY_PURCHASE_SOURCE, source as Serializable)
                }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchase_b)
        // The cast throws if the intent has no item under KEY_PURCHASABLE_ITEM, so callers should
        // launch through newPurchaseIntent.
        val item = intent.getSerializableExtra(KEY_PURCHASABLE_ITEM) as PurchasableItem
        val tag = PurchaseFragment::class.java.simpleName
        // After the activity is recreated, the fragment manager restores the earlier fragment.
        // This check stops a second copy from being added on top of it.
        if (supportFragmentManager.findFragmentByTag(tag) == null) {
            // The !! throws if newInstance returns null. Setting the arguments to the intent
            // extras also gives the fragment the purchase source.
            UniversalPurchaseFragment.newInstance(item, applicationContext)!!
                    .apply { arguments = intent.extras }
                    .also { fragment ->
                        supportFragmentManager
                                .beginTransaction()
                                .add(R.id.PurchaseActivity_FragmentContainer, fragment as Fragment, tag)
                                .commit()
                    }

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results reach the fragment only through this forwarding, looked up by the same tag used
        // in onCreate.
        supportFragmentManager.findFragmentByTag(PurchaseFragment::class.java.simpleName)?.onActivityResult(requestCode, resultCode, data)
    }

}
