/*
 * Stand-in replacement of the app's API server, for the tests and the README start: reviews, device locations,
 * push registrations, POI photos and feedback, coupons, mobile sales and tickets. No store receipt can be checked
 * here, so a sale of a paid product is recorded only with a receipt the store issued (none ship: a test that sets a
 * store stand-in to paid adds its receipt) or with a valid coupon for it (none ship either); coupons are made only
 * for guides with a recorded sale and a restore answers the recorded sales alone: purchase checks stay in force.
 */
package com.garsavex.stubs.apiserver;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;

import javax.xml.parsers.DocumentBuilderFactory;

import static com.garsavex.stubs.apiserver.ApiServer.*;

final class Store {

    /** The shared secret CreateCouponRequest signs with (it is written in the client's code). */
    private static final String CREATE_COUPON_SECRET = "YOUR_CREATE_COUPON_SHARED_SECRET";

    static final class Coupon {
        int id;
        String code;
        int locationId;
        String productId;
        int usesLeft;
        final Set<String> devices = new HashSet<>();
    }

    static final class Sale {
        long id;
        String requestId;
        int guideId;
        String productId;
        String device;
        long userId;
        long modified;
    }

    static final class Review {
        int id, locationId, guideId;
        long authorId;
        String authorName, creationTime, text;
    }

    static final class Upload {
        int id, locationId;
        long userId;
        String device, latitude, longitude;
        byte[] jpeg;
    }

    private final ApiServer server;
    private final SecureRandom random = new SecureRandom();
    /** The reviews users sent; each guide database built afterwards carries those of its guide. */
    final List<Review> reviews = new ArrayList<>();
    /** The places each user likes (true) or not (false), by user id. */
    final Map<Long, Map<Integer, Boolean>> likes = new HashMap<>();
    final Map<String, String[]> lastLocations = new HashMap<>();
    final List<Coupon> coupons = new ArrayList<>();
    final List<Sale> sales = new ArrayList<>();
    /** Purchase tokens of receipts a store issued; only tests add them (with a store stand-in set to paid). */
    final Set<String> storeReceipts = new HashSet<>();
    final Map<String, Upload> uploads = new HashMap<>();
    /** The content_feedback documents received, with the sender's user_email and ua_hash added. */
    final List<Element> feedback = new ArrayList<>();
    /** Push registrations by ua_hash: the parameters of the last register_device. */
    final Map<String, Map<String, String>> pushRegistrations = new HashMap<>();
    private final Map<String, Long> ticketFirstAsked = new HashMap<>();
    private int nextId = 1;

    Store(ApiServer server) {
        this.server = server;
    }

    void register(Map<String, Handler> routes) {
        routes.put("add_review", c -> {
            // The object is the reviewed place (or guide); the review is held for the guide databases it builds.
            String location = String.valueOf(c.objectInt(0));
            Element place = server.catalog.location(location);
            if (place == null) throw new ApiError(1404, "Unknown location " + location);
            Accounts.User user = server.accounts.user(c);
            String text = c.required("review").trim();
            if (text.isEmpty()) throw new ApiError(1012, "The review is empty.");
            Element guide = place.getTagName().equals("guide") ? place : (Element) place.getParentNode();
            Review review = new Review();
            review.id = nextId++;
            review.locationId = Integer.parseInt(location);
            review.guideId = Integer.parseInt(at(guide, "id"));
            review.authorId = user.id;
            review.authorName = user.username;
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            review.creationTime = utc.format(new Date());
            review.text = text;
            reviews.add(review);
            c.ok(el("comment", "id", review.id));
        });
        routes.put("like_place", c -> like(c, true));
        routes.put("not_like_place", c -> like(c, false));
        routes.put("store_location", c -> {
            String lat = c.required("latitude"), lon = c.required("longitude");
            Double.parseDouble(lat);
            Double.parseDouble(lon);
            lastLocations.put(c.device(), new String[]{lat, lon, c.param("accuracy"), c.param("provider")});
            Element config = children(server.content, "config").get(0);
            c.ok(null, "store_location_distance", at(config, "store_location_distance"), "store_location_time", at(config, "store_location_time"));
        });
        routes.put("register_device", c -> {
            if (c.param("invalid_ua_hash") != null) pushRegistrations.remove(c.param("invalid_ua_hash"));
            pushRegistrations.put(c.device(), new LinkedHashMap<>(c.params));
            c.ok(null);
        });
        routes.put("upload_photo", this::uploadPhoto);
        routes.put("content_feedback", this::contentFeedback);
        routes.put("coupon", this::coupon);
        routes.put("create_coupon", this::createCoupon);
        routes.put("tripcloud_add_mobile_sale", this::addMobileSale);
        routes.put("tripcloud_get_mobile_sales", this::getMobileSales);
        routes.put("tripcloud_restore_purchases", this::restorePurchases);
        routes.put("tripcloud_transfer_mobile_sales", c -> {
            String from = c.required("from_ua_hash");
            int count = 0;
            for (Sale sale : sales) {
                if (sale.device.equals(from)) {
                    sale.device = c.device();
                    sale.modified = seconds();
                    count++;
                }
            }
            c.ok(null, "count_transferred", count, "user_message", count + " purchase(s) transferred.");
        });
        routes.put("get_tickets", this::tickets);
    }

