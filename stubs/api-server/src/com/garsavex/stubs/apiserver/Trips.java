/*
 * Stand-in replacement of the app's API server, for the tests and the README start: the trips part
 * (tripcloud sync with a merge by modification time, day optimisation and its undo), kept per user in memory.
 */
package com.garsavex.stubs.apiserver;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

import java.io.ByteArrayInputStream;
import java.util.*;

import javax.xml.parsers.DocumentBuilderFactory;

import static com.garsavex.stubs.apiserver.ApiServer.*;

final class Trips {

    /** The sync's tables: list element, row element, id of a row (pl_data has none of its own: pl_id + type_id). */
    private static final String[][] TABLES = {
            {"pls", "pl", "pl_id"},
            {"pl_datas", "pl_data", "pl_id type_id"},
            {"plis", "pli", "pli_id"},
            {"pli_datas", "pli_data", "pli_data_id"},
            {"pl_to_plis", "pl_to_pli", "pl_to_pli_id"},
    };
    /** Item data type ids (PlaceListItemDataType): coordinates, the guide location and a day's home base. */
    private static final String LOCATION_ID = "2", LATITUDE = "5", LONGITUDE = "6", HOME_BASE_ID = "10";

    private static final class Row {
        final Map<String, String> values = new LinkedHashMap<>();
        long changed;
    }

    private final ApiServer server;
    /** user id -> table -> row id -> row */
    private final Map<Long, Map<String, Map<String, Row>>> data = new HashMap<>();
    /** user id + day -> mapping id -> sequence before the optimisation */
    private final Map<String, Map<String, String>> undo = new HashMap<>();

    Trips(ApiServer server) {
        this.server = server;
    }

    void register(Map<String, Handler> routes) {
        routes.put("tripcloud_sync_trips", this::sync);
        routes.put("tripcloud_optimize_trip", this::optimize);
        routes.put("tripcloud_optimize_trip_undo", this::undo);
    }

    private Map<String, Row> table(long userId, String name) {
        return data.computeIfAbsent(userId, k -> new HashMap<>()).computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    private static String id(String[] table, Map<String, String> values) {
        StringBuilder sb = new StringBuilder();
        for (String part : table[2].split(" ")) sb.append(sb.length() > 0 ? "/" : "").append(values.get(part));
        return sb.toString();
    }

    private static long number(String value) {
        try {
            return Long.parseLong(value);
        } catch (Exception e) {
            return 0;
        }
    }

    // ---------------------------------------------------------------- sync

    private void sync(Call c) throws Exception {
        Accounts.User user = server.accounts.user(c);
        Element sync = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(c.body)).getDocumentElement();
        long lastSynced = number(at(sync, "last_synced"));

        // Read what was sent and check it holds together before anything is stored.
        Map<String, List<Map<String, String>>> sent = new LinkedHashMap<>();
        for (String[] table : TABLES) {
            List<Map<String, String>> rows = new ArrayList<>();
            for (Element list : children(sync, table[0])) {
                for (Element row : children(list, table[1])) {
                    Map<String, String> values = new LinkedHashMap<>();
                    NamedNodeMap attributes = row.getAttributes();
                    for (int i = 0; i < attributes.getLength(); i++) values.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
                    rows.add(values);
                }
            }
            sent.put(table[0], rows);
        }
        for (Map<String, String> pl : sent.get("pls")) {
            long owner = number(pl.get("user_id"));
            if (owner != 0 && owner != user.id) throw new ApiError(1019, "Some trips belong to another account and were not synced.");
        }
        checkReferences(user.id, sent, "pl_datas", "pl_id", "pls");
        checkReferences(user.id, sent, "pli_datas", "pli_id", "plis");
        checkReferences(user.id, sent, "pl_to_plis", "pl_id", "pls");
        checkReferences(user.id, sent, "pl_to_plis", "pli_id", "plis");

        // Merge: the newer modification time wins; a row the server holds newer is sent back.
        long now = seconds();
        List<Row> sendBack = new ArrayList<>();
        for (String[] table : TABLES) {
            Map<String, Row> stored = table(user.id, table[0]);
            for (Map<String, String> values : sent.get(table[0])) {
                if (table[0].equals("pls")) values.put("user_id", String.valueOf(user.id));
                String id = id(table, values);
                Row old = stored.get(id);
                if (old != null && number(old.values.get("modified")) > number(values.get("modified"))) {
                    sendBack.add(old);
                    continue;
                }
                Row row = new Row();
                row.values.putAll(values);
                row.changed = now;
                stored.put(id, row);
            }
        }
        server.accounts.synced(c);

        StringBuilder sb = new StringBuilder();
        for (String[] table : TABLES) {
            StringBuilder rows = new StringBuilder();
            for (Row row : table(user.id, table[0]).values()) {
                if (row.changed >= lastSynced || sendBack.contains(row)) {
                    rows.append(el(table[1], row.values.entrySet().stream().flatMap(e -> java.util.stream.Stream.of(e.getKey(), e.getValue())).toArray()));
                }
            }
            if (rows.length() > 0) sb.append(wrap(table[0], rows.toString()));
        }
        c.ok(sb.toString(), "last_synced", now, "current_time", now);
    }

