package com.garsavex.location;

import android.content.Context;
import android.content.res.AssetManager;
import android.location.Location;
import android.support.annotation.Nullable;

import com.elnevia.BinarySearch;
import com.elnevia.GeoCodec;
import com.elnevia.InvalidCoordinatesException;
import com.elnevia.Lookup;
import com.elnevia.SearchIndex;
import com.elnevia.Square;
import com.elnevia.Triple;
import com.elnevia.WordIndexLoader;
import com.elnevia.apiinstance.AssetProvider;
import com.elnevia.common.LatLng;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.BoundingBox;
import com.garsavex.models.Language;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Turns coordinates into ElneVia 3-word addresses through the index in the app's assets.
 * The index is loaded in the background; until it is loaded, or when it can't be read,
 * reverseGeocode returns null.
 */
public class ElneViaSdkManager {

//Fields===========================================================================================

    private static final String FALLBACK_LANGUAGE = "en";

    /**
     * One thread, so loads run in call order and a later language wins. A daemon, so it never
     * keeps the process alive.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(final Runnable runnable) {
            final Thread thread = new Thread(runnable, "ElneViaIndexLoader");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final GeoCodec mCodec = new GeoCodec();

    private volatile SearchIndex mIndex;
    private volatile List<String> mIndexLanguages;
    private volatile Lookup mLookup;

//Constructors=====================================================================================

    private ElneViaSdkManager() {
    }

//Actions==========================================================================================

    /**
     * Loads the index from the app's assets in the background, once, and selects the block order
     * of the given language ("en" if the index has none for it). A failed load is logged and
     * leaves the manager without an index.
     */
    public void initialize(final Context context, final Language language) {
        final AssetProvider assets = new AppAssetProvider(context.getApplicationContext().getAssets());
        final String languageCode = (language != null) ? language.getKey() : FALLBACK_LANGUAGE;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                loadIndex(assets, languageCode);
            }
        });
    }

    private void loadIndex(final AssetProvider assets, final String languageCode) {
        if (mIndex == null) {
            try {
                mIndexLanguages = BinarySearch.listLanguages(assets);
                mIndex = WordIndexLoader.load(assets);
            } catch (IOException e) {
                TwLog.e(getClass(), "Could not load the ElneVia index, 3-word addresses are off", e);
                return;
            }
        }
        final String code = mIndexLanguages.contains(languageCode) ? languageCode : FALLBACK_LANGUAGE;
        mLookup = mIndex.forLanguage(code);
        TwLog.i(getClass(), "ElneVia index ready for language " + code);
    }

    /**
     * @return The address of the square that holds the location, or null without an index.
     * No word lists are part of the app, so the words are the three word indices of the address,
     * e.g. "1042.377.2188", which GeoCodec.toLatLng turns back into the square's centre.
     */
    @Nullable
    public ElneViaAddress reverseGeocode(final Location location) {
        final Lookup lookup = mLookup;
        if (lookup == null || location == null) {
            return null;
        }
        try {
            final Triple triple = mCodec.toIndexTriple(lookup, location.getLatitude(), location.getLongitude());
            final Square square = mCodec.squareAt(location.getLatitude(), location.getLongitude());
            final LatLng southWest = square.getSouthWest();
            final LatLng northEast = square.getNorthEast();
            final BoundingBox box = new BoundingBox(southWest.getLat(), northEast.getLat(),
                    southWest.getLng(), northEast.getLng());
            return new ElneViaAddress(triple.getX() + "." + triple.getY() + "." + triple.getZ(), box, "", "");
        } catch (InvalidCoordinatesException e) {
            TwLog.w(getClass(), "No ElneVia address for " + location + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * @return The address of the square named by the words, or null without an index or when the
     * words name no square. With no word lists in the app, only the index form that
     * reverseGeocode gives (e.g. "1042.377.2188") can be resolved.
     */
    @Nullable
    public ElneViaAddress forwardGeocode(final String words) {
        final Lookup lookup = mLookup;
        if (lookup == null || words == null) {
            return null;
        }
        final String[] parts = words.trim().split("\\.");
        if (parts.length != 3) {
            return null;
        }
        final int[] indices = new int[3];
        try {
            for (int i = 0; i < 3; i++) {
                indices[i] = Integer.parseInt(parts[i]);
                if (indices[i] < 0) {
                    return null;
                }
            }
        } catch (NumberFormatException e) {
            return null;
        }
        final Square square = mCodec.fromIndex(lookup, indices[0], indices[1], indices[2]);
        if (square == null) {
            return null;
        }
        final LatLng southWest = square.getSouthWest();
        final LatLng northEast = square.getNorthEast();
        final BoundingBox box = new BoundingBox(southWest.getLat(), northEast.getLat(),
                southWest.getLng(), northEast.getLng());
        return new ElneViaAddress(indices[0] + "." + indices[1] + "." + indices[2], box, "", "");
    }

//Getters/Setters==================================================================================

    public static ElneViaSdkManager getInstance() {
        return LazyHolder.INSTANCE;
    }

//Inner classes====================================================================================

    private static class LazyHolder {
        private final static ElneViaSdkManager INSTANCE = new ElneViaSdkManager();
    }

    /**
     * Reads the index files from the app's assets.
     */
    private static class AppAssetProvider implements AssetProvider {
        private final AssetManager mAssets;

        AppAssetProvider(final AssetManager assets) {
            mAssets = assets;
        }

        @Override
        public InputStream open(final String path) throws IOException {
            return mAssets.open(path);
        }

        @Override
        public String[] list(final String dir) throws IOException {
            return mAssets.list(dir);
        }
    }
}
