/*
 * Stand-in replacement of the app's API server, for the tests and the README start: the content part
 * (server config, guide and package lists, guide info, guide and facilities databases, maps, images, tours,
 * the details of a push).
 * Everything is computed from stubs/api-server/data/content.xml and the request.
 */
package com.garsavex.stubs.apiserver;

import org.w3c.dom.Element;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.*;

import static com.garsavex.stubs.apiserver.ApiServer.*;

final class Catalog {

    private final ApiServer server;
    private final Element config;
    /** Upsell intents by device (ua_hash): type, location id, provider. */
    private final Map<String, String[]> upsellIntents = new HashMap<>();
    private final long dataModified;
    /** The versions published by guide id (publishGuideVersion), with the time of each publication in seconds. */
    private final Map<String, List<Element>> published = new HashMap<>();
    private final Map<Element, Long> publishedAt = new HashMap<>();
    private final String started = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(new Date());

    Catalog(ApiServer server) {
        this.server = server;
        config = children(server.content, "config").get(0);
        dataModified = Math.max(new File(server.dataDir, "content.xml").lastModified(), 1000);
    }

    void register(Map<String, Handler> routes) {
        routes.put("get_server_config", this::serverConfig);
        routes.put("set_upsell_intent", c -> {
            upsellIntents.put(c.device(), new String[]{c.param("upsell_intent_type", "0"),
                    c.param("upsell_intent_location_id", "0"), c.param("upsell_intent_provider", "")});
            c.ok(null);
        });
        routes.put("search_guides", this::guides);
        routes.put("get_packages", this::packages);
        routes.put("get_guide_info", this::guideInfo);
        routes.put("get_guide", this::guideDatabase);
        routes.put("get_nearmenow", this::facilitiesDatabase);
        routes.put("get_phrasebook", this::phrasebook);
        routes.put("get_available_maps", this::availableMaps);
        routes.put("get_guide_map", this::guideMap);
        routes.put("skobbler_files", this::skobblerFile);
        routes.put("img_by_mediaid", c -> image(c, "media"));
        routes.put("img_by_locationid", c -> image(c, "location"));
        routes.put("guide_cover", c -> image(c, "cover"));
        routes.put("map_thumbnail", c -> image(c, "thumb"));
        routes.put("ext_img", c -> image(c, "ext:" + c.required("url")));
        routes.put("get_image_info", this::imageInfo);
        routes.put("get_content_source_info", this::contentSource);
        routes.put("get_location_details", this::locationDetails);
        routes.put("get_related_tours", this::relatedTours);
        routes.put("terms", c -> page(c, "terms"));
        routes.put("tour", this::tourPage);
        routes.put("book_accommodation", this::bookingPage);
        routes.put("get_push_notification_details", this::pushDetails);
        routes.put("developer_options_get_server_info", c -> {
            StringBuilder sb = new StringBuilder();
            for (Element t : children(server.content, "push_template")) sb.append(el("push_notification_template", "id", at(t, "id")));
            c.ok(sb.toString(), "branch_name", "api-server stand-in", "startup_time", started);
        });
    }