    /** Code 1018 when a row points at a list or item that neither the server nor this sync holds. */
    private void checkReferences(long userId, Map<String, List<Map<String, String>>> sent, String table, String column, String target) {
        for (Map<String, String> row : sent.get(table)) {
            String ref = row.get(column);
            boolean known = table(userId, target).containsKey(ref);
            for (Map<String, String> other : sent.get(target)) known |= ref != null && ref.equals(other.get(column));
            if (!known) throw new ApiError(1018, "The trip data is inconsistent; a full sync is needed.");
        }
    }

    // ---------------------------------------------------------------- optimise a day

    /** The mappings of the day that starts with the separator mapping `day`, in order, separator first. */
    private List<Row> dayMappings(long userId, String day) {
        Row start = table(userId, "pl_to_plis").get(day);
        if (start != null && "1".equals(start.values.get("is_deleted"))) start = null;
        if (start == null) throw new ApiError(1404, "Unknown day " + day);
        List<Row> list = new ArrayList<>();
        for (Row m : table(userId, "pl_to_plis").values()) {
            if (m.values.get("pl_id").equals(start.values.get("pl_id")) && !"1".equals(m.values.get("is_deleted"))) list.add(m);
        }
        list.sort((a, b) -> Long.compare(number(a.values.get("sequence")), number(b.values.get("sequence"))));
        Row dayItem = table(userId, "plis").get(start.values.get("pli_id"));
        String separatorType = dayItem == null ? null : dayItem.values.get("type_id");
        List<Row> result = new ArrayList<>();
        for (Row m : list.subList(list.indexOf(start), list.size())) {
            Row item = table(userId, "plis").get(m.values.get("pli_id"));
            if (!result.isEmpty() && item != null && item.values.get("type_id").equals(separatorType)) break;
            result.add(m);
        }
        return result;
    }

    /** Item data of one item by type id. */
    private Map<String, String> itemData(long userId, String pliId) {
        Map<String, String> values = new HashMap<>();
        for (Row d : table(userId, "pli_datas").values()) {
            if (pliId.equals(d.values.get("pli_id")) && !"1".equals(d.values.get("is_deleted"))) {
                values.put(d.values.get("type_id"), d.values.get("value"));
            }
        }
        return values;
    }

    /** Coordinates of an item: its own, else those of its guide location in the data; null when unknown. */
    private double[] position(long userId, Row mapping) {
        Map<String, String> values = itemData(userId, mapping.values.get("pli_id"));
        try {
            if (values.containsKey(LATITUDE) && values.containsKey(LONGITUDE)) {
                return new double[]{Double.parseDouble(values.get(LATITUDE)), Double.parseDouble(values.get(LONGITUDE))};
            }
            Element location = values.containsKey(LOCATION_ID) ? server.catalog.location(values.get(LOCATION_ID)) : null;
            if (location != null) {
                return new double[]{Double.parseDouble(at(location, "latitude")), Double.parseDouble(at(location, "longitude"))};
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return null;
    }

    private static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** Orders the day's places by nearest neighbour from the home base (or the first place); the app gets it by the next sync. */
    private void optimize(Call c) {
        Accounts.User user = server.accounts.user(c);
        String day = c.required("day");
        String transport = c.param("transport_type", "car");
        if (!transport.equals("car") && !transport.equals("bicycle") && !transport.equals("pedestrian")) {
            throw new ApiError(1012, "Unknown transport type " + transport);
        }
        List<Row> mappings = dayMappings(user.id, day);
        List<Row> places = new ArrayList<>(mappings.subList(1, mappings.size()));
        List<Row> unplaced = new ArrayList<>();
        for (Row m : new ArrayList<>(places)) {
            if (position(user.id, m) == null) {
                places.remove(m);
                unplaced.add(m);
            }
        }
        String homeBase = itemData(user.id, mappings.get(0).values.get("pli_id")).get(HOME_BASE_ID);
        Row current = null;
        for (Row m : places) {
            if (m.values.get("pl_to_pli_id").equals(homeBase)) current = m;
        }
        List<Row> ordered = new ArrayList<>();
        while (!places.isEmpty()) {
            Row next = places.get(0);
            if (current != null) {
                for (Row candidate : places) {
                    if (distance(position(user.id, current), position(user.id, candidate))
                            < distance(position(user.id, current), position(user.id, next))) {
                        next = candidate;
                    }
                }
            }
            ordered.add(next);
            places.remove(next);
            current = next;
        }
        ordered.addAll(unplaced);
        List<String> sequences = new ArrayList<>();
        Map<String, String> before = new HashMap<>();
        for (Row m : mappings.subList(1, mappings.size())) {
            sequences.add(m.values.get("sequence"));
            before.put(m.values.get("pl_to_pli_id"), m.values.get("sequence"));
        }
        undo.put(user.id + "/" + day, before);
        for (int i = 0; i < ordered.size(); i++) setSequence(ordered.get(i), sequences.get(i));
        c.ok(null);
    }

    private void undo(Call c) {
        Accounts.User user = server.accounts.user(c);
        Map<String, String> before = undo.remove(user.id + "/" + c.required("day"));
        if (before == null) throw new ApiError(1025, "There is no optimisation to undo for this day.");
        for (Map.Entry<String, String> e : before.entrySet()) {
            Row m = table(user.id, "pl_to_plis").get(e.getKey());
            if (m != null) setSequence(m, e.getValue());
        }
        c.ok(null);
    }

    private static void setSequence(Row mapping, String sequence) {
        if (!sequence.equals(mapping.values.get("sequence"))) {
            mapping.values.put("sequence", sequence);
            mapping.values.put("modified", String.valueOf(seconds()));
            mapping.changed = seconds();
        }
    }
}
