package com.garsavex.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.garsavex.helpers.TwLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.ClientCookie;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * A cookie store kept in SharedPreferences, so that the server's session cookie outlives the
 * process. Cookies without an expiry date are kept too: the session ends only when the server
 * rejects it or {@link #clear()} is called.
 */
public class PersistentCookieStore implements CookieStore {

    private static final String PREFERENCES_NAME = "com.garsavex.network.PersistentCookieStore";
    private static final String KEY_COOKIE_NAMES = "cookie_names";
    private static final String KEY_COOKIE_PREFIX = "cookie_";

    private final SharedPreferences mPreferences;
    private final Map<String, Cookie> mCookies = new LinkedHashMap<String, Cookie>();

    public PersistentCookieStore(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        Set<String> names = mPreferences.getStringSet(KEY_COOKIE_NAMES, null);
        if (names != null) {
            for (String name : names) {
                Cookie cookie = decode(mPreferences.getString(KEY_COOKIE_PREFIX + name, null));
                if (cookie != null) {
                    mCookies.put(name, cookie);
                }
            }
        }
        clearExpired(new Date());
    }

    @Override
    public synchronized void addCookie(Cookie cookie) {
        String name = keyOf(cookie);
        if (cookie.isExpired(new Date())) {
            mCookies.remove(name);
        } else {
            mCookies.put(name, cookie);
        }
        persist();
    }

    @Override
    public synchronized List<Cookie> getCookies() {
        return new ArrayList<Cookie>(mCookies.values());
    }

    @Override
    public synchronized boolean clearExpired(Date date) {
        boolean removed = false;
        for (String name : new ArrayList<String>(mCookies.keySet())) {
            if (mCookies.get(name).isExpired(date)) {
                mCookies.remove(name);
                removed = true;
            }
        }
        if (removed) {
            persist();
        }
        return removed;
    }

    @Override
    public synchronized void clear() {
        mCookies.clear();
        mPreferences.edit().clear().apply();
    }

    private static String keyOf(Cookie cookie) {
        return cookie.getName() + "@" + cookie.getDomain() + cookie.getPath();
    }

    private void persist() {
        SharedPreferences.Editor editor = mPreferences.edit().clear();
        editor.putStringSet(KEY_COOKIE_NAMES, new HashSet<String>(mCookies.keySet()));
        for (Map.Entry<String, Cookie> entry : mCookies.entrySet()) {
            editor.putString(KEY_COOKIE_PREFIX + entry.getKey(), encode(entry.getValue()));
        }
        editor.apply();
    }

    private static String encode(Cookie cookie) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(new StoredCookie(cookie));
            out.close();
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            throw new IllegalStateException("Could not store cookie " + cookie.getName(), e);
        }
    }

    private static Cookie decode(String encoded) {
        if (encoded == null) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(encoded, Base64.NO_WRAP)));
            StoredCookie stored = (StoredCookie) in.readObject();
            in.close();
            return stored.toCookie();
        } catch (Exception e) {
            TwLog.w(PersistentCookieStore.class, "Dropping a cookie that could not be read: " + e);
            return null;
        }
    }

    /** The parts of a cookie that are kept. */
    private static final class StoredCookie implements Serializable {
        private static final long serialVersionUID = 4207364930846618513L;

        private final String name;
        private final String value;
        private final String comment;
        private final String domain;
        private final String path;
        private final Date expiryDate;
        private final int version;
        private final boolean secure;
        private final String domainAttribute;
        private final String pathAttribute;

        StoredCookie(Cookie cookie) {
            name = cookie.getName();
            value = cookie.getValue();
            comment = cookie.getComment();
            domain = cookie.getDomain();
            path = cookie.getPath();
            expiryDate = cookie.getExpiryDate();
            version = cookie.getVersion();
            secure = cookie.isSecure();
            ClientCookie clientCookie = cookie instanceof ClientCookie ? (ClientCookie) cookie : null;
            domainAttribute = clientCookie != null ? clientCookie.getAttribute(ClientCookie.DOMAIN_ATTR) : null;
            pathAttribute = clientCookie != null ? clientCookie.getAttribute(ClientCookie.PATH_ATTR) : null;
        }

        Cookie toCookie() {
            BasicClientCookie cookie = new BasicClientCookie(name, value);
            cookie.setComment(comment);
            cookie.setDomain(domain);
            cookie.setPath(path);
            cookie.setExpiryDate(expiryDate);
            cookie.setVersion(version);
            cookie.setSecure(secure);
            if (domainAttribute != null) {
                cookie.setAttribute(ClientCookie.DOMAIN_ATTR, domainAttribute);
            }
            if (pathAttribute != null) {
                cookie.setAttribute(ClientCookie.PATH_ATTR, pathAttribute);
            }
            return cookie;
        }
    }
}
