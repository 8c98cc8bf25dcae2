package com.garsavex.activities.phrasebook

import android.content.Context
import android.widget.ArrayAdapter

/**
 * The target languages of the phrasebook language spinner.
 */
class PhrasebookLanguageSpinnerAdapter(context: Context, languages: Array<String>)
    : ArrayAdapter<String>(context, R_LAYOUT_ITEM, languages.toMutableList()) {

    init {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }

    private companion object {
        const val R_LAYOUT_ITEM = android.R.layout.simple_spinner_item
    }
}
