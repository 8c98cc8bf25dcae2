/*
 * Configures Glide for the whole app. It fetches network images through OkHttp with the app's
 * User-Agent header on every request. It caps the memory cache at an eighth of the maximum heap
 * and defaults decoding to RGB_565 without hardware bitmaps. It keeps a 300 MB disk cache in a
 * hidden folder, placed under the image storage cache when that is usable and otherwise under the
 * internal cache.
 */
package com.garsavex.image;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;
import com.garsavex.helpers.StorageManager;
import com.garsavex.network.NetworkManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class TwAppGlideModule extends AppGlideModule {
    private static final String      CACHE_DIR_NAME = ".imgcache"; //prepend . to hide
    /**
     * 300 * 1024 * 1024 = 314,572,800 bytes, which still fits in an int.
     */
    private static final int         GLIDE_DISK_CACHE_SIZE = 300 * 1024 * 1024; //300 MBs
    /**
     * The size is computed once when the class loads. For example, a 256 MB heap limit gives a 32
     * MB memory cache.
     */
    private static final int         GLIDE_MEMORY_CACHE_SIZE = (int)Runtime.getRuntime().maxMemory()/8;

    @Override
    public boolean isManifestParsingEnabled() {
        // Returning false stops Glide from also reading GlideModule entries from the manifest, so
        // only this module configures Glide.
        return false;
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        super.registerComponents(context, glide, registry);

        // Register OkHttpClient as glide's network layer instead of its own,
        // sending the app's User-Agent with every image request
        final OkHttpClient okHttpClient = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // Using header() replaces any User-Agent already on the request instead of adding
                // a second one.
                Request newRequest = chain.request().newBuilder()
                        .header("User-Agent", NetworkManager.getInstance().getUserAgentString())
                        .build();
                return chain.proceed(newRequest);
            }
        }).build();
        // Replaces Glide's default GlideUrl-to-stream loader, so every network image load goes
        // through this client and its interceptor.
        registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(okHttpClient));
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        StorageManager storageManager = StorageManager.getInstance();
        File cacheDir = storageManager.getCacheDir(PhotoManager.getImageStoragePath());
        // Falls back to the internal cache when the preferred folder is absent, missing, or lacks
        // read or write access.
        if(cacheDir == null || !cacheDir.exists() || !cacheDir.canRead() || !cacheDir.canWrite()) {
            cacheDir = storageManager.getInternalCacheDir();
        }
        // RGB_565 uses 2 bytes per pixel instead of 4, at the cost of transparency. Disabling
        // hardware bitmaps keeps decoded pixels in ordinary memory, where software can read them.
        builder.setMemoryCache(new LruResourceCache(GLIDE_MEMORY_CACHE_SIZE))
                .setDefaultRequestOptions(new RequestOptions().format(DecodeFormat.PREFER_RGB_565).disallowHardwareConfig())
                .setDiskCache(new TwImageDiskCacheFactory(new File(cacheDir, CACHE_DIR_NAME)));

    }

    private static class TwImageDiskCacheFactory implements DiskCache.Factory {

        File mDiskCacheDir;

        TwImageDiskCacheFactory(File diskCacheDir) {
            mDiskCacheDir = diskCacheDir;
        }

        @Override
        public DiskCache build() {
            // A null folder yields no disk cache. Otherwise the LRU wrapper evicts entries beyond
            // GLIDE_DISK_CACHE_SIZE.
            return mDiskCacheDir == null ? null : DiskLruCacheWrapper.get(mDiskCacheDir, GLIDE_DISK_CACHE_SIZE);
        }
    }
}
