package com.garsavex.models;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * A "what's included" line of a product description: icon, publishers (whose logos are shown)
 * and text.
 */
public class ProductDescriptionItem implements Serializable {

    private static final long serialVersionUID = 8404227402233413398L;

    public final ProductDescriptionItemIcon icon;
    public final List<Publisher> publishers;
    public final String text;

    public ProductDescriptionItem(ProductDescriptionItemIcon icon, List<Publisher> publishers, String text) {
        this.icon = icon != null ? icon : ProductDescriptionItemIcon.NONE;
        this.publishers = publishers != null ? publishers : Collections.<Publisher>emptyList();
        this.text = text;
    }

    public ProductDescriptionItemIcon getIcon() {
        return icon;
    }

    public List<Publisher> getPublishers() {
        return publishers;
    }

    public String getText() {
        return text;
    }
}
