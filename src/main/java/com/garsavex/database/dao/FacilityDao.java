package com.garsavex.database.dao;

import android.location.Location;

import com.garsavex.models.BoundingBox;
import com.garsavex.models.Facility;
import com.garsavex.models.FacilityType;
import com.garsavex.models.Guide;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * DAO of the Facility table of a guide's facilities database.
 */
public class FacilityDao extends BaseDaoImpl<Facility, Integer> {

    public FacilityDao(ConnectionSource connectionSource, Class<Facility> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * @param types  the facility types to load; each facility gets its type attached
     * @param guide  the guide the facilities database belongs to
     * @param target the place the distance is measured from
     * @param box    the area the facilities must lie in, or null
     * @param max    the maximum number of facilities
     * @return the nearest facilities of these types, nearest first
     */
    public List<Facility> getOrderedByDistance(List<FacilityType> types, Guide guide, Location target,
                                               BoundingBox box, int max) throws SQLException {
        if (types == null || types.isEmpty() || max <= 0) {
            return new ArrayList<>();
        }
        final List<Integer> typeIds = new ArrayList<>(types.size());
        for (FacilityType type : types) {
            typeIds.add(type.getTypeId());
        }
        QueryBuilder<Facility, Integer> qb = queryBuilder();
        Where<Facility, Integer> where = qb.where();
        where.in(Facility.COLUMN_FACILITY_TYPE_ID, typeIds);
        if (box != null && !box.equals(new BoundingBox())) {
            where.and().between(Facility.COLUMN_LATITUDE, box.getMinimumLatitude(), box.getMaximumLatitude())
                    .and().between(Facility.COLUMN_LONGITUDE, box.getMinimumLongitude(), box.getMaximumLongitude());
        }
        List<Facility> facilities = qb.query();

        final double latitude = target != null ? target.getLatitude() : 0;
        final double longitude = target != null ? target.getLongitude() : 0;
        // Squared degree distance, with longitude scaled by the latitude, orders well enough.
        final double lngScale = Math.cos(Math.toRadians(latitude));
        Collections.sort(facilities, new Comparator<Facility>() {
            @Override
            public int compare(Facility a, Facility b) {
                return Double.compare(distance(a), distance(b));
            }

            private double distance(Facility f) {
                double dLat = f.getLatitude() - latitude;
                double dLng = (f.getLongitude() - longitude) * lngScale;
                return dLat * dLat + dLng * dLng;
            }
        });

        List<Facility> result = new ArrayList<>(facilities.subList(0, Math.min(max, facilities.size())));
        for (Facility facility : result) {
            for (FacilityType type : types) {
                if (type.getTypeId() == facility.getFacilityTypeId()) {
                    facility.setFacilityType(type);
                    break;
                }
            }
        }
        return result;
    }
}