    /** A web page of the data (terms ...) in the language of the path, as HTML. */
    private void page(Call c, String name) {
        for (Element p : children(server.content, "page")) {
            if (name.equals(at(p, "name"))) {
                String title = escape(tr(p, "title", c.lang()));
                String html = "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>"
                        + escape(tr(p, "text", c.lang())) + "</p></body></html>";
                c.binary("text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8), dataModified);
                return;
            }
        }
        throw new ApiError(404, "Unknown page " + name);
    }

    /** The page of a tour (/<language>/tour/<id>), as HTML: its name, description and price. */
    private void tourPage(Call c) throws Exception {
        String id = c.object.isEmpty() ? "" : c.object.get(0);
        for (Element t : children(server.content, "tour")) {
            if (at(t, "id").equals(id)) {
                String name = escape(tr(t, "name", c.lang()));
                String html = "<html><head><title>" + name + "</title></head><body><h1>" + name + "</h1><p>"
                        + escape(tr(t, "description", c.lang())) + "</p><p>" + escape(price(at(t, "price"), at(t, "currency"))) + "</p></body></html>";
                c.binary("text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8), dataModified);
                return;
            }
        }
        throw new ApiError(404, "Unknown tour " + id);
    }

    /** The booking page of an accommodation (an affiliate url of a path leads here): the place and the stay asked, as HTML. */
    private void bookingPage(Call c) {
        Element place = location(String.valueOf(c.objectInt(0)));
        if (place == null) throw new ApiError(1404, "Unknown location " + c.objectId());
        String name = escape(tr(place, "name", c.lang()));
        String stay = c.param("checkin") == null ? "" : "<p>" + escape(c.param("checkin")) + " - " + escape(c.param("checkout", "")) + "</p>";
        String html = "<html><head><title>" + name + "</title></head><body><h1>" + name + "</h1>" + stay + "</body></html>";
        c.binary("text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8), dataModified);
    }

    // ---------------------------------------------------------------- data lookups

    Element guide(int id) {
        for (Element g : children(server.content, "guide")) {
            if (at(g, "id").equals(String.valueOf(id))) return g;
        }
        throw new ApiError(1404, "Unknown guide " + id);
    }

    /** Publishes the guide's next version: its database holds the version's changes from then on. */
    synchronized void publishVersion(int guideId) {
        Element g = guide(guideId);
        List<Element> done = published.computeIfAbsent(at(g, "id"), k -> new ArrayList<>());
        List<Element> versions = children(g, "version");
        if (done.size() == versions.size()) throw new ApiError(1404, "Guide " + guideId + " has no further version.");
        publishedAt.put(versions.get(done.size()), ApiServer.seconds());
        done.add(versions.get(done.size()));
    }

    /** Generates the map anew now: the map list and the map file carry the new time. */
    synchronized void regenerateMap(int mapId) {
        map(String.valueOf(mapId)).setAttribute("generated", String.valueOf(ApiServer.seconds()));
    }

    synchronized List<Element> publishedVersions(Element guide) {
        return new ArrayList<>(published.getOrDefault(at(guide, "id"), Collections.emptyList()));
    }

    /** The date of the guide's last major update: the given one, or the publication of its latest version. */
    private synchronized String majorUpdate(Element guide) {
        List<Element> done = publishedVersions(guide);
        return done.isEmpty() ? at(guide, "major_update") : String.valueOf(publishedAt.get(done.get(done.size() - 1)));
    }

    /** A place or facility of any guide (or a guide itself), or null. */
    Element location(String id) {
        for (Element g : children(server.content, "guide")) {
            if (at(g, "id").equals(id)) return g;
            for (String tag : new String[]{"place", "facility"}) {
                for (Element p : children(g, tag)) {
                    if (at(p, "id").equals(id)) return p;
                }
            }
        }
        return null;
    }

    /** Price and currency ("4.99 EUR") in the asked currency, converted with the config's EUR exchange rates. */
    private String price(String euros, String currency) {
        String code = currency == null ? "EUR" : currency.toUpperCase(Locale.US);
        for (String pair : csv(at(config, "exchange_rates_EUR"))) {
            String[] kv = pair.split(":");
            if (kv[0].equals(code)) return String.format(Locale.US, "%.2f %s", Double.parseDouble(euros) * Double.parseDouble(kv[1]), code);
        }
        return String.format(Locale.US, "%.2f EUR", Double.parseDouble(euros));
    }

    // ---------------------------------------------------------------- config and lists

    private void serverConfig(Call c) {
        StringBuilder sb = new StringBuilder("<config");
        for (int i = 0; i < config.getAttributes().getLength(); i++) {
            String name = config.getAttributes().item(i).getNodeName();
            if (!name.equals("device_limit") && !name.equals("skobbler_map_version")) sb.append(ApiServer.attrs(name, config.getAttribute(name)));
        }
        sb.append("/>");
        String[] upsell = upsellIntents.get(c.device());
        if (upsell != null) {
            Accounts.User user = server.accounts.userOrNull(c);
            sb.append(el("user_data", "upsell_intent_type", upsell[0], "upsell_intent_location_id", upsell[1],
                    "upsell_intent_email", user != null ? user.email : "", "upsell_intent_provider", upsell[2],
                    "upsell_intent_supported_languages_message", ""));
            if ("1".equals(c.param("reset_upsell_intent"))) upsellIntents.remove(c.device());
        }
        // Each device lands in one variant of each test, picked from its ua_hash.
        StringBuilder tests = new StringBuilder();
        for (Element test : children(server.content, "ab_test")) {
            List<String> variants = csv(at(test, "variants"));
            int pick = Math.abs((c.device() + at(test, "name")).hashCode() % variants.size());
            tests.append(el("test", "name", at(test, "name"), "variant", variants.get(pick)));
        }
        sb.append(wrap("ab_tests", tests.toString()));
        for (Element p : children(server.content, "publisher")) sb.append(el("publisher", "id", at(p, "id"), "author_ids", at(p, "author_ids")));
        c.ok(sb.toString());
    }

    private void guides(Call c) {
        String lang = c.lang();
        StringBuilder sb = new StringBuilder();
        for (Element g : children(server.content, "guide")) {
            String id = at(g, "id");
            sb.append(el("list", "id", id, "name", tr(g, "name", lang), "common_name", at(g, "common_name"),
                    "votes", at(g, "votes"),
                    "added_to_trip_count", at(g, "added_to_trip_count"), "latitude", at(g, "latitude"),
                    "longitude", at(g, "longitude"), "type_id", at(g, "type_id"), "typegroup_id", at(g, "typegroup_id"),
                    "iapp_id", at(g, "iapp_id"), "inapp_id_miniapp", at(g, "iapp_id"), "product_type_id", at(g, "product_type_id"),
                    "market_product_code", at(g, "market_product_code"), "price", price(at(g, "price"), c.param("currency")),
                    "guide_location_count", children(g, "place").size(), "guide_location_count_communicated", children(g, "place").size(),
                    "bookshelf_icon_large", c.base() + "/guide_cover/" + id + "/180", "keywords", at(g, "keywords"),
                    "type_name", tr(g, "type_name", lang), "parents_name", tr(g, "parents_name", lang),
                    "content_partner_product_id", 0, "country_code", at(g, "country_code"),
                    "main_publisher_id", at(g, "main_publisher_id"), "guide_major_update_date", majorUpdate(g)));
        }
        c.ok(sb.toString());
    }

    private void packages(Call c) {
        String lang = c.lang();
        List<String> types = csv(c.param("type_ids"));
        String currency = c.param("currency", "EUR");
        StringBuilder sb = new StringBuilder();
        for (Element p : children(server.content, "package")) {
            if (!types.isEmpty() && !types.contains(at(p, "type_id"))) continue;
            String items = descriptionItems(p, lang);
            sb.append(wrap("list", items.isEmpty() ? "" : wrap("product_description", items, "type", "VALUE", "intro", tr(p, "subtitle", lang)),
                    "coupon_id", at(p, "coupon_id"), "discount", at(p, "discount"), "product_title", tr(p, "title", lang),
                    "product_subtitle", tr(p, "subtitle", lang), "product_description", tr(p, "description", lang),
                    "product_button_title", tr(p, "button", lang), "iapp_id", at(p, "iapp_id"),
                    "content_partner_product_id", at(p, "content_partner_product_id"), "common_name", at(p, "common_name"),
                    "uses_per_client", at(p, "uses_per_client"), "cover_media_id", at(p, "cover_media_id"),
                    "cover_media_author", at(p, "cover_media_author"), "type_id", at(p, "type_id"),
                    "price", price(at(p, "price"), currency).split(" ")[0], "currency", price(at(p, "price"), currency).split(" ")[1]));
        }
        c.ok(sb.toString());
    }

    private static String descriptionItems(Element parent, String lang) {
        StringBuilder sb = new StringBuilder();
        for (Element item : children(parent, "item")) {
            sb.append(el("description_item", "icon", at(item, "icon"), "publisher_ids", at(item, "publisher_ids"), "text", tr(item, "text", lang)));
        }
        return sb.toString();
    }

    private void guideInfo(Call c) {
        String lang = c.lang();
        Element g = guide(c.objectInt(0));
        StringBuilder sb = new StringBuilder();
        for (Element p : children(g, "place")) {
            if ("0".equals(at(p, "top"))) continue;
            sb.append(el("location", "location_id", at(p, "id"), "location_name", tr(p, "name", lang), "location_type", tr(p, "type", lang)));
        }
        for (Element d : children(g, "description")) {
            sb.append(wrap("product_description", descriptionItems(d, lang), "type", at(d, "type"), "intro", tr(d, "intro", lang)));
        }
        c.ok(sb.toString(), "cover_media_id", at(g, "cover_media_id"), "cover_media_author", at(g, "cover_media_author"),
                "sunrise", at(g, "sunrise"), "sunset", at(g, "sunset"), "timezone_id", at(g, "timezone_id"),
                "phrasebook_url", hasPhrasebook(g) ? c.base() + "/" + lang + "/get_phrasebook/" + at(g, "id") : "");
    }

    private boolean hasPhrasebook(Element guide) {
        for (Element p : children(server.content, "phrasebook")) {
            if (at(p, "guide_id").equals(at(guide, "id"))) return true;
        }
        return false;
    }

    /** The phrasebook of a guide in the asked language: a tar archive of its database and the phrases' audio files. */
    private void phrasebook(Call c) throws Exception {
        Element g = guide(c.objectInt(0));
        if (!hasPhrasebook(g)) throw new ApiError(1404, "This guide has no phrasebook.");
        c.binary("application/x-tar", GuideDb.phrasebook(server, g, c.lang()), 0);
    }

    // ---------------------------------------------------------------- databases

    private void guideDatabase(Call c) throws Exception {
        Element g = guide(c.objectInt(0));
        String mode = c.param("mode", "download");
        if (!mode.equals("download") && !mode.equals("update") && !mode.equals("upgrade")) throw new ApiError(1012, "Unknown mode " + mode);
        if (c.longParam("max_guide_version_supported", Long.MAX_VALUE) < Long.parseLong(at(config, "guide_version"))) {
            throw new ApiError(1020, "Please update the app to download this guide.");
        }
        c.binary("application/x-sqlite3", GuideDb.guide(server, g, c.lang(), c.base()), 0);
    }

    private void facilitiesDatabase(Call c) throws Exception {
        Element g = guide(c.objectInt(0));
        c.binary("application/x-sqlite3", GuideDb.facilities(server, g, c.lang()), dataModified);
    }

    // ---------------------------------------------------------------- maps

    private Element map(String id) {
        for (Element g : children(server.content, "guide")) {
            for (Element m : children(g, "map")) {
                if (at(m, "id").equals(id)) return m;
            }
        }
        throw new ApiError(1404, "Unknown map " + id);
    }

    private void availableMaps(Call c) {
        StringBuilder sb = new StringBuilder();
        for (Element m : children(guide(c.objectInt(0)), "map")) {
            sb.append(el("list", "location_id", at(m, "id"), "name", tr(m, "name", c.lang()), "map_file_size", at(m, "size_kb"),
                    "lat_min", at(m, "lat_min"), "lat_max", at(m, "lat_max"), "long_min", at(m, "long_min"),
                    "long_max", at(m, "long_max"), "map_last_generated", at(m, "generated")));
        }
        c.ok(sb.toString());
    }

    /** Without a language: the map file of a map id. With a language: the map SDK blueprint (meta and package URLs). */
    private void guideMap(Call c) {
        Element m = map(String.valueOf(c.objectInt(0)));
        if (c.language == null) {
            c.binary("application/octet-stream", mapFile(m), dataModified);
            return;
        }
        String version = c.param("map_version", at(config, "skobbler_map_version"));
        String base = c.base() + "/skobbler_files/" + version + "/";
        c.ok(el("meta", "url", base + "meta-" + version + ".tar") + el("map", "url", base + at(m, "id") + ".skm"));
    }

    private void skobblerFile(Call c) {
        if (c.object.size() != 2) throw new ApiError(1404, "Unknown file");
        String file = c.object.get(1);
        if (file.startsWith("meta-")) {
            StringBuilder sb = new StringBuilder("<meta version=\"" + c.object.get(0) + "\">");
            for (Element g : children(server.content, "guide")) {
                for (Element m : children(g, "map")) {
                    sb.append(el("package", "name", at(m, "id"), "lat_min", at(m, "lat_min"), "lat_max", at(m, "lat_max"),
                            "long_min", at(m, "long_min"), "long_max", at(m, "long_max")));
                }
            }
            c.binary("application/x-tar", tar("meta.xml", (sb + "</meta>").getBytes(StandardCharsets.UTF_8)), dataModified);
        } else if (file.endsWith(".skm")) {
            c.binary("application/octet-stream", mapFile(map(file.substring(0, file.indexOf('.')))), dataModified);
        } else {
            throw new ApiError(1404, "Unknown file " + file);
        }
    }

    /** A map file: a text header describing the map, padded to the size the map list announces. */
    private static byte[] mapFile(Element m) {
        String header = "GARSAVEX-MAP id=" + at(m, "id") + " name=" + at(m, "name_en") + " lat=" + at(m, "lat_min") + ".."
                + at(m, "lat_max") + " long=" + at(m, "long_min") + ".." + at(m, "long_max") + " generated=" + at(m, "generated") + "\n";
        byte[] bytes = new byte[Math.max(header.length(), Integer.parseInt(at(m, "size_kb")) * 1024)];
        byte[] head = header.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(head, 0, bytes, 0, head.length);
        return bytes;
    }

    /** A tar archive holding one file. */
    private static byte[] tar(String name, byte[] data) {
        byte[] header = new byte[512];
        put(header, 0, name);
        put(header, 100, "0000644");
        put(header, 108, "0000000");
        put(header, 116, "0000000");
        put(header, 124, String.format("%011o", data.length));
        put(header, 136, String.format("%011o", System.currentTimeMillis() / 1000));
        put(header, 148, "        ");
        header[156] = '0';
        put(header, 257, "ustar");
        put(header, 263, "00");
        int sum = 0;
        for (byte b : header) sum += b & 0xff;
        put(header, 148, String.format("%06o", sum));
        header[154] = 0;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header, 0, 512);
        out.write(data, 0, data.length);
        out.write(new byte[(512 - data.length % 512) % 512 + 1024], 0, (512 - data.length % 512) % 512 + 1024);
        return out.toByteArray();
    }

    private static void put(byte[] header, int offset, String value) {
        byte[] b = value.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, header, offset, b.length);
    }

    // ---------------------------------------------------------------- images

    /** A placeholder image: its colour follows what it shows, its size the format at the end of the path. */
    private void image(Call c, String kind) {
        List<String> parts = new ArrayList<>(c.object);
        int width = 300, height = 200;
        if (!parts.isEmpty()) {
            String last = parts.get(parts.size() - 1);
            if (last.endsWith(".tmp")) {
                parts.set(parts.size() - 1, last.substring(0, last.length() - 4));
                width = height = 64;
            } else if (last.matches("\\d+([x-]\\d+)?") && (parts.size() > 1 || kind.startsWith("ext:"))) {
                String[] wh = last.split("[x-]");
                width = Integer.parseInt(wh[0]);
                height = Integer.parseInt(wh[wh.length - 1]);
                parts.remove(parts.size() - 1);
            }
        }
        if (parts.isEmpty() && !kind.startsWith("ext:")) throw new ApiError(1012, "Missing image id");
        if (kind.equals("location") && location(parts.get(0)) == null) throw new ApiError(1404, "Unknown location " + parts.get(0));
        if (kind.equals("cover")) guide(Integer.parseInt(parts.get(0)));
        c.binary("image/png", placeholder(kind + String.join("/", parts), Math.min(width, 2560), Math.min(height, 2560)), dataModified);
    }

    private void imageInfo(Call c) {
        String id = c.required("location_id");
        Element location = location(id);
        String author = location == null ? null : at(location, location.getTagName().equals("guide") ? "cover_media_author" : "author");
        if (author == null) throw new ApiError(1404, "No image information for " + id);
        c.ok(el("location_image", "author", author));
    }

    /** The details of a push the data holds (a push_template), by its id. */
    private void pushDetails(Call c) {
        String id = c.required("push_notification_id");
        for (Element t : children(server.content, "push_template")) {
            if (at(t, "id").equals(id)) {
                c.ok(el("push_notification", "message", tr(t, "message", c.lang()), "url", at(t, "url"), "type_id", at(t, "type_id")));
                return;
            }
        }
        throw new ApiError(1404, "Unknown push notification " + id);
    }

    private void contentSource(Call c) {
        String id = c.required("content_source_id");
        for (Element s : children(server.content, "content_source")) {
            if (at(s, "id").equals(id)) {
                c.ok(null, "title", tr(s, "title", c.lang()), "description", tr(s, "description", c.lang()));
                return;
            }
        }
        throw new ApiError(1404, "Unknown content source " + id);
    }

    // ---------------------------------------------------------------- tours

    private String tour(Call c, Element t, List<String> asked) throws Exception {
        List<String> places = csv(at(t, "places"));
        List<String> matched = new ArrayList<>(places);
        matched.retainAll(asked);
        return el("tour", "id", at(t, "id"), "name", tr(t, "name", c.lang()), "description", tr(t, "description", c.lang()),
                "price", price(at(t, "price"), at(t, "currency")), "price_number", at(t, "price"),
                "image", c.base() + "/ext_img/600x400?url=" + URLEncoder.encode(at(t, "url"), "UTF-8"), "url", at(t, "url"), "provider_id", at(t, "provider_id"),
                "locations_matched", String.join(",", matched), "locations_total", places.size(), "rating", at(t, "rating"));
    }

    private void locationDetails(Call c) throws Exception {
        String id = String.valueOf(c.objectInt(0));
        if (location(id) == null) throw new ApiError(1404, "Unknown location " + id);
        StringBuilder tours = new StringBuilder();
        for (Element t : children(server.content, "tour")) {
            if (csv(at(t, "places")).contains(id)) tours.append(tour(c, t, new ArrayList<>(Collections.singletonList(id))));
        }
        Element display = children(server.content, "tours_display").get(0);
        StringBuilder sb = new StringBuilder(wrap("tours", tours.toString(), "offset", at(display, "offset"), "repeat", at(display, "repeat")));
        for (Element g : children(server.content, "guide")) {
            for (Element a : children(g, "affiliate")) {
                if (at(a, "place").equals(id)) {
                    String url = at(a, "url").startsWith("/") ? c.base() + at(a, "url") : at(a, "url");
                    sb.append(el("affiliate", "affiliate_id", at(a, "affiliate_id"), "url", url, "rating", at(a, "rating"),
                            "review_text", tr(a, "review_text", c.lang()), "from_price", at(a, "from_price"),
                            "from_price_currency", at(a, "from_price_currency")));
                }
            }
        }
        c.ok(sb.toString());
    }

    private void relatedTours(Call c) throws Exception {
        List<String> asked = csv(c.required("location_ids"));
        List<Element> found = new ArrayList<>();
        for (Element t : children(server.content, "tour")) {
            List<String> places = csv(at(t, "places"));
            places.retainAll(asked);
            if (!places.isEmpty()) found.add(t);
        }
        // Tours that cover more of the asked places come first.
        found.sort((a, b) -> {
            List<String> pa = csv(at(a, "places")), pb = csv(at(b, "places"));
            pa.retainAll(asked);
            pb.retainAll(asked);
            return pb.size() - pa.size();
        });
        StringBuilder sb = new StringBuilder();
        for (Element t : found) sb.append(tour(c, t, asked));
        c.ok(wrap("tours", sb.toString()));
    }
}
