package com.garsavex.activities.placedetail.poi

import com.garsavex.models.Fact

/**
 * A contact row built from one fact (address, phone, e-mail, web site ...).
 */
data class FactContactItem(val fact: Fact) : ContactItem
