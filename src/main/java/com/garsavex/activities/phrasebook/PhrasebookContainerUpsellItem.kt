package com.garsavex.activities.phrasebook

import com.garsavex.models.TransientGuide

/**
 * The row offering the guides of the same country in the container app.
 */
data class PhrasebookContainerUpsellItem(val guides: MutableList<TransientGuide>)
