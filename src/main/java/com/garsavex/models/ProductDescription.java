package com.garsavex.models;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * What an offer (package or guide edition) includes: an intro text and its lines.
 */
public class ProductDescription implements Serializable {

    private static final long serialVersionUID = -4521097005416585127L;

    public final String intro;
    public final ProductDescriptionType type;
    public final List<ProductDescriptionItem> items;

    public ProductDescription(String intro, ProductDescriptionType type, List<ProductDescriptionItem> items) {
        this.intro = intro != null ? intro : "";
        this.type = type != null ? type : ProductDescriptionType.NONE;
        this.items = items != null ? items : Collections.<ProductDescriptionItem>emptyList();
    }
}
