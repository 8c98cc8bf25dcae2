package com.garsavex.activities.gallery

import android.os.Bundle
import android.support.v7.widget.Toolbar
import com.garsavex.R
import com.garsavex.activities.AbstractFragmentActivity

/**
 * Host of the full-screen [GalleryFragment]; open it with [GalleryFragment.newIntent]. The intent
 * extras become the fragment's arguments.
 */
class GalleryActivity : AbstractFragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery)
        setSupportActionBar(findViewById<Toolbar>(R.id.app_bar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.fragment_container, GalleryFragment().apply { arguments = intent.extras })
                    .commit()
        }
    }
}
