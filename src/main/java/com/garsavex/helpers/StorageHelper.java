package com.garsavex.helpers;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;

import com.garsavex.image.PhotoManager;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;
import com.garsavex.network.api.ImageFormat;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;

/**
 * File work: where images are kept, copying, deleting, sizes, writing downloads (with progress
 * messages and a kill switch) and unpacking tar archives.
 */
public final class StorageHelper {

    private static final int BUFFER_SIZE = 16 * 1024;
    private static final String IMAGES_DIR_NAME = "images";
    private static final String MEDIA_DIR_NAME = "media";
    private static final String EXTERNAL_DIR_NAME = "external";
    private static final String CHAPTER_MEDIA_DIR_NAME = "chapters";

    /** Lets a long write or unpack stop when its task is cancelled. */
    public interface TaskKillSwitch {
        boolean shouldKill();

        /** @throws IllegalStateException when the task is to stop */
        void killIfRequired() throws IllegalStateException;

        /** The message of the exception that killIfRequired throws. */
        String getExceptionMessage();
    }

    /** Gives the path under which an archive entry is written; may throw to stop unpacking. */
    public interface FileRenamer {
        String doRename(String filePath) throws IllegalStateException;
    }

    private StorageHelper() {
    }

    private static File imageDir(String kind, ImageFormat imageFormat) {
        // A null format (the server's own size, as ImageRequest sends it) has no folder of its own.
        final File kindDir = new File(new File(PhotoManager.getImageStoragePath(), IMAGES_DIR_NAME), kind);
        final File dir = imageFormat == null ? kindDir : new File(kindDir, imageFormat.name());
        if (!dir.exists() && !dir.mkdirs()) {
            TwLog.w(StorageHelper.class, "Could not create image directory " + dir);
        }
        return dir;
    }

    /** The local file of a location's photo in the format. */
    public static File preparePhotoPath(Context context, int locationId, ImageFormat imageFormat) {
        return new File(imageDir("locations", imageFormat), locationId + ".jpg");
    }

