/*
 * Stand-in replacement of the app's API server, for the tests and the README start: builds the guide and
 * facilities SQLite databases the app downloads, by running the SQL scripts in stubs/api-server/data
 * (guide.sql, facilities.sql) into a new file and keeping the rows of the asked guide and language.
 * Needs the SQLite JDBC driver (org.xerial:sqlite-jdbc) at run time only.
 */
package com.garsavex.stubs.apiserver;

import org.w3c.dom.Element;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.*;

import static com.garsavex.stubs.apiserver.ApiServer.*;

final class GuideDb {

    private GuideDb() {
    }

    static byte[] guide(ApiServer server, Element guide, String language) throws Exception {
        return build(new File(server.dataDir, "guide.sql"), Long.parseLong(guide.getAttribute("id")), language, server.store.reviews);
    }

    static byte[] facilities(ApiServer server, Element guide, String language) throws Exception {
        return build(new File(server.dataDir, "facilities.sql"), Long.parseLong(guide.getAttribute("id")), language,
                Collections.<Store.Review>emptyList());
    }

    private static byte[] build(File script, long guideId, String language, List<Store.Review> reviews) throws Exception {
        if (!script.isFile()) throw new ApiError(1503, "This server has no " + script.getName() + " to build the database from.");
        Driver driver;
        try {
            driver = (Driver) Class.forName("org.sqlite.JDBC").newInstance();
        } catch (ClassNotFoundException e) {
            throw new ApiError(1503, "The SQLite JDBC driver (org.xerial:sqlite-jdbc) is not on the class path.");
        }
        File file = File.createTempFile("apiserver-", ".db");
        try {
            try (Connection db = driver.connect("jdbc:sqlite:" + file.getAbsolutePath(), new Properties());
                 Statement statement = db.createStatement()) {
                String sql = new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8).replaceAll("(?m)^\\s*--.*$", "");
                for (String part : sql.split(";\\s*(\\r?\\n|$)")) {
                    if (!part.trim().isEmpty()) statement.executeUpdate(part);
                }
                // The reviews users sent join those of the script.
                for (Store.Review r : reviews) {
                    try (PreparedStatement insert = db.prepareStatement("INSERT INTO Review (reviewId, locationId, guideId, authorId, "
                            + "authorName, creationTime, reviewText) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
                        Object[] values = {r.id, r.locationId, r.guideId, r.authorId, r.authorName, r.creationTime, r.text};
                        for (int i = 0; i < values.length; i++) insert.setObject(i + 1, values[i]);
                        insert.executeUpdate();
                    }
                }
                // Keep only the rows of this guide and language: tables with a guide id or language column are filtered.
                List<String> filters = new ArrayList<>();
                try (ResultSet tables = statement.executeQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%'")) {
                    while (tables.next()) filters.add(tables.getString(1));
                }
                for (String table : filters) {
                    try (ResultSet columns = statement.executeQuery("PRAGMA table_info(\"" + table + "\")")) {
                        while (columns.next()) {
                            String column = columns.getString("name");
                            String key = column.toLowerCase(Locale.US).replace("_", "");
                            Object value = key.equals("guideid") ? (Object) guideId : key.equals("language") ? language : null;
                            if (value != null) {
                                try (PreparedStatement delete = db.prepareStatement("DELETE FROM \"" + table + "\" WHERE \""
                                        + column + "\" IS NOT NULL AND \"" + column + "\" <> ?")) {
                                    delete.setObject(1, value);
                                    delete.executeUpdate();
                                }
                            }
                        }
                    }
                }
            }
            return Files.readAllBytes(file.toPath());
        } finally {
            file.delete();
        }
    }
}
