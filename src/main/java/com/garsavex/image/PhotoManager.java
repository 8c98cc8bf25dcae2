/*
 * Resolves, downloads, caches and post-processes images for locations, media, chapters and user
 * POI photos. Each lookup first builds a local cache file through StorageHelper. If that file
 * exists (and, for downloads and display, is non-empty), the file is used directly; otherwise a
 * request object either builds a remote URL or is executed through NetworkManager, and its body is
 * written to that same file. Asynchronous location fetches share mRunningRequestsMap on the
 * singleton, keyed by target file path, so a second fetch for the same file is refused until
 * FetchImageConnectionListener removes the entry; clearDownloadQueue cancels whatever is still
 * listed. User POI photos follow a file-name lifecycle: a timestamped _temp.jpeg file, then a
 * resized .jpeg copy, then a media-ID prefix, which the parsing helpers read back.
 */
package com.garsavex.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Build;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.garsavex.R;
import com.garsavex.account.User;
import com.garsavex.activities.gallery.DefaultCopyrightPresenter;
import com.garsavex.activities.gallery.GalleryImage;
import com.garsavex.helpers.FormFactor;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.StorageManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;
import com.garsavex.models.Location;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.MapThumbnailRequest;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.Request;
import com.garsavex.network.api.APIRequest;
import com.garsavex.network.api.ExtImageRequest;
import com.garsavex.network.api.GuideCoverImageRequest;
import com.garsavex.network.api.ImageFormat;
import com.garsavex.network.api.ImageRequest;
import com.garsavex.network.api.ImageResponse;
import com.garsavex.network.api.LocationImageRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * Singleton obtained through getInstance. Its only instance state is the running-request map. All
 * static helpers work purely on files and request objects.
 */
public class PhotoManager implements PhotoManagerInterface {

    /**
     * Absolute path of the target cache file mapped to the request that is downloading into it.
     * Reads and writes happen inside methods synchronized on this instance, or in listener blocks
     * synchronized on the same object, so the two sides never interleave.
     */
    private Map<String, APIRequest> mRunningRequestsMap = new HashMap<>();

    /**
     * Private so that LazyHolder is the only place that creates an instance.
     */
    private PhotoManager() {
    }

    /**
     * Returns the interface type, so callers of the static helpers below reach instance methods
     * such as resize and getCoverFormat through it.
     */
    public static PhotoManagerInterface getInstance() {
        return LazyHolder.INSTANCE;
    }

