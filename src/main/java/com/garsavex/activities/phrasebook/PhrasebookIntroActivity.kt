package com.garsavex.activities.phrasebook

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import com.garsavex.R
import com.garsavex.activities.AbstractFragmentActivity

/**
 * Shown once Phrasebook Unlimited is bought: lets the user search the phrasebooks of all
 * destinations and download one ([SearchPhrasebooksFragment]).
 */
class PhrasebookIntroActivity : AbstractFragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phrasebook_intro)
        setSupportActionBar(findViewById<Toolbar>(R.id.app_bar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.phrasebook_intro_title)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.MainActivity_MainContainer, SearchPhrasebooksFragment())
                    .commit()
        }
    }

    companion object {

        /**
         * Opens the intro over [activity].
         * @return true when it was opened
         */
        @JvmStatic
        fun show(activity: Activity): Boolean {
            if (activity.isFinishing) {
                return false
            }
            activity.startActivity(Intent(activity, PhrasebookIntroActivity::class.java))
            return true
        }
    }
}