    /** The local file of an external image (by its URL) in the format. */
    public static File preparePhotoPath(Context context, String url, ImageFormat imageFormat)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        return new File(imageDir(EXTERNAL_DIR_NAME, imageFormat), StringUtils.digest(url, "SHA-256") + ".jpg");
    }

    /** The local file of a media item in the format. */
    public static File prepareMediaPath(Context context, int mediaId, ImageFormat imageFormat) {
        return new File(imageDir(MEDIA_DIR_NAME, imageFormat), mediaId + ".jpg");
    }

    /** The local file of a chapter's screen image for a guide and language. */
    public static File prepareChapterMediaPath(Context context, Language language, int guideId, int chapterId, ImageFormat imageFormat) {
        final File dir = new File(imageDir(CHAPTER_MEDIA_DIR_NAME, imageFormat), guideId + "_" + language);
        if (!dir.exists() && !dir.mkdirs()) {
            TwLog.w(StorageHelper.class, "Could not create image directory " + dir);
        }
        return new File(dir, chapterId + ".jpg");
    }

    public static void copyFile(File source, File destination) throws IOException {
        final File parent = destination.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Could not create " + parent);
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
            copy(in, out);
        }
    }

    private static long copy(InputStream in, OutputStream out) throws IOException {
        final byte[] buffer = new byte[BUFFER_SIZE];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            total += read;
        }
        return total;
    }

    public static void writeByteArrayToFile(byte[] bytes, File file) throws IOException {
        final File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Could not create " + parent);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    /** The text of an asset, or null when it cannot be read. */
    public static String readStringAsset(AssetManager assets, String fileName) {
        try (InputStream in = assets.open(fileName)) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return new String(out.toByteArray(), Charset.forName("UTF-8"));
        } catch (IOException e) {
            TwLog.e(StorageHelper.class, "Could not read asset " + fileName, e);
            return null;
        }
    }

    /** Deletes everything inside the directory, keeping the directory. */
    public static void purgeDirectory(File directory) {
        if (directory == null) {
            return;
        }
        final File[] children = directory.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (!deleteFileOrDir(child)) {
                TwLog.w(StorageHelper.class, "Could not delete " + child);
            }
        }
    }

    /** Deletes the file, or the directory with all it holds. True when nothing is left. */
    public static boolean deleteFileOrDir(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        if (file.isDirectory()) {
            purgeDirectory(file);
        }
        return file.delete() || !file.exists();
    }

    /** The size of the file, or of all files under the directory. */
    public static long getSizeBytesRecursive(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        final File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getSizeBytesRecursive(child);
            }
        }
        return size;
    }

    /**
     * Posts a progress message to the handler: what = the status code, arg1 = progress,
     * arg2 = max, obj = the guide. Does nothing without a handler.
     */
    public static void sendProgressMessage(Handler handler, int what, int progress, int max, Guide guide) {
        if (handler == null) {
            return;
        }
        final Message message = handler.obtainMessage(what, progress, max, guide);
        handler.sendMessage(message);
    }

    /**
     * Writes the stream to the file. With a handler, progress in percent of the expected length is
     * posted (status code what) whenever it grows. The kill switch is asked between blocks; a
     * cancel stops the write with an IllegalStateException and leaves the partial file deleted.
     */
    public static void writeInputStreamToFile(InputStream inputStream, File file, long length, Handler handler,
                                              int what, Guide guide, TaskKillSwitch killSwitch) throws IOException {
        final File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Could not create " + parent);
        }
        final byte[] buffer = new byte[BUFFER_SIZE];
        long written = 0;
        int lastPercent = -1;
        boolean complete = false;
        try (InputStream in = new BufferedInputStream(inputStream); OutputStream out = new FileOutputStream(file)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                if (killSwitch != null) {
                    killSwitch.killIfRequired();
                }
                out.write(buffer, 0, read);
                written += read;
                if (handler != null && length > 0) {
                    final int percent = (int) Math.min(100, written * 100 / length);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        sendProgressMessage(handler, what, percent, 100, guide);
                    }
                }
            }
            complete = true;
        } finally {
            if (!complete && file.exists() && !file.delete()) {
                TwLog.w(StorageHelper.class, "Could not delete partial file " + file);
            }
        }
    }

    /**
     * Unpacks a tar archive (ustar, as written by common tar tools) into the directory. Each
     * entry's name goes through the renamer (which may throw to stop). Entries leaving the
     * directory are skipped. Progress is posted like {@link #writeInputStreamToFile}.
     */
    public static void tarExtract(InputStream inputStream, File directory, long length, Handler handler, int what,
                                  Guide guide, FileRenamer renamer) throws IOException {
        final InputStream in = new BufferedInputStream(inputStream);
        final byte[] header = new byte[512];
        final byte[] buffer = new byte[BUFFER_SIZE];
        final String root = directory.getCanonicalPath() + File.separator;
        long consumed = 0;
        int lastPercent = -1;
        String longName = null;
        try {
            while (true) {
                if (!readFully(in, header, header.length)) {
                    break;
                }
                consumed += 512;
                if (isZeroBlock(header)) {
                    break;
                }
                String name = longName != null ? longName : tarString(header, 0, 100);
                longName = null;
                final String prefix = tarString(header, 345, 155);
                if (!prefix.isEmpty() && name.equals(tarString(header, 0, 100))) {
                    name = prefix + "/" + name;
                }
                final long size = tarOctal(header, 124, 12);
                final char type = (char) header[156];
                final long padded = (size + 511) / 512 * 512;

                if (type == 'L') {
                    final ByteArrayOutputStream nameBytes = new ByteArrayOutputStream();
                    copyBytes(in, nameBytes, size, buffer);
                    skipFully(in, padded - size);
                    consumed += padded;
                    longName = new String(nameBytes.toByteArray(), Charset.forName("UTF-8")).trim().replace("\0", "");
                    continue;
                }

                final String targetName = renamer != null ? renamer.doRename(name) : name;
                final File target = new File(directory, targetName);
                final boolean inside = target.getCanonicalPath().startsWith(root);
                if (type == '5') {
                    if (inside && !target.exists() && !target.mkdirs()) {
                        throw new IOException("Could not create " + target);
                    }
                    skipFully(in, padded);
                } else if ((type == '0' || type == 0) && inside) {
                    final File parent = target.getParentFile();
                    if (parent != null && !parent.exists() && !parent.mkdirs()) {
                        throw new IOException("Could not create " + parent);
                    }
                    try (OutputStream out = new FileOutputStream(target)) {
                        copyBytes(in, out, size, buffer);
                    }
                    skipFully(in, padded - size);
                } else {
                    if (!inside) {
                        TwLog.w(StorageHelper.class, "Skipping tar entry outside the target: " + name);
                    }
                    skipFully(in, padded);
                }
                consumed += padded;
                if (handler != null && length > 0) {
                    final int percent = (int) Math.min(100, consumed * 100 / length);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        sendProgressMessage(handler, what, percent, 100, guide);
                    }
                }
            }
        } finally {
            in.close();
        }
    }

    private static boolean readFully(InputStream in, byte[] bytes, int count) throws IOException {
        int offset = 0;
        while (offset < count) {
            final int read = in.read(bytes, offset, count - offset);
            if (read == -1) {
                if (offset == 0) {
                    return false;
                }
                throw new IOException("Unexpected end of tar archive");
            }
            offset += read;
        }
        return true;
    }

    private static void copyBytes(InputStream in, OutputStream out, long count, byte[] buffer) throws IOException {
        long remaining = count;
        while (remaining > 0) {
            final int read = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
            if (read == -1) {
                throw new IOException("Unexpected end of tar archive");
            }
            out.write(buffer, 0, read);
            remaining -= read;
        }
    }

    private static void skipFully(InputStream in, long count) throws IOException {
        long remaining = count;
        while (remaining > 0) {
            final long skipped = in.skip(remaining);
            if (skipped <= 0) {
                if (in.read() == -1) {
                    throw new IOException("Unexpected end of tar archive");
                }
                remaining--;
            } else {
                remaining -= skipped;
            }
        }
    }

    private static boolean isZeroBlock(byte[] block) {
        for (byte b : block) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    private static String tarString(byte[] header, int offset, int length) {
        int end = offset;
        while (end < offset + length && header[end] != 0) {
            end++;
        }
        return new String(header, offset, end - offset, Charset.forName("UTF-8"));
    }

    private static long tarOctal(byte[] header, int offset, int length) {
        final String text = tarString(header, offset, length).trim();
        if (text.isEmpty()) {
            return 0;
        }
        return Long.parseLong(text, 8);
    }
}
