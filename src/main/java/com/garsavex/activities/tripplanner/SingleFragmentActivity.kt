package com.garsavex.activities.tripplanner

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar

import com.garsavex.R
import com.garsavex.activities.AbstractFragmentActivity

/**
 * Hosts one fragment, named in the intent, below a toolbar. Its root view
 * (R.id.SingleFragmentActivity_RootView) is a CoordinatorLayout that the fragment may hang views
 * on, such as a FAB menu. The fragment gets the intent extras as its arguments.
 */
open class SingleFragmentActivity : AbstractFragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_fragment)
        setSupportActionBar(findViewById<Toolbar>(R.id.garsavex_AppBar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        if (supportFragmentManager.findFragmentById(R.id.fragment_container) == null) {
            val fragment = Fragment.instantiate(this, intent.getStringExtra(KEY_FRAGMENT_CLASS), intent.extras)
            supportFragmentManager.beginTransaction().add(R.id.fragment_container, fragment).commit()
        }
    }

    override fun shouldShowNavigationDrawer() = false

    companion object {
        const val KEY_FRAGMENT_CLASS = "SingleFragmentActivity_FragmentClass"

        /**
         * The intent that shows [fragmentClass] with the extras of [extras] in [activityClass].
         */
        @JvmStatic
        @JvmOverloads
        fun newIntent(context: Context, fragmentClass: Class<out Fragment>, extras: Intent = Intent(),
                      activityClass: Class<out SingleFragmentActivity> = SingleFragmentActivity::class.java): Intent =
                Intent(extras).setClass(context, activityClass).putExtra(KEY_FRAGMENT_CLASS, fragmentClass.name)
    }
}
