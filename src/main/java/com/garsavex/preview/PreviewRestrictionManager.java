/*
 * Holds the preview restrictions of one guide at a time in a process-wide singleton. Loading reads
 * the guide's metadata rows from its database and keeps the pgr_-prefixed entries, plus guide id
 * and language, in a Bundle. From that Bundle it derives the POI display mode, the restriction
 * mode and a mode-specific handler. The lifecycle hooks (resume, pause, guide opened or closed,
 * POI viewed) pass the Bundle to that handler, and when the handler reports a change the values
 * are written back to the metadata records. initialize must run first, because getInstance only
 * loads the current guide lazily once an application context is set. Most getters throw until
 * restrictions are loaded.
 */
package com.garsavex.preview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import com.garsavex.DataController;
import com.garsavex.account.UserAccountManager;
import com.garsavex.alarm.AlarmScheduler;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.database.GuideProductType;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideList;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.CrashLogger;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideMetaData;
import com.garsavex.models.Language;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Manages the restrictions for the preview mode.
 */
public final class PreviewRestrictionManager {
    public static final String KEY_USER_ID = "user_id";
    static final String KEY_GUIDE_ID = "guideId";
    static final String KEY_LANGUAGE = "language";
    private static final String INTENT_ACTION_PROCESS_ALL_GUIDES = "com.garsavex.preview.intent.action.PROCESS_ALL_GUIDES";
    /**
     * Request id of the alarm that initialize cancels; it must stay the same value the alarm was
     * scheduled with.
     */
    private static final int GUIDE_PROCESSING_ALARM_ID = 696969696;
    /**
     * Only metadata keys with this prefix are copied into the restriction Bundle and written back.
     */
    private static final String PREVIEW_GUIDE_RESTRICTION_KEY_PREFIX = "pgr_";

    private Context mApplicationContext;
    private Bundle mMetaDataBundle;
    private List<GuideMetaData> mMetaDataList;
    private PreviewRestrictionMode mRestrictionMode;
    private RestrictedPoiDisplayMode mPoiDisplayMode;
    private RestrictionModeHandler mRestrictionModeHandler;
    /**
     * Guide ids for which a GuideRestrictedEvent was already posted, so each guide is announced
     * once per initialize; copy-on-write allows reads from several threads.
     */
    private CopyOnWriteArrayList<Integer> mNotifiedRestrictedGuideIds;

    /**
     * Before returning, loads the current guide's restrictions if the manager is initialized and
     * nothing is loaded yet; with no current guide nothing is loaded.
     */
    public static PreviewRestrictionManager getInstance() {
        if (LazyHolder.INSTANCE.mApplicationContext != null && !LazyHolder.INSTANCE.areGuideRestrictionsLoaded()) {
            Guide currentGuide = DataController.getInstance().getCurrentGuide();
            if (currentGuide != null) {
                LazyHolder.INSTANCE.loadGuideRestrictions(currentGuide);
            }
        }
        return LazyHolder.INSTANCE;
    }

    /**
     * Takes the application context, so the singleton does not hold an activity, and resets the
     * set of notified guides.
     */
    public void initialize(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null!");
        }

        mApplicationContext = context.getApplicationContext();
        mNotifiedRestrictedGuideIds = new CopyOnWriteArrayList<>();

