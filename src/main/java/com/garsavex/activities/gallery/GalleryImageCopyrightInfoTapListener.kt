package com.garsavex.activities.gallery

/**
 * Told when the user taps the copyright info of a gallery image.
 */
interface GalleryImageCopyrightInfoTapListener {
    fun onImageCopyrightInfoTapped(image: GalleryImage)
}
