package com.garsavex.helpers.filtering;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * What the place filter screen works on: the guide, the location path whose places are filtered
 * (and whether its descendants count), whether changes are saved for the guide, and which
 * sections are shown.
 */
public final class PlaceFilterConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    public final int guideId;
    public final String path;
    public final boolean descendPath;
    public final boolean persistChanges;
    public final List<PlaceFilterSection> requestedSections;

    private PlaceFilterConfig(Builder builder) {
        guideId = builder.guideId;
        path = builder.path;
        descendPath = builder.descendPath;
        persistChanges = builder.persistChanges;
        requestedSections = Collections.unmodifiableList(new ArrayList<>(builder.requestedSections));
    }

    @Override
    public String toString() {
        return "PlaceFilterConfig{guideId=" + guideId + ", path=" + path + ", descendPath=" + descendPath
                + ", persistChanges=" + persistChanges + ", sections=" + requestedSections + "}";
    }

    public static final class Builder {
        private int guideId;
        private String path = "/";
        private boolean descendPath;
        private boolean persistChanges;
        private List<PlaceFilterSection> requestedSections = Collections.emptyList();

        public Builder setGuideId(int guideId) {
            this.guideId = guideId;
            return this;
        }

        public Builder setPath(String path) {
            this.path = path;
            return this;
        }

        public Builder setDescendPath(boolean descendPath) {
            this.descendPath = descendPath;
            return this;
        }

        public Builder setPersistChanges(boolean persistChanges) {
            this.persistChanges = persistChanges;
            return this;
        }

        public Builder setRequestedSections(PlaceFilterSection... sections) {
            this.requestedSections = Arrays.asList(sections);
            return this;
        }

        public PlaceFilterConfig build() {
            return new PlaceFilterConfig(this);
        }
    }
}
