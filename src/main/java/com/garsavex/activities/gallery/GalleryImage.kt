package com.garsavex.activities.gallery

data class GalleryImage @JvmOverloads constructor(
        val path: String,
        override val name: String,
        val copyrightPresenter: CopyrightPresenter? = null) : GalleryItem {
    constructor(path: String) : this(path, "", null)

    constructor(path: String, copyrightPresenter: CopyrightPresenter) : this(path, "", copyrightPresenter)
}
