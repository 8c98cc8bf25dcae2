package com.garsavex.helpers.filtering;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What the map and place lists show: location types (with their fact filters), facility types,
 * trips and a distance limit. Immutable; built with {@link Builder}. Equal when all parts are.
 */
public final class PlaceFilterOptions implements Serializable {

    private static final long serialVersionUID = 1L;

    public final Set<LocationTypeFilterOption> locationTypeFilterOptions;
    public final Set<FacilityTypeFilterOption> facilityTypeFilterOptions;
    public final Set<TripFilterOption> tripFilterOptions;
    public final DistanceFilterOption distanceFilterOption;

    private PlaceFilterOptions(Builder builder) {
        locationTypeFilterOptions = Collections.unmodifiableSet(new LinkedHashSet<>(builder.locationTypeFilterOptions));
        facilityTypeFilterOptions = Collections.unmodifiableSet(new LinkedHashSet<>(builder.facilityTypeFilterOptions));
        tripFilterOptions = Collections.unmodifiableSet(new LinkedHashSet<>(builder.tripFilterOptions));
        distanceFilterOption = builder.distanceFilterOption;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PlaceFilterOptions)) {
            return false;
        }
        PlaceFilterOptions other = (PlaceFilterOptions) o;
        return locationTypeFilterOptions.equals(other.locationTypeFilterOptions)
                && facilityTypeFilterOptions.equals(other.facilityTypeFilterOptions)
                && tripFilterOptions.equals(other.tripFilterOptions)
                && (distanceFilterOption == null ? other.distanceFilterOption == null : distanceFilterOption.equals(other.distanceFilterOption));
    }

    @Override
    public int hashCode() {
        int result = locationTypeFilterOptions.hashCode();
        result = 31 * result + facilityTypeFilterOptions.hashCode();
        result = 31 * result + tripFilterOptions.hashCode();
        result = 31 * result + (distanceFilterOption != null ? distanceFilterOption.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "PlaceFilterOptions{locationTypes=" + locationTypeFilterOptions + ", facilityTypes=" + facilityTypeFilterOptions
                + ", trips=" + tripFilterOptions + ", distance=" + distanceFilterOption + "}";
    }

    public static final class Builder {
        private Set<LocationTypeFilterOption> locationTypeFilterOptions = Collections.emptySet();
        private Set<FacilityTypeFilterOption> facilityTypeFilterOptions = Collections.emptySet();
        private Set<TripFilterOption> tripFilterOptions = Collections.emptySet();
        private DistanceFilterOption distanceFilterOption;

        public Builder() {
        }

        /** Starts from a copy of the options (none when null). */
        public Builder(PlaceFilterOptions options) {
            if (options != null) {
                locationTypeFilterOptions = options.locationTypeFilterOptions;
                facilityTypeFilterOptions = options.facilityTypeFilterOptions;
                tripFilterOptions = options.tripFilterOptions;
                distanceFilterOption = options.distanceFilterOption;
            }
        }

        public Builder setLocationTypeFilterOptions(Collection<LocationTypeFilterOption> options) {
            locationTypeFilterOptions = options != null ? new LinkedHashSet<>(options) : Collections.<LocationTypeFilterOption>emptySet();
            return this;
        }

        public Builder setFacilityTypeFilterOptions(Collection<FacilityTypeFilterOption> options) {
            facilityTypeFilterOptions = options != null ? new LinkedHashSet<>(options) : Collections.<FacilityTypeFilterOption>emptySet();
            return this;
        }

        public Builder setTripFilterOptions(Collection<TripFilterOption> options) {
            tripFilterOptions = options != null ? new LinkedHashSet<>(options) : Collections.<TripFilterOption>emptySet();
            return this;
        }

        public Builder setDistanceFilterOption(DistanceFilterOption option) {
            distanceFilterOption = option;
            return this;
        }

        public PlaceFilterOptions build() {
            return new PlaceFilterOptions(this);
        }
    }
}
