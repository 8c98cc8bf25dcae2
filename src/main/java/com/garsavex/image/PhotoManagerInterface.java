package com.garsavex.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.garsavex.models.Language;
import com.garsavex.models.Location;
import com.garsavex.network.api.ImageFormat;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Loading, downloading and resizing of the app's images (implemented by {@link PhotoManager}).
 */
public interface PhotoManagerInterface {

    /**
     * A running download of the images of a list of locations.
     */
    abstract class ListDownload {
        protected abstract void stop();
    }

    void decorateChapter(Context context, ImageView imageView, Language language, int guideId, int chapterId, ImageFormat imageFormat, int defaultImage);

    void decorateAsync(Context context, ImageView imageView, int locationId, ImageFormat imageFormat, int defaultImage);

    void decorateAsync(Context context, ImageView imageView, String sourceUrl, ImageFormat imageFormat, int defaultImage) throws Exception;

    boolean fetchCoverAsyncIfModified(Context context, int locationId, ImageFormat imageFormat, Callable callback);

    boolean fetchAsync(Context context, int locationId, ImageFormat imageFormat, Callable callback);

    boolean fetchAsyncIfModified(Context context, int locationId, ImageFormat imageFormat, Callable callback);

    boolean fetch(Context context, int locationId, ImageFormat imageFormat) throws IOException;

    boolean fetchIfModified(Context context, int locationId, ImageFormat imageFormat) throws IOException;

    File fetchMedia(Context context, int mediaId, ImageFormat imageFormat) throws IOException;

    File fetchMedia(Context context, String sourceUrl, ImageFormat format) throws IOException, NoSuchAlgorithmException;

    void fetchChapterMediaAsync(Context context, Language language, int guideId, int chapterId, int mediaId, ImageFormat format);

    void fetchMediaAsync(Context context, int mediaId, ImageFormat format);

    ImageFormat getGalleryImageFormat();

    ImageFormat getStandardCardImageFormat();

    ImageFormat getSmallCardImageFormat();

    ImageFormat getCoverFormat();

    void resize(File source, File destination, ImageFormat targetFormat, Bitmap.CompressFormat outputFormat, boolean cropToTargetFormat, boolean resizeToExact, int outputQuality) throws IOException;

    void clearDownloadQueue(Context context);

    ListDownload startListDownload(Context context, List<? extends Location> list, ImageFormat imageFormat);

    void stopListDownload(ListDownload listDownload);
}
