/*
 * Stand-in replacement of the app's API server, for the tests and the README start: builds the guide and
 * facilities SQLite databases the app downloads, by running the SQL scripts in stubs/api-server/data
 * (guide.sql, facilities.sql) into a new file and keeping the rows of the asked guide and language; the phrasebook
 * (phrasebook.sql) likewise, in a tar archive with a short tone as the audio file of each phrase.
 * Needs the SQLite JDBC driver (org.xerial:sqlite-jdbc) at run time only.
 */
package com.garsavex.stubs.apiserver;

import org.w3c.dom.Element;

import java.io.ByteArrayOutputStream;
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
    static byte[] guide(ApiServer server, Element guide, String language, String base) throws Exception {
        List<File> scripts = new ArrayList<>(Collections.singletonList(new File(server.dataDir, "guide.sql")));
        for (Element version : server.catalog.publishedVersions(guide)) scripts.add(new File(server.dataDir, at(version, "script")));
        return build(scripts, Long.parseLong(guide.getAttribute("id")), language, server.store.reviews, base);
    }

    static byte[] facilities(ApiServer server, Element guide, String language) throws Exception {
        return build(Collections.singletonList(new File(server.dataDir, "facilities.sql")), Long.parseLong(guide.getAttribute("id")), language,
                Collections.<Store.Review>emptyList(), null);
    }

    /** A tar archive of the phrasebook database (phrasebook.db) and the audio file each phrase names. */
    static byte[] phrasebook(ApiServer server, Element guide, String language) throws Exception {
        byte[] db = build(Collections.singletonList(new File(server.dataDir, "phrasebook.sql")), Long.parseLong(guide.getAttribute("id")), language,
                Collections.<Store.Review>emptyList(), null);
        ByteArrayOutputStream tar = new ByteArrayOutputStream();
        tarEntry(tar, "phrasebook.db", db);
        File file = File.createTempFile("apiserver-", ".db");
        try {
            Files.write(file.toPath(), db);
            try (Connection connection = ((Driver) Class.forName("org.sqlite.JDBC").newInstance()).connect("jdbc:sqlite:" + file.getAbsolutePath(), new Properties());
                 Statement statement = connection.createStatement();
                 ResultSet names = statement.executeQuery("SELECT DISTINCT fileName FROM PhrasebookEntry WHERE fileName IS NOT NULL")) {
                while (names.next()) tarEntry(tar, names.getString(1), tone(names.getString(1)));
            }
        } finally {
            file.delete();
        }
        tar.write(new byte[1024]);
        return tar.toByteArray();
    }

    /** A quarter second tone as an 8 kHz, 8-bit mono WAV file; its pitch follows the name. */
    private static byte[] tone(String name) {
        int samples = 2000;
        double hertz = 300 + Math.abs(name.hashCode() % 500);
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        wav.write('R'); wav.write('I'); wav.write('F'); wav.write('F');
        littleEndian(wav, 36 + samples, 4);
        for (char ch : "WAVEfmt ".toCharArray()) wav.write(ch);
        littleEndian(wav, 16, 4);
        littleEndian(wav, 1, 2);
        littleEndian(wav, 1, 2);
        littleEndian(wav, 8000, 4);
        littleEndian(wav, 8000, 4);
        littleEndian(wav, 1, 2);
        littleEndian(wav, 8, 2);
        for (char ch : "data".toCharArray()) wav.write(ch);
        littleEndian(wav, samples, 4);
        for (int i = 0; i < samples; i++) wav.write(128 + (int) (60 * Math.sin(2 * Math.PI * hertz * i / 8000)));
        return wav.toByteArray();
    }

    private static void littleEndian(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) out.write(value >>> (8 * i) & 0xff);
    }

    /** A ustar entry of a plain file. */
    private static void tarEntry(ByteArrayOutputStream tar, String name, byte[] data) {
        byte[] header = new byte[512];
        ascii(header, 0, name);
        ascii(header, 100, "0000644");
        ascii(header, 108, "0000000");
        ascii(header, 116, "0000000");
        ascii(header, 124, String.format("%011o", data.length));
        ascii(header, 136, String.format("%011o", seconds()));
        Arrays.fill(header, 148, 156, (byte) ' ');
        header[156] = '0';
        ascii(header, 257, "ustar");
        ascii(header, 263, "00");
        int sum = 0;
        for (byte b : header) sum += b & 0xff;
        ascii(header, 148, String.format("%06o", sum));
        header[154] = 0;
        tar.write(header, 0, header.length);
        tar.write(data, 0, data.length);
        tar.write(new byte[(512 - data.length % 512) % 512], 0, (512 - data.length % 512) % 512);
    }

    private static void ascii(byte[] header, int offset, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, header, offset, bytes.length);
    }

    /** base: the address of this server, for the "{server}" in fact values of the scripts (links to its pages). */
    private static byte[] build(List<File> scripts, long guideId, String language, List<Store.Review> reviews, String base) throws Exception {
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
                // The reviews users sent join those of the script.
                for (Store.Review r : reviews) {
                    try (PreparedStatement insert = db.prepareStatement("INSERT INTO Review (reviewId, locationId, guideId, authorId, "
                            + "authorName, creationTime, reviewText) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
                        Object[] values = {r.id, r.locationId, r.guideId, r.authorId, r.authorName, r.creationTime, r.text};
                        for (int i = 0; i < values.length; i++) insert.setObject(i + 1, values[i]);
                        insert.executeUpdate();
                    }
                }
                if (base != null) {
                    try (PreparedStatement links = db.prepareStatement("UPDATE Fact SET value = replace(value, '{server}', ?)")) {
                        links.setString(1, base);
                        links.executeUpdate();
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