    @Override
    public void decorateChapter(Context context, ImageView imageView, Language language, int guideId, int chapterId, ImageFormat imageFormat, int defaultImage) {
        // The application context is handed to Glide, so the load is tied to the application
        // rather than to the caller's lifecycle.
        Context applicationContext = context.getApplicationContext();
        File photo = StorageHelper.prepareChapterMediaPath(applicationContext, language, guideId, chapterId, imageFormat);
        // A zero-length file counts as missing, so a download that was interrupted before writing
        // any bytes falls back to the default image.
        if (photo.exists() && photo.length() > 0) {
            // The image is already on disk, so DiskCacheStrategy.NONE avoids a second cached copy;
            // the placeholder shows while the file decodes.
            Glide.with(applicationContext)
                    .load(photo)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(defaultImage))
                    .into(imageView);
        } else {
            // Set synchronously, with no Glide request, when there is no usable chapter file.
            imageView.setImageResource(defaultImage);
        }
    }

    /**
     * Returns a local absolute path when the cached file exists, otherwise the remote URL built by
     * LocationImageRequest. Callers can pass either form to an image loader. An empty string means
     * the URL could not be built. Only existence is checked here, not file length.
     */
    public static String getLocationImagePath(Context context, int locationId, ImageFormat imageFormat) {
        File photo = StorageHelper.preparePhotoPath(context, locationId, imageFormat);
        if (photo != null && photo.exists()) {
            return photo.getAbsolutePath();
        } else {
            try {
                LocationImageRequest locationImageRequest = new LocationImageRequest(context.getApplicationContext(), locationId, imageFormat);
                return locationImageRequest.build();
            } catch (MalformedURLException ex) {
                return "";
            }
        }
    }

    /**
     * Creates a temporary empty file to store a photo taken by a user for a POI. The temp dir structure is like:
     * <pre>
     *     {Internal App File Dir}/.garsavex_user_photos/{poi_id}/{poi_id}_{timestamp}_{username}_temp.jpeg
     * </pre>
     *
     * @param poiId ID of the POI the photo was taken for
     * @param user  User who has taken the photo
     * @return File pointer to created temp file, <code>null</code> if the file could not be created
     */
    public static File newTempUserPoiPhotoFile(int poiId, User user) {
        // Each POI gets its own folder under the internal files dir, so listing one POI's photos
        // needs only a single directory read.
        File tempPhotoDir = new File(StorageManager.getInstance().getInternalFilesDir(), ".garsavex_user_photos/" + poiId);
        // mkdirs runs only when the folder is missing; its false result then means creation
        // failed, and null is returned.
        if (!tempPhotoDir.exists() && !tempPhotoDir.mkdirs()) {
            return null;
        }

        // The name is poiId_seconds_username_temp.jpeg, for example 17_123_user1_temp.jpeg. The
        // timestamp is whole seconds, so two calls for the same POI and user within one second map
        // to the same name.
        File tempPhotoFile = new File(tempPhotoDir, poiId + "_" + (System.currentTimeMillis() / 1000) + "_" + user.getUsername() + "_temp.jpeg");
        File returnValue = null;

        try {
            // createNewFile returns false when the file already exists, for example the
            // same-second case above, so that case also yields null.
            if (!tempPhotoFile.createNewFile()) {
                TwLog.e(PhotoManager.class, "System returned false while creating temp file for new user POI photo!");
            } else {
                returnValue = tempPhotoFile;
            }
        } catch (IOException ex) {
            TwLog.e(PhotoManager.class, "Error while creating temp file for new user POI photo!", ex);
        }

        return returnValue;
    }

    /**
     * Returns a list of all temp and non-temp files of all POIs.
     *
     * @param skipTempFiles Set to <code>true</code> if the temp files should get excluded from the resulting list
     * @return A list of all user POI photo files
     */
    public static List<File> getAllUserPoiPhotos(boolean skipTempFiles) {
        // Each entry of the root folder is expected to be a per-POI folder. A plain file there
        // lists as null in the helper and contributes nothing.
        File[] poiPhotoDirs = new File(StorageManager.getInstance().getInternalFilesDir(), ".garsavex_user_photos").listFiles();
        // A missing root folder makes listFiles return null, which is treated as no photos.
        if (poiPhotoDirs == null) {
            return new ArrayList<>();
        }

        List<File> files = new ArrayList<>();
        for (File poiPhotoDir : poiPhotoDirs) {
            files.addAll(getAllUserPoiPhotos(poiPhotoDir, skipTempFiles));
        }

        return files;
    }

    /**
     * Returns a list of all temp and non-temp files for a given POI.
     *
     * @param poiId         ID of the POI for which photos should be found
     * @param skipTempFiles Set to <code>true</code> if the temp files should get excluded from the resulting list
     * @return A list of all photo files of the POI
     */
    public static List<File> getAllUserPoiPhotos(int poiId, boolean skipTempFiles) {
        // The folder need not exist: the shared helper returns an empty list for it.
        File poiPhotoDir = new File(StorageManager.getInstance().getInternalFilesDir(), ".garsavex_user_photos/" + poiId);
        return getAllUserPoiPhotos(poiPhotoDir, skipTempFiles);
    }

    /**
     * Lists one POI folder and deletes zero-length files as a side effect, so every listing also
     * cleans up photos whose capture never wrote data.
     */
    private static List<File> getAllUserPoiPhotos(File poiPhotoDir, boolean skipTempFiles) {
        List<File> files;
        File[] poiPhotos = poiPhotoDir.listFiles();
        if (poiPhotos != null) {
            files = new ArrayList<>(poiPhotos.length);
            for (File file : poiPhotos) {
                // delete empty files
                if (file.length() <= 0) {
                    if (!file.delete()) {
                        TwLog.e(PhotoManager.class, "Failed to delete empty user photo file: " + file);
                    }
                } else if (skipTempFiles && file.getName().endsWith("_temp.jpeg")) {
                    TwLog.i(PhotoManager.class, "Skipping temp user photo file: " + file);
                } else {
                    files.add(file);
                }
            }
        } else {
            files = new ArrayList<>();
        }

        return files;
    }

    /**
     * Turns a captured temp photo into its final file next to it, named without _temp. For
     * example, 17_123_user1_temp.jpeg becomes 17_123_user1.jpeg. Returns null if resizing throws,
     * and in that case the original is kept even when deleteOriginal is set.
     */
    public static File resizeUserPoiPhoto(File poiPhoto, boolean deleteOriginal) {
        File destination = new File(poiPhoto.getParent(), poiPhoto.getName().replace("_temp.jpeg", ".jpeg"));

        try {
            // The call is cropped to the USER_POI_PHOTO orientation, not forced to the exact size,
            // with JPEG quality 80. A photo already within the format's larger side is copied
            // unchanged by resize.
            getInstance().resize(poiPhoto, destination, ImageFormat.USER_POI_PHOTO, Bitmap.CompressFormat.JPEG, true, false, 80);
        } catch (IOException ex) {
            TwLog.e(PhotoManager.class, "Could not create resized user POI photo file!", ex);
            return null;
        }

        if (deleteOriginal) {
            if (!poiPhoto.delete()) {
                TwLog.w(PhotoManager.class, "Could not delete temp file after resizing user POI photo!");
            }
        }

        return destination;
    }

    /**
     * Inserts a mediaId into the name of the photo f.
     *
     * @param f        file that should be changed
     * @param mediaId  id that should get added
     * @return the renamed file, or null if renaming failed
     */
    public static File addMediaIdToUserPoiPhoto(File f, long mediaId){
        // The media ID is prefixed with an underscore. For example, 17_123_user1.jpeg in folder 17
        // with media ID 9001 becomes 9001_17_123_user1.jpeg, the form that getUserPoiPhotoMediaId
        // parses back.
        File destination = new File(f.getParent(), mediaId + "_" + f.getName());
        boolean success = f.renameTo(destination);
        if(!success) {
            TwLog.w(PhotoManager.class, "Could not add media ID to user POI photo file: " + f);
            return null;
        }

        return destination;
    }


    public static GalleryImage userPoiPhotoToGalleryImage(File poiPhoto) {
        StringBuilder userName = new StringBuilder();
        String[] nameComponents = poiPhoto.getName().substring(0, poiPhoto.getName().lastIndexOf(".jpeg")).split("_");

        int ix = 0;
        for (String component : nameComponents) {
            if (ix++ < 3) {
                // skip the first three name components
                continue;
            }
            // Remaining parts are joined with no separator, so a user name containing underscores
            // loses them: a_b becomes ab.
            userName.append(component);
        }

        DefaultCopyrightPresenter copyrightPresenter = new DefaultCopyrightPresenter("garsavex/" + userName.toString());

        return new GalleryImage(poiPhoto.getAbsolutePath(), copyrightPresenter);
    }

    /**
     * Returns the media ID of the given user POI photo file. The media ID can get inserted by addMediaIdToUserPoiPhoto().
     *
     * @param poiPhoto file that should be parsed
     * @return the media ID or 0 if there isn't any.
     */
    public static long getUserPoiPhotoMediaId(File poiPhoto){
        long mediaId = 0;
        // Only the text before the first underscore is parsed. A name without an underscore, or
        // with a non-numeric prefix, gives 0. A name whose second part is not the POI ID (the
        // name of its folder) carries no media ID and also gives 0.
        int ix = poiPhoto.getName().indexOf("_");
        if(ix == -1 || !poiPhoto.getName().startsWith(poiPhoto.getParentFile().getName() + "_", ix + 1)){
            TwLog.w(PhotoManager.class, "No media ID found for user POI photo file: " + poiPhoto);
            return 0;
        }

        try {
            // Worked example: 9001_17_123_user1.jpeg inside folder 17 has its first underscore at
            // index 4, and 17_ follows at index 5, so the text 9001 is parsed. The file
            // 17_123_user1.jpeg fails the folder check and gives 0.
            mediaId = Long.parseLong(poiPhoto.getName().substring(0, ix));
        } catch (NumberFormatException ex){
            TwLog.w(PhotoManager.class, "Could not parse media ID from user POI photo file: " + poiPhoto, ex);
        }

        return mediaId;
    }

    /**
     * Same local-or-remote resolution as getLocationImagePath, but the format is the
     * device-dependent cover format from getCoverFormat.
     */
    public static String getGuideCoverImagePath(Context context, int locationId) {
        File photo = StorageHelper.preparePhotoPath(context, locationId, getInstance().getCoverFormat());
        if (photo != null && photo.exists()) {
            return photo.getAbsolutePath();
        } else {
            try {
                GuideCoverImageRequest coverImageRequest = new GuideCoverImageRequest(context.getApplicationContext(), locationId, getInstance().getCoverFormat());
                return coverImageRequest.build();
            } catch (MalformedURLException ex) {
                return "";
            }
        }
    }

    public static String getMapThumbnailPath(Context context, double locationLatitude, double locationLongitude) {
        try {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            // The last argument is true only above density 2. For example, a 3.0 screen gets true
            // and a 2.0 screen gets false.
            MapThumbnailRequest mapThumbnailRequest = new MapThumbnailRequest(context, locationLatitude, locationLongitude, displayMetrics.density > 2);
            return mapThumbnailRequest.build();
        } catch (MalformedURLException e) {
            TwLog.e(PhotoManager.class, "Could not build map thumb URL!", e);
        }

        return "";
    }

    public static String getFlagImagePath(Context context, String countryOid) {
        // The lower-cased country OID is substituted into the flag URL template from string
        // resources.
        return context.getString(R.string.country_flag_base_url, countryOid.toLowerCase());
    }

    public static String getPackageCoverImageUrl(Context context, long guideId) {
        // The long guide ID is narrowed to int and used as a media ID with the device's cover
        // format.
        return getMediaUrl(context, (int) guideId, getInstance().getCoverFormat());
    }

    /**
     * Resolves a media ID to a local path or a remote URL. The ID 0 is treated as no media and
     * gives an empty string without touching storage.
     */
    public static String getMediaUrl(Context context, int mediaId, ImageFormat imageFormat) {
        if (mediaId == 0) {
            TwLog.i(PhotoManager.class, "Media ID is 0, could not create image url!");
            return "";
        }

        // A cached file is used when it merely exists; its length is not checked here, unlike in
        // fetchMedia.
        File photo = StorageHelper.prepareMediaPath(context, mediaId, imageFormat);
        if (photo != null && photo.exists()) {
            return photo.getAbsolutePath();
        } else {
            try {
                ImageRequest imageRequest = new ImageRequest(context.getApplicationContext(), mediaId, imageFormat);
                return imageRequest.build();
            } catch (MalformedURLException ex) {
                ex.printStackTrace();
            }
        }

        return "";
    }

    /**
     * Variant for images addressed by an external source URL. A null or empty URL gives an empty
     * string.
     */
    public static String getMediaUrl(Context context, String sourceUrl, ImageFormat imageFormat) {
        if (sourceUrl == null || sourceUrl.isEmpty()) {
            TwLog.i(PhotoManager.class, "Source media URL is empty, could not create image url!");
            return "";
        }

        File photo;
        try {
            // The cache file for an external URL is derived by StorageHelper. If that derivation
            // throws either declared exception, no URL can be produced and an empty string is
            // returned.
            photo = StorageHelper.preparePhotoPath(context, sourceUrl, imageFormat);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            TwLog.i(PhotoManager.class, "Error preparing photo path for media url " + "", e);
            return "";
        }
        if (photo != null && photo.exists()) {
            return photo.getAbsolutePath();
        } else {
            try {
                ExtImageRequest imageRequest = new ExtImageRequest(context.getApplicationContext(), sourceUrl, imageFormat);
                return imageRequest.build();
            } catch (MalformedURLException ex) {
                ex.printStackTrace();
            }
        }

        return "";
    }

    /**
     * Returns the global directory of garsavex photos.
     *
     * @return the dir where all garsavex photos are saved.
     */
    public static File getPublicGarsavexPhotosDir(){
        // Returns null when the storage manager reports no public pictures directory, for example
        // when shared storage is unavailable.
        File photosDir = StorageManager.getInstance().getPublicPicturesDir();
        if(photosDir == null){
            return null;
        }

        File garsavexDir = new File(StorageManager.getInstance().getPublicPicturesDir(), "Garsavex Photos");
        // The subfolder is created on first use; null is returned if it is missing and cannot be
        // made.
        if(!garsavexDir.exists() && !garsavexDir.mkdirs()){
            TwLog.e(PhotoManager.class, "Could not create public garsavex photos dir!");
            return null;
        }
        return garsavexDir;
    }

    /**
     *  Copies the given source file to the garsavex photos dir (global pictures dir) and returns the copied file, or null if sth. went wrong. Deletes the source if the deleteOriginal parameter is set to true.
     *
     * @param source the file that should be copied
     * @param deleteOriginal set true to delete the source in any case
     * @return the file or null if the copy failed
     */
    public static File copyToPublicGarsavexPhotosDir(File source, boolean deleteOriginal) {
        // Copies into the public photos folder, keeping the source file name. With deleteOriginal
        // set, the source is deleted in all three outcomes: no folder, copy failure and success.
        File pathToGarsavex = getPublicGarsavexPhotosDir();
        if(pathToGarsavex == null){
            TwLog.e(PhotoManager.class, "Could not copy file " + source + " to public garsavex photos dir, dir doesn't exist!");
            if (deleteOriginal && !source.delete()) {
                TwLog.w(PhotoManager.class, "Could not delete temp file after resizing user POI photo!");
            }
            return null;
        }
        File destination = new File(pathToGarsavex, source.getName());
        try {
            StorageHelper.copyFile(source, destination);
        }
        catch (IOException e){
            TwLog.e(PhotoManager.class, "Error while trying to copy file " + source + " to public garsavex photos dir!", e);
            if(deleteOriginal && !source.delete()){
                TwLog.w(PhotoManager.class, "Could not delete temp file after resizing user POI photo!");
            }
            return null;
        }

        // Deletion happens only after the copy finished, so a successful call never loses the
        // photo.
        if (deleteOriginal && !source.delete()) {
            TwLog.w(PhotoManager.class, "Could not delete temp file after resizing user POI photo!");
        }

        return destination;
    }

    public static String getPackageCardImageUrl(Context context, long guideId) {
        // Guide ID narrowed to int, as in getPackageCoverImageUrl, but resolved with the standard
        // card format.
        return getMediaUrl(context, (int) guideId, getInstance().getStandardCardImageFormat());
    }

    /**
     * Always returns a formatted remote URL and never a cached path. If the request cannot build
     * one, the caller gets the unformatted input URL back.
     */
    public static String getFormattedExternalImageUrl(Context context, String url, ImageFormat imageFormat) {
        try {
            ExtImageRequest request = new ExtImageRequest(context.getApplicationContext(), url, imageFormat);
            return request.build();
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        }

        return url;
    }

    /**
     * An existing local path is already on disk, so Glide caches nothing (NONE). Anything else is
     * treated as a remote URL, and Glide caches the decoded, transformed resource (RESOURCE).
     */
    public static DiskCacheStrategy getDiskCacheStrategy(String path){
        File photo = new File(path);
        return photo.exists() ? DiskCacheStrategy.NONE : DiskCacheStrategy.RESOURCE;
    }

    @Override
    public void decorateAsync(Context context, final ImageView imageView, int locationId, ImageFormat imageFormat, int defaultImage) {
        Context applicationContext = context.getApplicationContext();
        File photo = StorageHelper.preparePhotoPath(applicationContext, locationId, imageFormat);
        long currentTimeMillis = System.currentTimeMillis();
        if (photo == null || !photo.exists() || photo.length() <= 0) {

            LocationImageRequest locationImageRequest = new LocationImageRequest(applicationContext, locationId, imageFormat);

            // if image doesn't exist in cache, download
            try {
                // new URL throws MalformedURLException for a bad built URL, which is only logged,
                // leaving the ImageView unchanged.
                URL coverImageUrl = new URL(locationImageRequest.build());
                Glide.with(applicationContext)
                        .load(coverImageUrl)
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE).placeholder(defaultImage))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(imageView);
            } catch (MalformedURLException ex) {
                ex.printStackTrace();
            }
        } else {

            Glide.with(applicationContext)
                    .load(photo)
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(defaultImage))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(imageView);
        }
        // Glide loads asynchronously, so the logged time covers only path preparation and request
        // setup, not the download or decode.
        TwLog.i(getClass(), "decorateAsync for location id: " + locationId + " took " + (System.currentTimeMillis() - currentTimeMillis) + " ms");
    }

    @Override
    public void decorateAsync(Context context, final ImageView imageView, String sourceUrl, ImageFormat imageFormat, int defaultImage) throws Exception {
        Context applicationContext = context.getApplicationContext();
        File photo = StorageHelper.preparePhotoPath(applicationContext, sourceUrl, imageFormat);
        if (!photo.exists() || photo.length() <= 0) {

            ExtImageRequest externalImageRequest = new ExtImageRequest(applicationContext, sourceUrl, imageFormat);

            // if image doesn't exist in cache, download
            URL coverImageUrl = new URL(externalImageRequest.build());
            Glide.with(applicationContext)
                    .load(coverImageUrl)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE).placeholder(defaultImage))
                    .into(imageView);
        } else {

            Glide.with(applicationContext)
                    .load(photo)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(defaultImage))
                    .into(imageView);
        }
    }

    @Override
    public synchronized boolean fetchCoverAsyncIfModified(Context context, int locationId, ImageFormat imageFormat, Callable callback) {
        Context applicationContext = context.getApplicationContext();
        File photo = StorageHelper.preparePhotoPath(applicationContext, locationId, imageFormat);
        boolean didSendRequest = false;
        // The running-map check and put happen under the instance lock, so two concurrent callers
        // cannot both start a download for the same file.
        if (photo != null && !mRunningRequestsMap.keySet().contains(photo.getAbsolutePath())) {
            TwLog.i(getClass(), "file last modified: " + photo.lastModified());
            GuideCoverImageRequest coverImageRequest = new GuideCoverImageRequest(applicationContext, locationId, imageFormat, photo.lastModified());
            mRunningRequestsMap.put(photo.getAbsolutePath(), coverImageRequest);
            NetworkManager.getInstance().executeAsync(coverImageRequest, new FetchImageConnectionListener(callback, photo, this));
            didSendRequest = true;
        }
        return didSendRequest;
    }

    @Override
    public boolean fetchAsync(Context context, int locationId, ImageFormat imageFormat, Callable callback) {
        // Downloads only when the cached file is missing or empty.
        return fetchAsync(context, locationId, imageFormat, callback, false);
    }

    @Override
    public boolean fetchAsyncIfModified(Context context, int locationId, ImageFormat imageFormat, Callable callback) {
        // Downloads even when the file exists, sending its modification time so the server can
        // answer 304 Not Modified.
        return fetchAsync(context, locationId, imageFormat, callback, true);
    }

    /**
     * Shared body for fetchAsync and fetchAsyncIfModified. The result is true both when a request
     * was sent and when none was needed, so a true result does not by itself mean the callback
     * will run. It is false only when the target file is already being downloaded.
     */
    private synchronized boolean fetchAsync(Context context, int locationId, ImageFormat imageFormat, Callable callback, boolean modifiedSinceLastDownload) {
        Context applicationContext = context.getApplicationContext();
        File photo = StorageHelper.preparePhotoPath(applicationContext, locationId, imageFormat);
        // false only if a request for this file is already running
        boolean notAlreadyRunning = true;
        if (photo != null && (!photo.exists() || photo.length() == 0 || modifiedSinceLastDownload)) {
            if (mRunningRequestsMap.keySet().contains(photo.getAbsolutePath())) {
                notAlreadyRunning = false;
            } else {
                LocationImageRequest imageRequest;
                if (modifiedSinceLastDownload) {
                    TwLog.i(getClass(), "file last modified: " + photo.lastModified());
                    imageRequest = new LocationImageRequest(applicationContext, locationId, imageFormat, photo.lastModified());
                } else {
                    imageRequest = new LocationImageRequest(applicationContext, locationId, imageFormat);
                }
                // The path is registered before execution starts, so a listener callback that
                // fires quickly finds the entry to remove.
                mRunningRequestsMap.put(photo.getAbsolutePath(), imageRequest);
                NetworkManager.getInstance().executeAsync(imageRequest, new FetchImageConnectionListener(callback, photo, this));
            }
        }

        return notAlreadyRunning;
    }

    /**
     * Blocking counterpart of fetchAsync, used by the list download thread. Nothing is registered
     * in the running map. Returns true only when a 200 response was written to the cache file.
     */
    private boolean fetch(Context context, int locationId, ImageFormat imageFormat, boolean modifiedSinceLastDownload) throws IOException {
        Context applicationContext = context.getApplicationContext();
        File photo = StorageHelper.preparePhotoPath(applicationContext, locationId, imageFormat);
        if (photo != null && (!photo.exists() || photo.length() == 0 || modifiedSinceLastDownload)) {

            LocationImageRequest imageRequest;
            if (modifiedSinceLastDownload) {
                TwLog.i(getClass(), "file last modified: " + photo.lastModified());
                imageRequest = new LocationImageRequest(applicationContext, locationId, imageFormat, photo.lastModified());
            } else {
                imageRequest = new LocationImageRequest(applicationContext, locationId, imageFormat);
            }
            ImageResponse response = NetworkManager.getInstance().execute(imageRequest);
            // A null response maps to status 0 and falls to the default branch.
            int responseCode = response != null ? response.getHttpStatusCode() : 0;

            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    TwLog.i(getClass(), "HttpStatus: 200 OK");
                    InputStream is = response.getStream();
                    // The body is written into the cache file, using the declared content length.
                    StorageHelper.writeInputStreamToFile(is, photo, response.getContentLength(), null, 0, null, null);
                    return true;
                case HttpURLConnection.HTTP_NOT_MODIFIED:
                    TwLog.i(getClass(), "HttpStatus: 304: Image not modified!");
                    break;
                default:
                    TwLog.i(getClass(), "HttpStatus: " + responseCode);
                    break;
            }

            // Reached for 304 and every other status, so unread response bodies are released
            // before returning false.
            consumeResponse(response);
        }

        return false;
    }

    /**
     * Consume potentially unused response to free up resources.
     */
    private static void consumeResponse(ImageResponse imageResponse) {
        HttpResponse httpResponse = imageResponse != null ? imageResponse.getHttpResponse() : null;
        HttpEntity entity = httpResponse != null ? httpResponse.getEntity() : null;
        if (entity != null) {
            try {
                entity.consumeContent();
            } catch (IOException e) {
                TwLog.w(PhotoManager.class, "Could not consume entity of unused image response: " + imageResponse);
            }
        }
    }

    @Override
    public boolean fetch(Context context, int locationId, ImageFormat imageFormat) throws IOException {
        return fetch(context, locationId, imageFormat, false);
    }

    @Override
    public boolean fetchIfModified(Context context, int locationId, ImageFormat imageFormat) throws IOException {
        return fetch(context, locationId, imageFormat, true);
    }

    @Override
    public File fetchMedia(Context context, int mediaId, ImageFormat imageFormat) throws IOException {
        Context applicationContext = context.getApplicationContext();
        File photo = StorageHelper.prepareMediaPath(applicationContext, mediaId, imageFormat);
        boolean mustFetch = photo != null && (!photo.exists() || photo.length() == 0);
        if (mustFetch) {

            ImageRequest imageRequest = new ImageRequest(applicationContext, mediaId, imageFormat);
            ImageResponse response = NetworkManager.getInstance().execute(imageRequest);
            // A body is written only for a success status with a positive content length, so a
            // zero-length reply never creates an empty cache file.
            if (response != null
                    && response.isHttpStatusOk()
                    && response.getContentLength() > 0) {
                StorageHelper.writeInputStreamToFile(response.getStream(), photo, response.getContentLength(), null, 0, null, null);
                consumeResponse(response);
                return photo;
            }
            consumeResponse(response);
        }

        return mustFetch ? null : photo;
    }

    @Override
    public File fetchMedia(Context context, String sourceUrl, ImageFormat format) throws IOException, NoSuchAlgorithmException {
        Context applicationContext = context.getApplicationContext();
        File photo = StorageHelper.preparePhotoPath(applicationContext, sourceUrl, format);
        boolean mustFetch = photo != null && (!photo.exists() || photo.length() == 0);
        if (mustFetch) {

            ExtImageRequest imageRequest = new ExtImageRequest(applicationContext, sourceUrl, format);

            ImageResponse response = NetworkManager.getInstance().execute(imageRequest);
            if (response != null
                    && response.isHttpStatusOk()
                    && response.getContentLength() > 0) {
                StorageHelper.writeInputStreamToFile(response.getStream(), photo, response.getContentLength(), null, 0, null, null);

                consumeResponse(response);
                return photo;
            }
            consumeResponse(response);
        }

        return mustFetch ? null : photo;
    }

    @Override
    public void fetchChapterMediaAsync(Context context, Language language, int guideId, int chapterId,
                                       int mediaId, ImageFormat format) {
        // The chapter image is downloaded by media ID but stored under the chapter-specific path,
        // which decorateChapter reads.
        File screenMediaPath = StorageHelper.prepareChapterMediaPath(context, language, guideId, chapterId, format);
        fetchMediaIntoFileAsync(context, mediaId, format, screenMediaPath);
    }

    @Override
    public void fetchMediaAsync(Context context, int mediaId, ImageFormat format) {
        File photo = StorageHelper.prepareMediaPath(context, mediaId, format);
        fetchMediaIntoFileAsync(context, mediaId, format, photo);
    }

    /**
     * Fire-and-forget download into the given file. Unlike fetchAsync, it does not use the running
     * map and has no callback, so repeated calls while a download is in flight each start their
     * own request.
     */
    private void fetchMediaIntoFileAsync(Context context, int mediaId, ImageFormat format, final File photo) {
        Context applicationContext = context.getApplicationContext();
        boolean mustFetch = photo != null && (!photo.exists() || photo.length() == 0);
        if (mustFetch) {
            final ImageRequest imageRequest = new ImageRequest(applicationContext, mediaId, format);
            NetworkManager.getInstance().executeAsync(imageRequest, new ConnectionListener<ImageResponse>() {

                @Override
                public void onStart(Request<ImageResponse> request) {
                }

                @Override
                public void onCancel(Request<ImageResponse> request) {
                }

                @Override
                public void onError(Request<ImageResponse> request, Exception exception) {
                    TwLog.e(getClass(), "Media fetch request failed", exception);
                }

                @Override
                public void onFinish(Request<ImageResponse> request, ImageResponse response) {
                    // Only a success with a positive content length is written. Every response,
                    // including failures, is consumed afterwards.
                    if (response != null
                            && response.isHttpStatusOk()
                            && response.getContentLength() > 0) {

                        try {
                            StorageHelper.writeInputStreamToFile(response.getStream(), photo, response.getContentLength(), null, 0, null, null);
                        } catch (IOException e) {
                            TwLog.e(getClass(),"Media fetch request failed",e);
                        }
                    }

                    consumeResponse(response);
                }
            });
        }
    }

    /**
     * Tries to decode the file as a Drawable. A file that cannot be decoded, or whose decoding
     * throws, is deleted so that a later fetch sees it as missing. Every path returns null.
     */
    private Drawable loadFromPath(File photo) {
        try {
            // an unreadable photo gets deleted
            if (Drawable.createFromPath(photo.getAbsolutePath()) == null && photo.exists() && !photo.delete()) {
                return null;
            }
        } catch (Throwable e) {
            TwLog.e(getClass(), "could not create photo " + photo.getAbsolutePath(), e);
            if (photo.exists() && !photo.delete()) {
                return null;
            }
        }
        return null;
    }

    @Override
    public ImageFormat getGalleryImageFormat() {
        // With no wish format, the screen check cannot apply, so the result is F600x400 only on
        // memory-constrained devices and null otherwise.
        return getImageFormat(null, ImageFormat.F600x400);
    }

    @Override
    public ImageFormat getStandardCardImageFormat() {
        // Phones narrower than 600x400's expected width, or memory-constrained devices, get
        // 300x200.
        return getImageFormat(ImageFormat.F600x400, ImageFormat.F300x200);
    }

    @Override
    public ImageFormat getSmallCardImageFormat() {
        return ImageFormat.F300x200;
    }

    @Override
    public ImageFormat getCoverFormat() {
        // The default is null, so a memory-constrained device or a phone narrower than the
        // 891x1584 expected width gets no cover format.
        return getImageFormat(ImageFormat.F891x1584, null);
    }

    /**
     * Returns defaultFormat when the device is memory-constrained, or when a wish format exists,
     * the system screen width is below its expected width and the device is not a tablet;
     * otherwise it returns wishFormat. Tablets always get the wish format unless memory is
     * constrained.
     */
    private static ImageFormat getImageFormat(ImageFormat wishFormat, ImageFormat defaultFormat) {
        ImageFormat format;

        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        if (DeviceInfo.IS_MEMORY_CONSTRAINED || (wishFormat != null
                && displayMetrics.widthPixels < wishFormat.getExpectedWidth()
                && DeviceInfo.getFormFactor() != FormFactor.TABLET)) {

            format = defaultFormat;
        } else {
            format = wishFormat;
        }

        return format;
    }

    @Override
    public void resize(File source, File destination, ImageFormat targetFormat, Bitmap.CompressFormat outputFormat, boolean cropToTargetFormat, boolean resizeToExact, int outputQuality) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only dimensions into options and allocates no pixels.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(source.getAbsolutePath(), options);

        // Unless exact sizing is requested, an image whose longer side fits within the format's
        // longer side is copied byte for byte. For example, a 1000x700 photo with a 1200x800
        // format is not re-encoded.
        if (!resizeToExact && Math.max(options.outWidth, options.outHeight) <= Math.max(targetFormat.getExpectedHeight(), targetFormat.getExpectedWidth())) {
            TwLog.i(getClass(), "Photo " + source + " is already smaller (" + options.outWidth + "x" + options.outHeight + ") than the target image format " + targetFormat.getUrlPart() + ". Copying src file to target file...");
            StorageHelper.copyFile(source, destination);
            return;
        }

        boolean isSourceLandscape = options.outWidth >= options.outHeight;
        boolean isTargetLandscape = targetFormat.getExpectedWidth() >= targetFormat.getExpectedHeight();
        boolean isSameOrientation = isSourceLandscape == isTargetLandscape;

        // With cropToTargetFormat, a source whose orientation differs from the format gets the
        // target sides swapped. For example, a 3000x4000 portrait photo and a 1200x800 format give
        // a target of 800x1200.
        int targetWidth = cropToTargetFormat && !isSameOrientation ? targetFormat.getExpectedHeight() : targetFormat.getExpectedWidth();
        int targetHeight = cropToTargetFormat && !isSameOrientation ? targetFormat.getExpectedWidth() : targetFormat.getExpectedHeight();

        // Both operands are ints, so each ratio is truncated before conversion. For example,
        // 4000/1200 gives 3 and 3000/800 gives 3.
        float scaleX = options.outWidth / targetWidth;
        float scaleY = options.outHeight / targetHeight;
        // The smaller ratio, at least 1, is used as the sample size, so the decoded bitmap is not
        // smaller than the target on either side. BitmapFactory may round the sample size down to
        // a power of two.
        options.inSampleSize = (int) Math.min(Math.max(1f, scaleX), Math.max(1f, scaleY));
        options.inJustDecodeBounds = false;

        TwLog.i(getClass(), "resize | reading src photo " + options.outWidth + "x" + options.outHeight + " with scale factor " + options.inSampleSize);
        Bitmap bitmap = BitmapFactory.decodeFile(source.getAbsolutePath(), options);

        float scaleWidth = (float) targetWidth / bitmap.getWidth();
        float scaleHeight = (float) targetHeight / bitmap.getHeight();
        // The larger factor makes the scaled image cover the target on both sides. For example, a
        // 1000x750 decode with a 1200x800 target gives factors 1.2 and about 1.07, so 1.2 yields
        // 1200x900.
        float scaleFactor = Math.max(scaleWidth, scaleHeight);

        Matrix matrix = new Matrix();
        matrix.postScale(scaleFactor, scaleFactor);

        float scaledWidth = bitmap.getWidth() * scaleFactor;
        float scaledHeight = bitmap.getHeight() * scaleFactor;

        TwLog.d(getClass(), "resize | scaled photo to " + (int) scaledWidth + "x" + (int) scaledHeight + " with scale factor " + scaleFactor);

        // The canvas takes the full scaled size, not the target size, so the output keeps the
        // source aspect ratio and may exceed the target on one side.
        Bitmap resizedBitmap = Bitmap.createBitmap((int) scaledWidth, (int) scaledHeight, bitmap.getConfig());
        Canvas canvas = new Canvas(resizedBitmap);

        canvas.drawBitmap(bitmap, matrix, null);

        FileOutputStream stream = new FileOutputStream(destination);
        try {
            TwLog.d(getClass(), "writing resized image to " + destination.getAbsolutePath());
            resizedBitmap.compress(outputFormat, outputQuality, stream);
        } finally {
            // The stream is closed even when compress throws, and the file is complete before EXIF
            // is written into it.
            stream.close();
        }
        try {
            // Runs after the output file exists, because ExifInterface on the destination reads
            // that file.
            copyExif(source.getAbsolutePath(), destination.getAbsolutePath());
        } catch (IOException ex) {
            TwLog.w(getClass(), "Failed to copy EXIF metadata from source " + source + " to destination " + destination, ex);
        }
    }

    /**
     * Copies a fixed set of capture, camera and GPS tags from one image file to another. Only tags
     * present in the source are set. Orientation is copied because the resized pixels are not
     * rotated, so viewers keep applying the same rotation.
     */
    public static void copyExif(String oldPath, String newPath) throws IOException {
        List<String> attributes = new ArrayList<>(
                Arrays.asList("DateTime",
                        "ExposureTime",
                        "Flash",
                        "FocalLength",
                        "GPSAltitude",
                        "GPSAltitudeRef",
                        "GPSDateStamp",
                        "GPSLatitude",
                        "GPSLatitudeRef",
                        "GPSLongitude",
                        "GPSLongitudeRef",
                        "GPSProcessingMethod",
                        "GPSTimeStamp",
                        "Make",
                        "Model",
                        "Orientation",
                        "WhiteBalance"));

        // These two tags are added only on API 23 (M) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            attributes.add("DateTimeDigitized");
            attributes.add("SubSecTime");
        }

        ExifInterface oldExif = new ExifInterface(oldPath);
        ExifInterface newExif = new ExifInterface(newPath);

        if (attributes.size() > 0) {
            for (String attribute : attributes) {
                String value = oldExif.getAttribute(attribute);
                if (value != null)
                    newExif.setAttribute(attribute, value);
            }
            // saveAttributes rewrites the destination file with the new tags; it can throw
            // IOException, which resize logs.
            newExif.saveAttributes();
        }
    }

    @Override
    public synchronized void clearDownloadQueue(Context context) {
        NetworkManager networkManager = NetworkManager.getInstance();
        for (APIRequest request : mRunningRequestsMap.values()) {
            networkManager.cancel(request);
        }
        mRunningRequestsMap.clear();
    }

    /**
     * Downloads images for a list of locations sequentially on its own thread, using the blocking
     * fetch methods, so each item finishes before the next starts.
     */
    private final class BackgroundListDownload extends ListDownload implements Runnable {

        private List<? extends Location> mList = null;
        private Context mContext = null;
        /**
         * Volatile so that a stop() call from another thread is seen by the download loop between
         * items. An item already downloading still completes.
         */
        private volatile boolean mStopped = false;
        private ImageFormat mFormat;

        public BackgroundListDownload(Context context, List<? extends Location> list, ImageFormat imageFormat) {
            mList = list;
            mContext = context;
            mFormat = imageFormat;
        }

        @Override
        protected void stop() {
            mStopped = true;
        }

        @Override
        public void run() {
            // Per-item exceptions are caught below, so one failing image does not end the run for
            // the rest of the list.
            for (Location item : mList) {
                if (mStopped) {
                    break;
                }

                int locationImageId = item.getLocationId();

                try {
                    // IDs below one billion are location IDs and are fetched only when the item
                    // reports an image. IDs above MEDIA_LOCATION_ID_SPACE_BEGIN are media IDs with
                    // that offset subtracted. IDs in between are skipped.
                    if (locationImageId < 1000000000) {
                        if (item.getHasImage()) {
                            PhotoManager.this.fetch(mContext, locationImageId, mFormat);
                        }
                    } else if (locationImageId > ServerSideChapter.MEDIA_LOCATION_ID_SPACE_BEGIN) {
                        PhotoManager.this.fetchMedia(mContext, locationImageId - ServerSideChapter.MEDIA_LOCATION_ID_SPACE_BEGIN, mFormat);
                    }
                } catch (Exception ex) {
                    TwLog.e(getClass(), "Could not download image for " + locationImageId, ex);
                }
            }
            // Marks the download as finished, so stop() after completion has no further effect.
            mStopped = true;
        }
    }

    @Override
    public ListDownload startListDownload(Context context, List<? extends Location> list, ImageFormat imageFormat) {
        ListDownload listDownload = new BackgroundListDownload(context.getApplicationContext(), list, imageFormat);
        Thread thread = new Thread((BackgroundListDownload) listDownload);
        thread.start();
        return listDownload;
    }

    @Override
    public void stopListDownload(ListDownload listDownload) {
        // Only sets the stop flag; the thread ends after its current item.
        listDownload.stop();
    }

    /**
     * A stored empty preference means the user never chose a folder, and the default external
     * files dir is used.
     */
    public static File getImageStoragePath() {
        String imageStoragePath = UserSharedPreferences.get().getImageStoragePath();
        return imageStoragePath.isEmpty() ? StorageManager.getInstance().getDefaultExternalFilesDir() : new File(imageStoragePath);
    }

    public static void setImageStoragePath(File file) {
        UserSharedPreferences.get().setImageStoragePath(file.getAbsolutePath());
    }

    /**
     * Handles the outcome of an async location or cover fetch. It frees the running-map entry,
     * writes a 200 body into the cache file and always notifies the caller's callback.
     */
    private static final class FetchImageConnectionListener implements ConnectionListener<ImageResponse> {

        private final Callable mCallback;
        private final File mPath;
        private final PhotoManager mPhotoManager;

        private FetchImageConnectionListener(Callable callback, File path, PhotoManager photoManager) {
            mCallback = callback;
            mPath = path;
            mPhotoManager = photoManager;
        }

        @Override
        public synchronized void onStart(Request<ImageResponse> request) {

        }

        @Override
        public synchronized void onCancel(Request<ImageResponse> request) {
            // The entry is removed under the PhotoManager lock shared with fetchAsync, so the same
            // file can be requested again immediately afterwards.
            synchronized (mPhotoManager) {
                mPhotoManager.mRunningRequestsMap.remove(mPath.getAbsolutePath());
            }
            try {
                if (mCallback != null) {
                    mCallback.call();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(Request<ImageResponse> request, Exception exception) {
            TwLog.e(getClass(), "Image download failed", exception);
            synchronized (mPhotoManager) {
                mPhotoManager.mRunningRequestsMap.remove(mPath.getAbsolutePath());
            }
            try {
                if (mCallback != null) {
                    mCallback.call();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * The running-map entry is removed before the body is written. A new fetch for the same
         * path can therefore start while this one is still writing.
         */
        @Override
        public void onFinish(Request<ImageResponse> request, ImageResponse response) {
            try {
                synchronized (mPhotoManager) {
                    mPhotoManager.mRunningRequestsMap.remove(mPath.getAbsolutePath());
                }
                InputStream is = response != null ? response.getStream() : null;
                int responseCode = response != null ? response.getHttpStatusCode() : 0;

                switch (responseCode) {
                    case HttpURLConnection.HTTP_OK:
                        TwLog.i(getClass(), "HttpStatus: 200 OK");
                        // On 200, the body is written to the cache file; on 304, the existing file
                        // is left as it is.
                        StorageHelper.writeInputStreamToFile(is, mPath, response.getContentLength(), null, 0, null, null);
                        break;
                    case HttpURLConnection.HTTP_NOT_MODIFIED:
                        TwLog.i(getClass(), "HttpStatus: 304: Image not modified!");
                        break;
                    default:
                        TwLog.e(getClass(), String.format("Image download for %s failed!", mPath.getAbsoluteFile()));
                        break;
                }
            } catch (Exception e) {
                TwLog.e(getClass(), "Image download failed", e);
            } finally {
                // The finally block runs the callback and releases the response on every outcome,
                // including write failures and a null response.
                try {
                    if (mCallback != null) {
                        mCallback.call();
                    }
                } catch (Exception e2) {
                    TwLog.e(getClass(), "Error while invoking callback!", e2);
                }

                consumeResponse(response);
            }
        }
    }

    /**
     * The holder class is initialised on the first getInstance call, and JVM class initialisation
     * creates exactly one instance, even under concurrent first calls.
     */
    private static final class LazyHolder {
        private static final PhotoManager INSTANCE = new PhotoManager();
    }
}