    /** A user likes a place, or not (the last answer counts). */
    private void like(Call c, boolean liked) {
        String location = c.required("id");
        if (server.catalog.location(location) == null) throw new ApiError(1404, "Unknown location " + location);
        Accounts.User user = server.accounts.user(c);
        likes.computeIfAbsent(user.id, k -> new HashMap<>()).put(Integer.parseInt(location), liked);
        c.ok(null);
    }

    // ---------------------------------------------------------------- coupons

    private static boolean covers(Coupon coupon, int locationId, String productId) {
        return locationId != 0 ? coupon.locationId == locationId : coupon.productId.equals(productId);
    }

    /** has_valid[/locId] (with a code: the code is valid; without: this device redeemed one), redeem[/locId], notification/1. */
    private void coupon(Call c) {
        String type = c.object.isEmpty() ? "" : c.object.get(0);
        int locationId = c.object.size() > 1 ? c.objectInt(1) : 0;
        String productId = c.param("product_id", ""), code = c.param("code", "");
        Coupon found = null;
        for (Coupon coupon : coupons) {
            boolean match = code.isEmpty() ? coupon.devices.contains(c.device()) : coupon.code.equalsIgnoreCase(code);
            if (match && covers(coupon, locationId, productId)) found = coupon;
        }
        if (type.equals("notification")) {
            c.ok(null); // no campaign in the data: no notification page
            return;
        } else if (!type.equals("has_valid") && !type.equals("redeem")) {
            throw new ApiError(1404, "Unknown coupon call " + type);
        } else if (found == null || code.isEmpty() && type.equals("redeem")) {
            throw new ApiError(type.equals("redeem") ? 1023 : 1022, type.equals("redeem") ? "This coupon code is not valid." : "No valid coupon.");
        } else if (!found.devices.contains(c.device()) && found.usesLeft <= 0) {
            throw new ApiError(1024, "This coupon code has been used up.");
        }
        if (type.equals("redeem") && found.devices.add(c.device())) found.usesLeft--;
        c.ok(null, "coupon_id", found.id, "never_redeem", 0);
    }

    /** A coupon to share, made for a guide this device or user has a recorded sale or a redeemed coupon of. */
    private void createCoupon(Call c) throws Exception {
        int locationId = (int) c.longParam("location_id", 0);
        String signed = String.format("%d;%s;%s;%s", locationId, c.param("timestamp"), c.param("partner_id"), CREATE_COUPON_SECRET);
        byte[] md5 = MessageDigest.getInstance("MD5").digest(signed.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : md5) hex.append(String.format("%02x", b));
        if (!c.param("hmac", "").equalsIgnoreCase(hex.toString())) throw new ApiError(1026, "The request signature does not match.");
        Element guide = server.catalog.guide(locationId);
        Accounts.User user = server.accounts.userOrNull(c);
        boolean owned = false;
        for (Sale sale : sales) owned |= sale.guideId == locationId && (sale.device.equals(c.device()) || user != null && sale.userId == user.id);
        for (Coupon coupon : coupons) owned |= coupon.locationId == locationId && coupon.devices.contains(c.device());
        if (!owned) throw new ApiError(1021, "No purchase of this guide is known for this device.");
        Coupon coupon = new Coupon();
        coupon.id = nextId++;
        coupon.code = "G" + Integer.toString(100000 + random.nextInt(900000), 36).toUpperCase();
        coupon.locationId = locationId;
        coupon.productId = at(guide, "iapp_id");
        coupon.usesLeft = 5;
        coupons.add(coupon);
        String name = tr(guide, "name", c.lang());
        c.ok(null, "app_link", c.base() + "/coupon/redeem/" + locationId + "?code=" + coupon.code, "coupon", coupon.code,
                "info_text", "Share the code " + coupon.code + " for " + name + " with 5 friends.", "dialog_title_text", name + " for your friends",
                "facebook_text", "Get " + name + " with code " + coupon.code, "facebook_title", name, "facebook_caption", coupon.code,
                "facebook_description", "A travel guide to " + name);
    }

    // ---------------------------------------------------------------- mobile sales

