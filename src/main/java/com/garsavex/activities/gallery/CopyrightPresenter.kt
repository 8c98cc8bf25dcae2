package com.garsavex.activities.gallery

import com.garsavex.activities.dialogs.IDialogManager
import java.io.Serializable

/**
 * Shows who holds the rights of a gallery image.
 */
interface CopyrightPresenter : Serializable {
    fun showCopyright(image: GalleryImage, dialogManager: IDialogManager)
}