        AlarmScheduler.cancelAlarm(mApplicationContext, GUIDE_PROCESSING_ALARM_ID, new String[]{getClass().getName()}, INTENT_ACTION_PROCESS_ALL_GUIDES);
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        super.clone();
        throw new CloneNotSupportedException();
    }

    /**
     * Order matters: the Bundle must exist before modes are derived, and the handler exists only
     * for restrictable, unpurchased guides. A guide that is already restricted keeps its handler
     * but skips handler initialization. When initialization reports a change, the records are
     * persisted.
     */
    private void loadGuideRestrictions(int guideId, Language guideLanguage) {
        long signedInUserId = UserAccountManager.getInstance().getSignedInUserId();

        mMetaDataList = loadMetaDataList(guideId, guideLanguage);
        // An empty list is only reported to the crash logger; loading then continues.
        if (mMetaDataList.isEmpty()) {
            CrashLogger.getInstance().logException(new IllegalStateException("Empty metadata list for guide id " + guideId + " language " + guideLanguage + " data model " + GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(guideId)));
        }
        mMetaDataBundle = loadMetaDataBundle(mMetaDataList);
        if (!isGuideRestrictable(mMetaDataBundle) || isGuidePurchased(mMetaDataBundle)) {
            return;
        }

        mPoiDisplayMode = loadPoiDisplayMode(mMetaDataBundle);
        mRestrictionMode = loadRestrictionMode(mMetaDataBundle);
        mRestrictionModeHandler = loadRestrictionModeHandler(mRestrictionMode);
        if (isGuideRestricted()) {
            return;
        }

        if (mRestrictionModeHandler.initialize(mMetaDataBundle, signedInUserId, mApplicationContext)) {
            updateMetaDataRecords(mMetaDataList, mMetaDataBundle);
        }
    }

    /**
     * Loads the restrictions applying to the specified {@link Guide}.
     *
     * @param guide The {@link Guide} to load the restrictions for.
     */
    public void loadGuideRestrictions(Guide guide) {
        // The guide's location id serves as the guide id for the database lookup.
        loadGuideRestrictions(guide.getLocationId(), guide.getLanguage());
    }

    /**
     * Does nothing unless the guide matches the loaded one. Unpurchased guides first let the
     * handler clear its own data. Then all state is dropped, so areGuideRestrictionsLoaded turns
     * false and the next getInstance reloads.
     */
    public void clearDeletedGuideRestrictions(Guide guide) {
        if (!isCurrentGuide(guide)) {
            return;
        }
        if (!isGuidePurchased(mMetaDataBundle)) {
            mRestrictionModeHandler.onClearDeletedGuideRestrictions(mApplicationContext, mMetaDataBundle);
        }

        mMetaDataList = null;
        mMetaDataBundle = null;
        mRestrictionMode = null;
        mPoiDisplayMode = null;
        mRestrictionModeHandler = null;
    }

    /**
     * Requires a positive guide id and a non-null language; database errors are rethrown
     * unchecked.
     */
    private List<GuideMetaData> loadMetaDataList(int guideId, Language guideLanguage) {
        if (guideId <= 0) {
            throw new IllegalArgumentException("The guide id must be greater than 0!");
        }
        if (guideLanguage == null) {
            throw new IllegalArgumentException("The language must not be null!");
        }

        try {
            return DBHelperFactory.getHelper(guideId, DatabaseType.GUIDES).getGuideMetaDataDao().getForGuideAndLanguage(guideId, guideLanguage);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies only prefixed keys with non-empty values. For example, rows pgr_restriction_mode=X,
     * other=Y and pgr_a="" yield a Bundle with guideId, language and pgr_restriction_mode only.
     */
    private Bundle loadMetaDataBundle(List<GuideMetaData> metaDataList) {
        checkMetaDataListAndThrow(metaDataList);

        Bundle metaDataBundle = new Bundle();
        metaDataBundle.putInt(KEY_GUIDE_ID, metaDataList.get(0).getGuideId());
        metaDataBundle.putString(KEY_LANGUAGE, metaDataList.get(0).getLanguage().toString());

        if (metaDataList.isEmpty()) {
            return metaDataBundle;
        }
        for (GuideMetaData guideMetaData : metaDataList) {
            String key = guideMetaData.getKey();
            String value = guideMetaData.getValue();
            if (key.startsWith(PREVIEW_GUIDE_RESTRICTION_KEY_PREFIX) && !StringUtils.isEmptyString(value)) {
                metaDataBundle.putString(key, String.valueOf(value));
            }
        }
        TwLog.d(getClass(), "Dumping restriction bundle:\n" + StringUtils.bundleToString(metaDataBundle));
        return metaDataBundle;
    }

    public Bundle getMetaDataBundle() {
        checkGuideRestrictionsLoadedAndThrow();
        // Returns a shallow copy, so callers adding or removing keys do not change the manager's
        // Bundle.
        return (Bundle) mMetaDataBundle.clone();
    }

    public PreviewRestrictionMode getRestrictionMode() {
        checkGuideRestrictionsLoadedAndThrow();
        return mRestrictionMode;
    }

    private RestrictionModeHandler loadRestrictionModeHandler(PreviewRestrictionMode mode) {
        return mode.newHandlerInstance();
    }

    private PreviewRestrictionMode loadRestrictionMode(Bundle metaDataBundle) {
        checkMetaDataBundleAndThrow(metaDataBundle);

        // String.valueOf turns a missing key into the text "null", which then goes through the
        // same lookup; any name the lookup rejects falls back to BY_POSITION_IN_POI_LIST.
        String modeName = String.valueOf(metaDataBundle.getString("pgr_restriction_mode")).toUpperCase(Locale.US);
        PreviewRestrictionMode restrictionMode = PreviewRestrictionMode.nullableValueOf(modeName);
        if (restrictionMode == null) {
            restrictionMode = PreviewRestrictionMode.BY_POSITION_IN_POI_LIST;
            TwLog.w(getClass(), "Could not determine restriction mode from the guide database, falling back to: " + restrictionMode.name());
        }
        return restrictionMode;
    }

    private RestrictedPoiDisplayMode loadPoiDisplayMode(Bundle metaDataBundle) {
        checkMetaDataBundleAndThrow(metaDataBundle);

        // Same lookup as the restriction mode; a missing or unknown name falls back to VISIBLE.
        String modeName = String.valueOf(metaDataBundle.getString("pgr_restricted_poi_list_display_mode")).toUpperCase(Locale.US);
        RestrictedPoiDisplayMode displayMode = RestrictedPoiDisplayMode.nullableValueOf(modeName);
        if (displayMode == null) {
            displayMode = RestrictedPoiDisplayMode.VISIBLE;
            TwLog.w(getClass(), "Could not determine restricted POI display mode from the guide database, falling back to: " + displayMode.name());
        }
        return displayMode;
    }

    /**
     * Writes Bundle values back to the metadata rows. Prefixed keys update the matching record in
     * the list, and prefixed keys with no record get a new record. Then every record in the list
     * is handed to the DAO.
     */
    private void updateMetaDataRecords(List<GuideMetaData> metaDataList, Bundle metaDataBundle) {
        checkMetaDataListAndThrow(metaDataList);
        checkMetaDataBundleAndThrow(metaDataBundle);

        int guideId = metaDataList.get(0).getGuideId();
        Set<String> unprocessedKeys = metaDataBundle.keySet();
        // Starts with all keys; each key that is not prefixed, or is matched to a record, is
        // removed, so only prefixed keys without a record remain.
        Set<String> nonRestrictedKeys = new HashSet<>(unprocessedKeys); // clone collection

        for (String key : unprocessedKeys) {
            if (!key.startsWith(PREVIEW_GUIDE_RESTRICTION_KEY_PREFIX)) {
                nonRestrictedKeys.remove(key);
                continue;
            }

            // Send the guide is restricted event if this is the first time the guide is seen as restricted
            if (!mNotifiedRestrictedGuideIds.contains(guideId) &&
                key.equals("pgr_is_guide_restricted_local") &&
                "1".equals(metaDataBundle.get(key))) {
                mNotifiedRestrictedGuideIds.add(guideId);
                GuideRestrictedEvent event = new GuideRestrictedEvent(metaDataList.get(0).getGuideId(), metaDataList.get(0).getTripId(), metaDataList.get(0).getLanguage());
                EventBus.getDefault().post(event);
            }

            for (GuideMetaData metaData : metaDataList) {
                if (metaData.getKey().equals(key)) {
                    metaData.setValue(String.valueOf(metaDataBundle.get(key)));
                    nonRestrictedKeys.remove(key);
                    break;
                }
            }
        }

        // Remaining keys are restriction keys without an existing record
        for (String key : nonRestrictedKeys) {
            GuideMetaData newMetaData = new GuideMetaData();
            newMetaData.setGuideId(metaDataBundle.getInt(KEY_GUIDE_ID));
            newMetaData.setTripId(metaDataBundle.getInt("tripId"));
            newMetaData.setLanguage(Language.valueOf(metaDataBundle.getString(KEY_LANGUAGE)));
            newMetaData.setKey(key);
            newMetaData.setValue(String.valueOf(metaDataBundle.get(key)));
            metaDataList.add(newMetaData);
        }

        // Each record, updated or new, goes through the DAO create call; SQL failures are rethrown
        // as RuntimeException.
        for (GuideMetaData metaData : metaDataList) {
            try {
                DBHelperFactory.getHelper(guideId, DatabaseType.GUIDES).getGuideMetaDataDao().create(metaData);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private void checkGuideRestrictionsLoadedAndThrow() {
        if (!areGuideRestrictionsLoaded()) {
            throw new IllegalStateException("Guide restrictions have not been loaded yet!");
        }
    }

    private static void checkMetaDataBundleAndThrow(Bundle metaDataBundle) {
        if (metaDataBundle == null) {
            throw new IllegalArgumentException("The meta data bundle must not be empty!");
        }
    }

    private static void checkMetaDataListAndThrow(List<GuideMetaData> metaDataList) {
        if (metaDataList == null) {
            throw new IllegalArgumentException("The meta data list must not be empty!");
        }
    }

    /**
     * A loaded Bundle always holds guide id and language, so this is true after any completed load
     * until clearDeletedGuideRestrictions resets it.
     */
    public boolean areGuideRestrictionsLoaded() {
        return mMetaDataBundle != null && !mMetaDataBundle.isEmpty();
    }

    private static boolean isGuidePurchased(Bundle metaDataBundle) {
        // Purchase is checked in the current guide list for the signed-in user.
        return GuideManager.getInstance().getCurrentGuideList().isPurchased(metaDataBundle.getInt(KEY_GUIDE_ID), UserAccountManager.getInstance().getSignedInUserId());
    }

    /**
     * Determines whether the currently loaded guide includes restriction meta data.
     *
     * @return True if the currently loaded guide includes restriction meta data.
     * @see #isGuideRestricted()
     */
    public boolean isGuideRestrictable() {
        return isGuideRestrictable(mMetaDataBundle);
    }

    /**
     * A guide is restrictable when it has a non-empty pgr_restriction_mode, because blank values
     * were dropped during loading.
     */
    private static boolean isGuideRestrictable(Bundle metaDataBundle) {
        checkMetaDataBundleAndThrow(metaDataBundle);
        return metaDataBundle.containsKey("pgr_restriction_mode");
    }

    /**
     * True when guide id and language match the Bundle and the guide list's user id is 0 or the
     * given user. Any failure, such as no loaded Bundle, yields false.
     */
    private boolean isInstanceGuide(int guideId, long userId, Language language) {
        try {
            checkMetaDataBundleAndThrow(mMetaDataBundle);
            int guideIdInBundle = mMetaDataBundle.getInt(PreviewRestrictionManager.KEY_GUIDE_ID);
            Language localeInBundle = Language.valueOf(mMetaDataBundle.getString(PreviewRestrictionManager.KEY_LANGUAGE));
            long userIdInBundle = GuideManager.getInstance().getCurrentGuideList().getUserId();
            return (userIdInBundle == 0L || userIdInBundle == userId) && guideId == guideIdInBundle && language == localeInBundle;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isCurrentGuide(final Guide guide) {
        final int guideId = guide.getGuideId();
        final long signedInUserId = UserAccountManager.getInstance().getSignedInUserId();
        final Language language = guide.getLanguage();
        return isInstanceGuide(guideId, signedInUserId, language);
    }

    /**
     * Determines whether the currently loaded guide should be restricted or not.
     *
     * @return True if the currently loaded guide should be restricted.
     */
    public boolean isGuideRestricted() {
        return isGuideRestricted(mMetaDataBundle);
    }

    /**
     * Mini guides are never restricted, and a guide missing from the guide list throws. Otherwise
     * an unpurchased guide is restricted when the local or remote flag is "1", and a missing
     * remote flag counts as "1". Example: local "0" with no remote key still gives restricted.
     */
    private static boolean isGuideRestricted(Bundle metaDataBundle) {
        checkMetaDataBundleAndThrow(metaDataBundle);
        // mini tours are not restricted
        GuideList guideList = GuideManager.getInstance().getCurrentGuideList();
        GuideDataModel guideDataModel = guideList.getGuideDataModel(metaDataBundle.getInt(KEY_GUIDE_ID));
        if (guideDataModel == null) {
            throw new IllegalStateException("Null guide data model for guideId " + metaDataBundle.getInt(KEY_GUIDE_ID) + " and guide list " + guideList.getImmutableMyGuidesList());
        }
        if (guideDataModel.getProductType() == GuideProductType.MINI) {
            return false;
        }
        return !isGuidePurchased(metaDataBundle) &&
                (
                        "1".equals(metaDataBundle.getString("pgr_is_guide_restricted_local")) ||
                        "1".equals(metaDataBundle.getString("pgr_is_guide_restricted_remote", "1"))
                );
    }

    /**
     * Returns the visibility of POIs for restricted guides.
     *
     * @return The {@link RestrictedPoiDisplayMode} of the currently loaded guide.
     */
    public RestrictedPoiDisplayMode getRestrictedPoiDisplayMode() {
        checkGuideRestrictionsLoadedAndThrow();
        return mPoiDisplayMode;
    }

    /**
     * Returns the maximum number of characters for the introduction text for restricted guides.
     *
     * @return The character limit for introduction texts of the currently loaded guide.
     */
    public int getIntroductionTextCharacterLimit() {
        checkGuideRestrictionsLoadedAndThrow();

        String limitText = mMetaDataBundle.getString("pgr_restricted_introduction_text_character_count");
        if (limitText != null) {
            try {
                return Integer.valueOf(limitText);
            } catch (NumberFormatException e) {
                TwLog.e(getClass(), "Can't parse introduction text character limit as integer: " + limitText);
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Returns the maximum number of characters for the essentials text for restricted guides.
     *
     * @return The character limit for essentials texts of the currently loaded guide.
     */
    public int getEssentialsTextCharacterLimit() {
        checkGuideRestrictionsLoadedAndThrow();

        String limitText = mMetaDataBundle.getString("pgr_restricted_essentials_text_character_count");
        if (limitText != null) {
            try {
                return Integer.valueOf(limitText);
            } catch (NumberFormatException e) {
                TwLog.e(getClass(), "Can't parse essentials text character limit as integer: " + limitText);
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Each lifecycle hook skips purchased and non-restrictable guides. It then lets the handler
     * update the Bundle and persists the records only when the handler returns true.
     */
    public void onResume() {
        if (isGuidePurchased(mMetaDataBundle)) {
            return;
        }
        if (!isGuideRestrictable(mMetaDataBundle)) {
            return;
        }
        checkMetaDataBundleAndThrow(mMetaDataBundle);
        if (mRestrictionModeHandler.onResume(mMetaDataBundle)) {
            updateMetaDataRecords(mMetaDataList, mMetaDataBundle);
        }
    }

    /**
     * Same guard and persist pattern as onResume, for pausing.
     */
    public void onPause() {
        if (isGuidePurchased(mMetaDataBundle)) {
            return;
        }
        if (!isGuideRestrictable(mMetaDataBundle)) {
            return;
        }
        checkMetaDataBundleAndThrow(mMetaDataBundle);
        if (mRestrictionModeHandler.onPause(mMetaDataBundle)) {
            updateMetaDataRecords(mMetaDataList, mMetaDataBundle);
        }
    }

    /**
     * Same pattern as onResume, for opening a guide.
     */
    public void onGuideOpened() {
        if (isGuidePurchased(mMetaDataBundle)) {
            return;
        }
        if (!isGuideRestrictable(mMetaDataBundle)) {
            return;
        }
        checkMetaDataBundleAndThrow(mMetaDataBundle);
        if (mRestrictionModeHandler.onGuideOpened(mMetaDataBundle)) {
            updateMetaDataRecords(mMetaDataList, mMetaDataBundle);
        }
    }

    /**
     * Same pattern as onResume, for closing a guide.
     */
    public void onGuideClosed() {
        if (isGuidePurchased(mMetaDataBundle)) {
            return;
        }
        if (!isGuideRestrictable(mMetaDataBundle)) {
            return;
        }
        checkMetaDataBundleAndThrow(mMetaDataBundle);
        if (mRestrictionModeHandler.onGuideClosed(mMetaDataBundle)) {
            updateMetaDataRecords(mMetaDataList, mMetaDataBundle);
        }
    }

    /**
     * Same pattern as onResume; each viewed POI detail goes through the handler.
     */
    public void onPoiDetailViewed() {
        if (isGuidePurchased(mMetaDataBundle)) {
            return;
        }
        if (!isGuideRestrictable(mMetaDataBundle)) {
            return;
        }
        checkMetaDataBundleAndThrow(mMetaDataBundle);
        if (mRestrictionModeHandler.onPoiDetailViewed(mMetaDataBundle)) {
            updateMetaDataRecords(mMetaDataList, mMetaDataBundle);
        }
    }

    /**
     * The JVM creates INSTANCE once, on the first access to this holder class. The lint
     * suppression covers the stored context, which initialize sets to the application context.
     */
    private static class LazyHolder {
        @SuppressLint("StaticFieldLeak")
        private static final PreviewRestrictionManager INSTANCE = new PreviewRestrictionManager();
    }
}