    private void addMobileSale(Call c) {
        Sale sale = null;
        for (Sale old : sales) sale = old.requestId != null && old.requestId.equals(c.param("request_id")) ? old : sale;
        if (sale == null) {
            sale = new Sale();
            sale.guideId = (int) c.longParam("location_id", 0);
            sale.productId = c.param("product_id", "");
            Element product = sale.guideId != 0 ? server.catalog.guide(sale.guideId) : null;
            for (Element p : children(server.content, "package")) product = product == null && at(p, "iapp_id").equals(sale.productId) ? p : product;
            if (product == null) throw new ApiError(1404, "Unknown product.");
            // A guide's free preview (no purchase type, not billable) is acquired, but it is no sale the device holds.
            if (sale.guideId != 0 && c.param("mobile_purchase_type_id") == null && !"1".equals(c.param("is_billable")) && c.longParam("coupon_id", 0) == 0) {
                c.ok(null, "mobile_sale_id", nextId++, "linked_user_id", "", "linked_user_email", "");
                return;
            }
            boolean billable = "1".equals(c.param("is_billable")), verified = storeReceipts.contains(c.param("purchase_token", ""));
            for (Coupon coupon : coupons) {
                verified |= !billable && coupon.id == c.longParam("coupon_id", 0) && covers(coupon, sale.guideId, sale.productId)
                        && (coupon.devices.contains(c.device()) || coupon.usesLeft > 0);
            }
            if (!verified && (billable || Double.parseDouble(at(product, "price")) > 0)) {
                throw new ApiError(1030, "This purchase cannot be verified.");
            }
            Accounts.User user = server.accounts.userOrNull(c);
            sale.id = nextId++;
            sale.requestId = c.param("request_id");
            sale.device = c.device();
            sale.userId = c.longParam("linked_user_id", user != null ? user.id : 0);
            sale.modified = seconds();
            sales.add(sale);
        }
        Accounts.User linked = server.accounts.users.get(sale.userId);
        c.ok(null, "mobile_sale_id", sale.id, "linked_user_id", sale.userId == 0 ? "" : sale.userId, "linked_user_email", linked != null ? linked.email : "");
    }

    /** The recorded sales of this device or of the signed-in user. */
    private List<Sale> held(Call c) {
        Accounts.User user = server.accounts.userOrNull(c);
        List<Sale> list = new ArrayList<>();
        for (Sale sale : sales) {
            if (sale.device.equals(c.device()) || user != null && sale.userId == user.id) list.add(sale);
        }
        return list;
    }

    private void getMobileSales(Call c) {
        List<String> ids = Arrays.asList(c.param("mobile_sale_ids", "").split(";"));
        long since = c.longParam("modified_since", 0);
        List<Sale> list = new ArrayList<>();
        for (Sale sale : held(c)) {
            if (sale.modified >= since && (ids.contains("") || ids.contains(String.valueOf(sale.id)))) list.add(sale);
        }
        c.ok(salesXml(c, list), "timestamp", seconds());
    }

    /**
     * Answers the sales the server holds for this device or user; the store purchases sent cannot be verified here,
     * so they add nothing. With store_only=1 only the held sales of the sent product ids.
     */
    private void restorePurchases(Call c) {
        List<String> products = Arrays.asList(c.param("product_id", "").split(";"));
        List<Sale> list = new ArrayList<>();
        for (Sale sale : held(c)) {
            Element g = sale.guideId != 0 ? server.catalog.guide(sale.guideId) : null;
            if (!"1".equals(c.param("store_only")) || products.contains(sale.productId)
                    || g != null && (products.contains(at(g, "iapp_id")) || products.contains(at(g, "market_product_code")))) {
                list.add(sale);
            }
        }
        c.ok(salesXml(c, list));
    }

    private String salesXml(Call c, List<Sale> list) {
        StringBuilder guides = new StringBuilder(), packages = new StringBuilder();
        for (Sale sale : list) {
            Accounts.User linked = server.accounts.users.get(sale.userId);
            String common = ApiServer.attrs("mobile_sale_id", sale.id, "linked_user_id", sale.userId == 0 ? "" : sale.userId,
                    "linked_user_email", linked != null ? linked.email : "", "timestamp", sale.modified);
            if (sale.guideId != 0) {
                Element g = server.catalog.guide(sale.guideId);
                guides.append("<list").append(common).append(ApiServer.attrs("guide_id", sale.guideId,
                        "location_type_id", at(g, "type_id"), "name", tr(g, "name", c.lang()))).append("/>");
            } else {
                Element product = null;
                for (Element p : children(server.content, "package")) product = at(p, "iapp_id").equals(sale.productId) ? p : product;
                packages.append("<list").append(common).append(ApiServer.attrs("name", product != null ? tr(product, "title", c.lang()) : null, "uses_left", 0,
                        "coupon_id", product != null ? at(product, "coupon_id") : null,
                        "notification", product != null ? tr(product, "notification", c.lang()) : null)).append("/>");
            }
        }
        return wrap("guides", guides.toString()) + wrap("packages", packages.toString());
    }

