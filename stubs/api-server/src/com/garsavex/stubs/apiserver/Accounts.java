/*
 * Stand-in replacement of the app's API server, for the tests and the README start: the accounts part
 * (user_mgmt: sign-up by e-mail code, sign-in, sessions by cookie, devices and their limit, user data, consents).
 */
package com.garsavex.stubs.apiserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.regex.Pattern;

import static com.garsavex.stubs.apiserver.ApiServer.*;

final class Accounts {

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9_.-]{3,30}");

    static final class User {
        long id, dateOfBirth;
        String email, username, firstName, lastName, salt, passwordHash, deviceCode;
        final Map<Integer, Boolean> consents = new TreeMap<>();
        final List<Device> devices = new ArrayList<>();
    }

    static final class Device {
        String id, uaHash, platformId, partnerId, model;
        long lastLoggedIn, lastSynced;
        boolean active = true;
    }

    /** An e-mail the server would have sent; tests read the code from here. */
    public static final class Mail {
        public final String to, kind, code, text;
        public final long userId;

        Mail(Pending p, String text) {
            to = p.email;
            kind = p.kind;
            userId = p.userId;
            code = p.code;
            this.text = text;
        }
    }

    private static final class Pending {
        String kind, email, code;
        long userId;
    }

    private static final class Session {
        long userId;
        String deviceId;
    }

    private final ApiServer server;
    private final SecureRandom random = new SecureRandom();
    final Map<Long, User> users = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<Pending> pending = new ArrayList<>();
    final Map<String, Map<Integer, Boolean>> deviceConsents = new HashMap<>();
    final List<Mail> outbox = new ArrayList<>();
    private long nextUserId = 100001;
    private long nextDeviceId = 5001;

    Accounts(ApiServer server) {
        this.server = server;
    }

    void register(Map<String, Handler> routes) {
        routes.put("user_mgmt_sign_in", this::signIn);
        routes.put("user_mgmt_sign_up", this::signUp);
        routes.put("user_mgmt_sign_out", this::signOut);
        routes.put("user_mgmt_check_session", c -> {
            user(c);
            c.ok(null);
        });
        routes.put("user_mgmt_get_user_data", this::userData);
        routes.put("user_mgmt_get_devices", c -> {
            User user = user(c);
            c.ok(devices(user, session(c).deviceId));
        });
        routes.put("user_mgmt_deactivate_device", this::deactivateDevice);
        routes.put("user_mgmt_check_user_input", c -> {
            checkInput(c.longParam("user_id", 0), c.param("username"), c.param("password"));
            c.ok(null);
        });
        routes.put("user_mgmt_send_signup_email", this::sendSignUpEmail);
        routes.put("user_mgmt_verify_code", this::verifyCode);
        routes.put("user_mgmt_send_reset_password_email", this::sendResetEmail);
        routes.put("forgot_password", this::sendResetEmail);
        routes.put("user_mgmt_update_user_data", this::updateUserData);
        routes.put("user_mgmt_send_email_change_email", this::sendEmailChangeEmail);
        routes.put("user_mgmt_confirm_email_change", this::confirmEmailChange);
        routes.put("store_consent", this::storeConsent);
        routes.put("_outbox", c -> {
            StringBuilder sb = new StringBuilder();
            for (Mail mail : outbox) {
                sb.append(el("mail", "to", mail.to, "kind", mail.kind, "user_id", mail.userId, "code", mail.code, "text", mail.text));
            }
            c.ok(sb.toString());
        });
    }

    // ---------------------------------------------------------------- sessions

    private Session session(Call c) {
        String id = c.cookie(ApiServer.SESSION_COOKIE);
        return id == null ? null : sessions.get(id);
    }

    /** The signed-in user of this call; code 1001 when the session cookie is missing, unknown or its device was deactivated. */
    User user(Call c) {
        Session session = session(c);
        User user = session == null ? null : users.get(session.userId);
        Device device = user == null ? null : device(user, session.deviceId);
        if (device == null || !device.active) throw new ApiError(1001, "Your session has expired. Please sign in again.");
        return user;
    }

    /** The signed-in user, or null: for calls that also work without an account. */
    User userOrNull(Call c) {
        try {
            return user(c);
        } catch (ApiError e) {
            return null;
        }
    }

    private void startSession(Call c, User user, Device device) {
        String id = token(24);
        Session session = new Session();
        session.userId = user.id;
        session.deviceId = device.id;
        sessions.put(id, session);
        c.setCookie(ApiServer.SESSION_COOKIE, id);
        device.lastLoggedIn = seconds();
    }

    private static Device device(User user, String id) {
        for (Device device : user.devices) {
            if (device.id.equals(id)) return device;
        }
        return null;
    }

    /** The device of this call for the user: found by ua_hash, registered when new. Null when the device limit is reached. */
    private Device deviceFor(Call c, User user) {
        Device found = null;
        int active = 0;
        for (Device device : user.devices) {
            if (device.uaHash.equals(c.device())) found = device;
            active += device.active ? 1 : 0;
        }
        if (found != null && found.active) return found;
        if (active >= deviceLimit()) return null;
        if (found == null) {
            found = new Device();
            found.id = String.valueOf(nextDeviceId++);
            found.uaHash = c.device();
            user.devices.add(found);
        }
        found.active = true;
        found.platformId = c.param("platform_id");
        found.partnerId = c.param("partner_id");
        found.model = c.param("device_model", "Android device");
        return found;
    }

    int deviceLimit() {
        return Integer.parseInt(at(ApiServer.children(server.content, "config").get(0), "device_limit"));
    }

    String devices(User user, String currentDeviceId) {
        StringBuilder sb = new StringBuilder();
        for (Device d : user.devices) {
            sb.append(el("list", "mobile_device_id", d.id, "platform_id", d.platformId, "partner_id", d.partnerId,
                    "device_model", d.model, "last_logged_in", d.lastLoggedIn, "last_synced", d.lastSynced,
                    "active", d.active ? 1 : 0, "is_current_device", d.id.equals(currentDeviceId) ? 1 : 0));
        }
        return wrap("devices", sb.toString(), "device_limit", deviceLimit());
    }

    /** Records the time a device synced (trips), shown in the device list. */
    void synced(Call c) {
        Session session = session(c);
        User user = session == null ? null : users.get(session.userId);
        Device device = user == null ? null : device(user, session.deviceId);
        if (device != null) device.lastSynced = seconds();
    }

    // ---------------------------------------------------------------- sign-in, sign-up, sign-out

    private void signIn(Call c) {
        String email = c.required("email");
        String password = c.param("password");
        User user = byEmail(email);
        if (user == null) {
            if ("1".equals(c.param("no_create")) || password == null || password.isEmpty()) {
                throw new ApiError(1004, "There is no account for this e-mail address.");
            }
            checkInput(0, null, password);
            user = newUser(email, password);
        } else if (user.passwordHash == null ? password != null && !password.isEmpty() : !user.passwordHash.equals(hash(user.salt, password))) {
            // A password given for an account without one is wrong too. A silent (non-interactive)
            // sign-in that fails needs the user to act.
            throw "0".equals(c.param("interactive"))
                    ? new ApiError(1005, "Please sign in again.")
                    : new ApiError(1003, "Wrong e-mail address or password.");
        }
        for (Device d : user.devices) {
            // A device deactivated elsewhere comes back only when the user signs in on it.
            if (d.uaHash.equals(c.device()) && !d.active && "0".equals(c.param("interactive"))) throw new ApiError(1005, "Please sign in again.");
        }
        Device device = deviceFor(c, user);
        if (device == null) {
            user.deviceCode = token(8);
            c.fail(1009, "You have reached the limit of " + deviceLimit() + " devices. Deactivate one to continue.",
                    devices(user, null), "user_id", user.id, "code", user.deviceCode);
            return;
        }
        startSession(c, user, device);
        c.ok(devices(user, device.id), "user_id", user.id, "code", "");
    }

    private void signUp(Call c) {
        long userId = c.longParam("user_id", 0);
        Pending p = pending("signup", c.param("code"));
        if (p == null || p.userId != userId) throw new ApiError(1006, "The code is not valid.");
        if (byEmail(p.email) != null) throw new ApiError(1010, "An account with this e-mail address already exists.");
        String username = c.param("username");
        // An empty password makes an account without one; the user sets it later.
        checkInput(0, username, "".equals(c.param("password")) ? null : c.param("password"));
        pending.remove(p);
        User user = newUser(p.email, c.param("password"));
        users.remove(user.id);
        user.id = userId;
        users.put(userId, user);
        if (username != null) user.username = username;
        Device device = deviceFor(c, user);
        startSession(c, user, device);
        c.ok(null, "user_id", user.id);
    }

    private void signOut(Call c) {
        String id = c.cookie(ApiServer.SESSION_COOKIE);
        if (id != null) sessions.remove(id);
        c.setCookie(ApiServer.SESSION_COOKIE, "");
        c.ok(null);
    }

    private User newUser(String email, String password) {
        User user = new User();
        user.id = nextUserId++;
        user.email = email;
        String base = email.substring(0, email.indexOf('@')).replaceAll("[^A-Za-z0-9_.-]", "");
        user.username = base.length() >= 3 ? base : base + "_user";
        for (int i = 2; byUsername(user.username) != null; i++) user.username = base + i;
        setPassword(user, password);
        users.put(user.id, user);
        return user;
    }

    private void setPassword(User user, String password) {
        if (password != null && !password.isEmpty()) {
            user.salt = token(8);
            user.passwordHash = hash(user.salt, password);
        }
    }

    // ---------------------------------------------------------------- user data and devices

    private void userData(Call c) {
        User user = user(c);
        StringBuilder consents = new StringBuilder();
        for (Map.Entry<Integer, Boolean> e : user.consents.entrySet()) {
            consents.append(el("consent", "consent_type_id", e.getKey(), "granted", e.getValue() ? 1 : 0));
        }
        c.ok(consents.toString(), "user_id", user.id, "username", user.username, "email", user.email,
                "firstname", user.firstName, "lastname", user.lastName, "date_of_birth", user.dateOfBirth,
                "has_password", user.passwordHash != null ? 1 : 0, "password_hint", "");
    }

    private void deactivateDevice(Call c) {
        long userId = c.longParam("user_id", 0);
        User user = users.get(userId);
        String code = c.param("code");
        if (user == null) throw new ApiError(1004, "Unknown user.");
        if (code != null && !code.isEmpty()) {
            if (!code.equals(user.deviceCode)) throw new ApiError(1006, "The code is not valid.");
        } else if (user(c).id != userId) {
            throw new ApiError(1001, "Your session has expired. Please sign in again.");
        }
        Device device = device(user, c.required("mobile_device_id"));
        if (device == null) throw new ApiError(1013, "Unknown device.");
        device.active = false;
        for (Iterator<Session> it = sessions.values().iterator(); it.hasNext(); ) {
            Session s = it.next();
            if (s.userId == userId && s.deviceId.equals(device.id)) it.remove();
        }
        c.ok(null);
    }

    /** Validates a user name (format, not taken by someone else) and a password (at least 6 characters). */
    private void checkInput(long userId, String username, String password) {
        if (username != null) {
            if (!USERNAME.matcher(username).matches()) throw new ApiError(1014, "A user name has 3 to 30 letters, digits, '.', '-' or '_'.");
            User other = byUsername(username);
            if (other != null && other.id != userId) throw new ApiError(1015, "This user name is already taken.");
        }
        if (password != null && password.length() < 6) throw new ApiError(1016, "A password needs at least 6 characters.");
    }

    private void updateUserData(Call c) {
        String code = c.param("code");
        if (code != null && !code.isEmpty()) {
            Pending p = pending("reset", code);
            if (p == null || p.userId != c.longParam("user_id", 0) || !users.containsKey(p.userId)) {
                throw new ApiError(1006, "The code is not valid.");
            }
            String password = c.required("password");
            checkInput(0, null, password);
            pending.remove(p);
            setPassword(users.get(p.userId), password);
            c.ok(null);
            return;
        }
        User user = user(c);
        String password = c.param("password");
        checkInput(user.id, c.param("username"), password);
        if (password != null) {
            if (user.passwordHash != null && !user.passwordHash.equals(hash(user.salt, c.param("old_password")))) {
                throw new ApiError(1003, "The current password is wrong.");
            }
            setPassword(user, password);
        }
        if (c.param("username") != null) user.username = c.param("username");
        if (c.param("firstname") != null) user.firstName = c.param("firstname");
        if (c.param("lastname") != null) user.lastName = c.param("lastname");
        if (c.param("date_of_birth") != null) user.dateOfBirth = c.longParam("date_of_birth", 0);
        c.ok(null);
    }

    // ---------------------------------------------------------------- e-mail codes

    private void sendSignUpEmail(Call c) {
        String email = email(c.required("email"));
        if (byEmail(email) != null) throw new ApiError(1010, "An account with this e-mail address already exists.");
        Pending p = newPending("signup", nextUserId++, email);
        mail(p, "Welcome! Your sign-up code is " + p.code);
        c.ok(null);
    }

    private void sendResetEmail(Call c) {
        User user = byEmail(c.required("email"));
        if (user == null) throw new ApiError(1004, "There is no account for this e-mail address.");
        Pending p = newPending("reset", user.id, user.email);
        mail(p, "Your code to set a new password is " + p.code);
        c.ok(null);
    }

    /** The signed-in user asks to move the account to new_email: a mail to that address carries the confirmation link. */
    private void sendEmailChangeEmail(Call c) {
        User user = user(c);
        String email = email(c.required("new_email"));
        if (byEmail(email) != null) throw new ApiError(1010, "An account with this e-mail address already exists.");
        Pending p = newPending("email_change", user.id, email);
        mail(p, "Confirm your new e-mail address: " + c.base() + "/user_mgmt/confirm_email_change?code=" + p.code);
        c.ok(null);
    }

    /** The link of the e-mail-change mail (opened from the mail, not by the app): the account takes the new address. */
    private void confirmEmailChange(Call c) {
        Pending p = pending("email_change", c.required("code"));
        if (p == null || !users.containsKey(p.userId)) throw new ApiError(1006, "The code is not valid.");
        if (byEmail(p.email) != null) throw new ApiError(1010, "An account with this e-mail address already exists.");
        pending.remove(p);
        users.get(p.userId).email = p.email;
        c.ok(null);
    }

    /** A code from an e-mail (sign-up or reset), answered with its user id. */
    private void verifyCode(Call c) {
        String code = c.required("code");
        Pending p = null;
        for (Pending candidate : pending) {
            if (candidate.code.equals(code) && !candidate.kind.equals("email_change")) p = candidate;
        }
        if (p == null) throw new ApiError(1006, "The code is not valid.");
        c.ok(null, "user_id", p.userId, "code", p.code, "email", p.email);
    }

    private Pending newPending(String kind, long userId, String email) {
        for (Iterator<Pending> it = pending.iterator(); it.hasNext(); ) {
            Pending old = it.next();
            if (old.kind.equals(kind) && old.email.equalsIgnoreCase(email)) it.remove();
        }
        Pending p = new Pending();
        p.kind = kind;
        p.userId = userId;
        p.email = email;
        p.code = String.format("%06d", random.nextInt(1000000));
        pending.add(p);
        return p;
    }

    private Pending pending(String kind, String code) {
        for (Pending p : pending) {
            if (p.kind.equals(kind) && p.code.equals(code)) return p;
        }
        return null;
    }

    private void mail(Pending p, String text) {
        outbox.add(new Mail(p, text));
    }

    // ---------------------------------------------------------------- consents

    /** Grants and revokes consent types for the signed-in user, or for the device when nobody is signed in. */
    private void storeConsent(Call c) {
        User user = userOrNull(c);
        Map<Integer, Boolean> consents = user != null ? user.consents : deviceConsents.computeIfAbsent(c.device(), k -> new TreeMap<>());
        for (String id : csv(c.param("grant"))) consents.put(Integer.valueOf(id), true);
        for (String id : csv(c.param("revoke"))) consents.put(Integer.valueOf(id), false);
        c.ok(null);
    }

    // ---------------------------------------------------------------- lookups and helpers

    User byEmail(String email) {
        for (User user : users.values()) {
            if (user.email.equalsIgnoreCase(email.trim())) return user;
        }
        return null;
    }

    private User byUsername(String username) {
        for (User user : users.values()) {
            if (username.equalsIgnoreCase(user.username)) return user;
        }
        return null;
    }

    private static String email(String email) {
        if (!EMAIL.matcher(email).matches()) throw new ApiError(1017, "Please enter a valid e-mail address.");
        return email;
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String hash(String salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return Base64.getEncoder().encodeToString(digest.digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
