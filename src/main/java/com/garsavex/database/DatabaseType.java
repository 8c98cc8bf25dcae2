package com.garsavex.database;

/**
 * The kinds of SQLite databases of the app. CORE is one database made by the app (trips, the
 * user's guides); the others are downloaded files, one per guide.
 */
public enum DatabaseType {
    /**
     * The content of one guide (locations, chapters, facts, texts, media ...).
     */
    GUIDES("guide_%d.db", false),
    /**
     * The facilities (toilets, ATMs, stations ...) shown on a guide's map.
     */
    FACILITIES("facilities_%d.db", false),
    /**
     * The phrasebook entries of one guide.
     */
    PHRASEBOOK("phrasebook_%d.db", false),
    /**
     * Trips (place lists), the user's guides and map entries; made by DatabaseHelper.onCreate.
     */
    CORE("garsavex_core.db", true);

    private final String mFileNamePattern;
    private final boolean mCreatedByApp;

    DatabaseType(String fileNamePattern, boolean createdByApp) {
        mFileNamePattern = fileNamePattern;
        mCreatedByApp = createdByApp;
    }

    /**
     * @return the database file name; guideId is ignored for CORE
     */
    public String getDatabaseName(int guideId) {
        return mCreatedByApp ? mFileNamePattern : String.format(java.util.Locale.US, mFileNamePattern, guideId);
    }

    /**
     * @return whether the app creates the tables itself (true) or the file is downloaded (false)
     */
    public boolean isCreatedByApp() {
        return mCreatedByApp;
    }

    /**
     * @return whether one database exists per guide
     */
    public boolean isPerGuide() {
        return !mCreatedByApp;
    }
}
