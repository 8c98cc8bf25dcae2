package com.garsavex.helpers;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Reads and writes Java-serialized objects to files.
 */
public final class FileHelper {

    private FileHelper() {
    }

    /**
     * The object stored in the file, or null if the file is missing or cannot be read.
     */
    public static Object loadObject(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            TwLog.e(FileHelper.class, "Could not read object from " + file, e);
            return null;
        }
    }

    /**
     * Writes the object to the file (through a temporary file, so a failed write leaves the old
     * one). Returns whether it was written.
     */
    public static boolean writeObject(Object object, File file) {
        if (file == null) {
            return false;
        }
        final File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            TwLog.e(FileHelper.class, "Could not create directory " + parent);
            return false;
        }
        final File tmp = new File(file.getPath() + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
            out.writeObject((Serializable) object);
        } catch (IOException | ClassCastException e) {
            TwLog.e(FileHelper.class, "Could not write object to " + file, e);
            tmp.delete();
            return false;
        }
        if (file.exists() && !file.delete()) {
            TwLog.e(FileHelper.class, "Could not replace " + file);
            tmp.delete();
            return false;
        }
        return tmp.renameTo(file);
    }
}
