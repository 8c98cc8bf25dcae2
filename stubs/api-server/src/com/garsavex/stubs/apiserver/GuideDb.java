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

    /** The guide database of the published version: guide.sql, then the script of each later version published. */
    static byte[] guide(ApiServer server, Element guide, String language) throws Exception {
        List<File> scripts = new ArrayList<>(Collections.singletonList(new File(server.dataDir, "guide.sql")));
        for (Element version : server.catalog.publishedVersions(guide)) scripts.add(new File(server.dataDir, at(version, "script")));
        return build(scripts, Long.parseLong(guide.getAttribute("id")), language);
    }

    static byte[] facilities(ApiServer server, Element guide, String language) throws Exception {
        return build(Collections.singletonList(new File(server.dataDir, "facilities.sql")), Long.parseLong(guide.getAttribute("id")), language);
    }

    private static byte[] build(List<File> scripts, long guideId, String language) throws Exception {
        for (File script : scripts) {
            if (!script.isFile()) throw new ApiError(1503, "This server has no " + script.getName() + " to build the database from.");
        }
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
                for (File script : scripts) {
                    String sql = new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8).replaceAll("(?m)^\\s*--.*$", "");
                    for (String part : sql.split(";\\s*(\\r?\\n|$)")) {
                        if (!part.trim().isEmpty()) statement.executeUpdate(part);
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
