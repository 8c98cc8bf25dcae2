/*
 * Parses location-id paths into an immutable pair of the original string and its list of integer
 * ids. It answers questions about the ids that Location.isPoi marks as destinations. ofSingle
 * splits one path on "/" and returns EMPTY on any non-numeric element; ofMultiple splits on ";"
 * and parses each part with ofSingle. The segment getters rebuild "/a/b/" strings around the last
 * destination. Equality and hashing use both the string and the ids.
 */
package com.garsavex.helpers;

import com.garsavex.helpers.filtering.Predicate;
import com.garsavex.models.Location;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class for representing a path string of location ids separated by "/".<br />
 * <br />
 * The path string is either <br />
 * <ul>
 *     <li/> empty / blank <br />
 *     <li/> single, eg "/1/2/3/" <br />
 * </ul>
 * Multiple paths separated by ";", eg "/1/2/3/;/4/5/6/", are parsed with {@link #ofMultiple(String)}.
 */
public final class LocationPath implements Serializable {

//Statics==========================================================================================

    public static final LocationPath EMPTY = new LocationPath("", Collections.<Integer>emptyList());

//Fields===========================================================================================

    public final String pathString;
    /**
     * Wrapped unmodifiable in the constructor, so callers cannot change the parsed ids.
     */
    public final List<Integer> locationIds;

//Constructors=====================================================================================

    private LocationPath(final String pathString, final List<Integer> locationIds) {
        this.pathString = pathString;
        this.locationIds = Collections.unmodifiableList(locationIds);
    }

//Getters==========================================================================================

    /**
     * @return Ids of locations which represent final destinations (POIs).
     */
    public List<Integer> getDestinationElements() {
        return CollectionUtils.filter(locationIds, new Predicate<Integer>() {
            @Override
            public boolean apply(final Integer value) {
                return Location.isPoi(value);
            }
        });
    }

    /**
     * @return First location id which represents a final destination (POI).
     */
    public Integer getFirstDestinationElement() {
        return CollectionUtils.find(locationIds, new Predicate<Integer>() {
            @Override
            public boolean apply(final Integer value) {
                return Location.isPoi(value);
            }
        });
    }

    /**
     * @return Last location id which represents a final destination (POI).
     */
    public Integer getLastDestinationElement() {
        // Callers in this class treat null as no destination.
        return CollectionUtils.findLast(locationIds, new Predicate<Integer>() {
            @Override
            public boolean apply(final Integer value) {
                return Location.isPoi(value);
            }
        });
    }

    public String getLastDestinationSegment() {
        final Integer lastDest = getLastDestinationElement();

        // E.g. ids 1, 5, 9 with 5 as the last destination give "/5/"; with no destination the
        // result is "".
        return lastDest != null ? "/" + lastDest + "/" : "";
    }

    /**
     * @return A String representation of all ids before the last location which represents a final
     * destination, excluding the final destination itself, eg "/1/2/" for the ids 1, 2, 3 when 3 is
     * the last destination.
     */
    public String getSegmentUpToLastDestination() {
        final Integer lastDest = getLastDestinationElement();

        if(lastDest == null) return "";

        // indexOf finds the first occurrence. If the last destination id also appears earlier in
        // the path, the segment is cut at that earlier position; the same holds for
        // getSegmentAfterLastDestination.
        final int destPos = locationIds.indexOf(lastDest);

        if(destPos == -1) return "";

        final List<Integer> pathUpToDest = locationIds.subList(0, destPos);

        return pathUpToDest.isEmpty() ? "" : "/" + StringUtils.join(pathUpToDest, '/') + "/";
    }

    /**
     * @return the last element of the location ids.
     */
    public Integer getLast() {
        return locationIds.isEmpty() ? null : locationIds.get(locationIds.size() - 1);
    }

    public String getSegmentAfterLastDestination() {
        final Integer lastDest = getLastDestinationElement();

        if(lastDest == null) return "";

        final int destPos = locationIds.indexOf(lastDest);
        final int size = locationIds.size();

        if(destPos == -1 || destPos + 1 >= size) return "";

        // E.g. ids 1, 2, 3, 4 with 3 as the last destination give "/4/". If 4 were the last
        // destination, the check above would already return "".
        final List<Integer> pathAfterDest = locationIds.subList(destPos + 1, size);

        return pathAfterDest.isEmpty() ? "" : "/" + StringUtils.join(pathAfterDest, '/') + "/";
    }

//Actions==========================================================================================

    public boolean isEmpty() {
        return locationIds.isEmpty();
    }

//Static Helpers===================================================================================

    public static LocationPath ofSingle(final String pathString) {
        // String.split drops trailing empty strings, so "/1/2/3/" gives "", "1", "2", "3", and "/"
        // gives an empty array. A null argument throws NullPointerException.
        final String[] locationIds = pathString.split("/");
        final List<Integer> locationIdList = new ArrayList<Integer>(locationIds.length);
        final int idCount = locationIds.length;

        for(int i = 0; i < idCount; i++){
            final String id = locationIds[i];

            // Only an empty first or last element is skipped. An empty inner one, as in "/1//2/",
            // reaches Integer.valueOf and turns the whole path into EMPTY. The input "" splits to
            // one empty element and yields an empty id list with pathString "".
            if(!id.isEmpty() || (i != 0 && i != idCount - 1)){
                try {
                    locationIdList.add(Integer.valueOf(id));
                } catch (NumberFormatException e) {
                    TwLog.w(LocationPath.class, "Invalid path element: " + id);
                    // The whole path is rejected, not only the bad element.
                    return EMPTY;
                }
            }
        }

        return new LocationPath(pathString, locationIdList);
    }

    public static List<LocationPath> ofMultiple(final String pathString) {
        if(pathString == null || pathString.isEmpty()) return Collections.emptyList();

        // A trailing ";" adds no entry, but an empty part before or between separators becomes an
        // empty path. E.g. ";/1/" gives an empty path followed by one with the id 1.
        final String[] singlePaths = pathString.split(";");
        final List<LocationPath> paths = new ArrayList<LocationPath>(singlePaths.length);

        for(final String sp : singlePaths){
            paths.add(LocationPath.ofSingle(sp));
        }

        return paths;
    }

//Overrides========================================================================================

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final LocationPath that = (LocationPath) o;

        // Paths with the same ids but different strings, such as "1/2" and "/1/2/", are not equal.
        return pathString.equals(that.pathString) && locationIds.equals(that.locationIds);
    }

    @Override
    public int hashCode() {
        int result = pathString.hashCode();
        result = 31 * result + locationIds.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "LocationPath{" +
                "pathString='" + pathString + '\'' +
                ", locationIds=" + locationIds +
                '}';
    }
}
