package com.garsavex.database;

import com.garsavex.AppState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands out one {@link DatabaseHelper} per database (the core database, and one guide,
 * facilities and phrasebook database per guide id), made on first use.
 */
public final class DBHelperFactory {

    private static final Map<String, DatabaseHelper> sHelpers = new HashMap<>();

    private DBHelperFactory() {
    }

    private static String key(int guideId, DatabaseType type) {
        return type.isPerGuide() ? type.name() + ":" + guideId : type.name();
    }

    /**
     * @return the helper of the database of this type for the guide; the guide id is ignored for
     * the core database
     */
    public static synchronized DatabaseHelper getHelper(int guideId, DatabaseType type) {
        String key = key(guideId, type);
        DatabaseHelper helper = sHelpers.get(key);
        if (helper == null) {
            int id = type.isPerGuide() ? guideId : 0;
            helper = new DatabaseHelper(AppState.getInstance().getApplicationContext(), type, id);
            sHelpers.put(key, helper);
        }
        return helper;
    }

    /**
     * @return the helper of a database that is not per guide (CORE)
     */
    public static DatabaseHelper getHelper(DatabaseType type) {
        return getHelper(0, type);
    }

    /**
     * Forgets the helper, so the next getHelper for its database makes a new one (for example
     * after its file was replaced). It does not close the helper.
     */
    public static synchronized void removeHelper(DatabaseHelper helper) {
        if (helper == null) {
            return;
        }
        String key = key(helper.getGuideId(), helper.getDatabaseType());
        if (sHelpers.get(key) == helper) {
            sHelpers.remove(key);
        }
    }

    /**
     * Closes and forgets every helper.
     */
    public static void removeHelpers() {
        List<DatabaseHelper> helpers;
        synchronized (DBHelperFactory.class) {
            helpers = new ArrayList<>(sHelpers.values());
            sHelpers.clear();
        }
        for (DatabaseHelper helper : helpers) {
            helper.close();
        }
    }
}
