/*
 * Maps a row of the TourProviders table to an id and a name for ORMLite, with equality over both
 * fields.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Represents a tour provider in the database.
 */
@DatabaseTable(tableName = "TourProviders")
public class TourProvider implements Serializable {
    private static final long serialVersionUID = -8685627439111708971L;

    /**
     * id = true makes this the primary key, so ORMLite looks providers up and updates them by this
     * value.
     */
    @DatabaseField(id = true)
    private int tour_provider_id;
    public int getTourProviderId() {
        return tour_provider_id;
    }

    public void setTourProviderId(int tour_provider_id) {
        this.tour_provider_id = tour_provider_id;
    }
    
    @DatabaseField
    private String name;
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Two providers with the same id but different names are not equal, and hashCode below mixes
     * the same two fields to match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof TourProvider))
            return false;

        TourProvider tour = (TourProvider) o;

        if (tour_provider_id != tour.tour_provider_id)
            return false;
        if (name != null ? !name.equals(tour.name) : tour.name != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = tour_provider_id;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }
}
