package com.garsavex.activities.gallery

import java.io.Serializable

/**
 * An item of a full-screen gallery; travels in intent extras.
 */
interface GalleryItem : Serializable {
    val name: String
}
