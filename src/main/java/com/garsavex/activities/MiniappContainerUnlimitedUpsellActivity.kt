package com.garsavex.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.widget.Button
import android.widget.TextView
import com.garsavex.R

/**
 * In a single-guide app (miniapp): the unlimited package is sold in the full app, so this screen
 * sends the user there (or to its store page).
 */
class MiniappContainerUnlimitedUpsellActivity : AbstractFragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upsell)
        setSupportActionBar(findViewById<Toolbar>(R.id.garsavex_AppBar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.miniapp_container_unlimited_upsell_title)
        findViewById<TextView>(R.id.upsell_message)!!.setText(R.string.miniapp_container_unlimited_upsell_message)
        findViewById<Button>(R.id.upsell_action)!!.apply {
            setText(R.string.miniapp_container_upsell_action)
            setOnClickListener {
                startActivity(MiniappContainerUpsellActivity.newContainerAppIntent(this@MiniappContainerUnlimitedUpsellActivity))
                finish()
            }
        }
    }

    override fun shouldShowNavigationDrawer() = false

    companion object {
        @JvmStatic
        fun newIntent(context: Context) = Intent(context, MiniappContainerUnlimitedUpsellActivity::class.java)
    }
}