    // ---------------------------------------------------------------- POI photos and feedback

    /** A photo of a place (multipart part FileData); check_image=1 asks for a JPEG check. Answers its id. */
    private void uploadPhoto(Call c) {
        String location = c.required("location");
        if (server.catalog.location(location) == null) throw new ApiError(1404, "Unknown location " + location);
        byte[] jpeg = c.part("FileData");
        if (jpeg == null || jpeg.length == 0) throw new ApiError(1012, "Missing file FileData");
        boolean isJpeg = jpeg.length > 4 && (jpeg[0] & 0xff) == 0xff && (jpeg[1] & 0xff) == 0xd8
                && (jpeg[jpeg.length - 2] & 0xff) == 0xff && (jpeg[jpeg.length - 1] & 0xff) == 0xd9;
        if ("1".equals(c.param("check_image")) && !isJpeg) throw new ApiError(1031, "The photo is not a valid JPEG image.");
        Accounts.User user = server.accounts.userOrNull(c);
        Upload upload = new Upload();
        upload.id = nextId++;
        upload.locationId = Integer.parseInt(location);
        upload.userId = user != null ? user.id : 0;
        upload.device = c.device();
        upload.latitude = c.param("latitude");
        upload.longitude = c.param("longitude");
        upload.jpeg = jpeg;
        uploads.put(String.valueOf(upload.id), upload);
        c.ok(el("fileupload", "id", upload.id));
    }

    /** A correction of a place (text/xml content_feedback): checked against the data and the uploads, then kept. */
    private void contentFeedback(Call c) throws Exception {
        Element f;
        try {
            f = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(c.body)).getDocumentElement();
            if (!f.getTagName().equals("content_feedback")) throw new SAXException("not content_feedback");
            server.catalog.guide(Integer.parseInt(f.getAttribute("guide_id")));
        } catch (SAXException | NumberFormatException e) {
            throw new ApiError(1012, "Bad content feedback: " + e.getMessage());
        }
        String location = f.getAttribute("location_id");
        if (server.catalog.location(location) == null) throw new ApiError(1404, "Unknown location " + location);
        String media = at(f, "upload_media_id");
        Upload upload = media == null ? null : uploads.get(media);
        if (media != null && (upload == null || !location.equals(String.valueOf(upload.locationId)))) {
            throw new ApiError(1404, "Unknown photo " + media + " of location " + location);
        }
        f.setAttribute("user_email", c.param("user_email", ""));
        f.setAttribute("ua_hash", c.device());
        feedback.add(f);
        c.ok(null);
    }

    // ---------------------------------------------------------------- tickets

    private void tickets(Call c) {
        String number = c.required("order_number");
        Element order = null;
        for (Element o : children(server.content, "ticket_order")) order = at(o, "number").equalsIgnoreCase(number) ? o : order;
        if (order == null) throw new ApiError(1027, "We cannot find this order number.");
        if (!at(order, "code").equals(c.param("verification_code"))) throw new ApiError(10003, "The verification code does not match the order.");
        ticketFirstAsked.putIfAbsent(number, System.currentTimeMillis());
        long ready = ticketFirstAsked.get(number) + Long.parseLong(at(order, "processing_seconds")) * 1000;
        if ("1".equals(c.param("debug_force_processing_state")) || System.currentTimeMillis() < ready) {
            throw new ApiError(10004, "Your tickets are still being prepared. Please wait a moment.");
        }
        StringBuilder sb = new StringBuilder();
        for (Element t : children(order, "ticket")) {
            sb.append(el("ticket", "barcode", at(t, "barcode"), "product_name", tr(t, "product_name", c.lang()),
                    "expiry_date", at(t, "expiry_date"), "barcode_png", Base64.getEncoder().encodeToString(barcode(at(t, "barcode")))));
        }
        c.ok(wrap("tickets", wrap("tickets", sb.toString()), "order_number", at(order, "number")));
    }

    /** A barcode-like PNG: each bit of the code's characters is a black or white bar. */
    static byte[] barcode(String code) {
        final byte[] bytes = code.getBytes(StandardCharsets.UTF_8);
        final int bars = bytes.length * 8;
        return ApiServer.png(bars * 2 + 20, 60, (x, y) -> {
            int bar = (x - 10) / 2;
            boolean black = x >= 10 && bar < bars && y >= 5 && y < 55 && (bytes[bar / 8] >> (7 - bar % 8) & 1) == 1;
            return black ? 0x000000 : 0xffffff;
        });
    }
}
