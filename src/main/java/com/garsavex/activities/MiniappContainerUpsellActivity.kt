package com.garsavex.activities

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.widget.Button
import android.widget.TextView
import com.garsavex.Main
import com.garsavex.R
import com.garsavex.helpers.ActivityHelper
import com.garsavex.helpers.UserSharedPreferences
import com.garsavex.singleguideapp.SingleGuideAppUtils
import java.util.concurrent.TimeUnit

/**
 * In a single-guide app (miniapp): advertises the full app, which holds all guides, when a guide
 * opens; at most once per [UPSELL_INTERVAL_MILLIS]. Its button opens the full app, or its store
 * page when it is not installed.
 */
class MiniappContainerUpsellActivity : AbstractFragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upsell)
        setSupportActionBar(findViewById<Toolbar>(R.id.garsavex_AppBar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.miniapp_container_upsell_title)
        findViewById<TextView>(R.id.upsell_message)!!.setText(R.string.miniapp_container_upsell_message)
        findViewById<Button>(R.id.upsell_action)!!.apply {
            setText(R.string.miniapp_container_upsell_action)
            setOnClickListener {
                startActivity(newContainerAppIntent(this@MiniappContainerUpsellActivity))
                finish()
            }
        }
        if (savedInstanceState == null) {
            UserSharedPreferences.get().lastShownMiniappContainerUpsell = System.currentTimeMillis()
        }
    }

    override fun shouldShowNavigationDrawer() = false

    companion object {
        private val UPSELL_INTERVAL_MILLIS = TimeUnit.DAYS.toMillis(7)

        @JvmStatic
        fun shouldShowUpsellOnGuideOpen(activity: Activity): Boolean =
                SingleGuideAppUtils.isSingleGuideApp(activity) &&
                        System.currentTimeMillis() - UserSharedPreferences.get().lastShownMiniappContainerUpsell >= UPSELL_INTERVAL_MILLIS

        @JvmStatic
        fun newIntent(activity: Activity) = Intent(activity, MiniappContainerUpsellActivity::class.java)

        /** The full app's start, or its store page when it is not installed. */
        @JvmStatic
        fun newContainerAppIntent(context: Context): Intent {
            val containerPackage = context.getString(R.string.application_id_container_app)
            val intent = if (ActivityHelper.isAppInstalled(context, containerPackage)) {
                Intent().setComponent(ComponentName(containerPackage, Main::class.java.name))
            } else {
                ActivityHelper.createExternalUrlIntent(context.getString(R.string.adeven_container_app_upsell_link_all_guides))
            }
            return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }
}
