// Stand-in for the Skobbler map SDK (com.skobbler.ngx, not served); no map renderer or engine is rebuilt.
package com.skobbler.ngx.packages;

import com.skobbler.ngx.SKMaps;
import com.skobbler.ngx.versioning.SKVersioningManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Offline packages are the files "&lt;name&gt;.*" in &lt;maps&gt;/v1/&lt;version&gt;/package. Adding moves them
 * there from a folder; the installed packages are read from that folder.
 */
public class SKPackageManager {
    public static final int STATUS_OK = 0;
    public static final int STATUS_NO_FILES = 1;
    public static final int STATUS_IO_ERROR = 2;
    public static final int STATUS_NOT_INITIALIZED = 3;

    private static final SKPackageManager INSTANCE = new SKPackageManager();

    public static SKPackageManager getInstance() {
        return INSTANCE;
    }

    private File getPackageDirectory() {
        File mapsDirectory = SKMaps.getInstance().getMapsDirectory();
        if (mapsDirectory == null) {
            return null;
        }
        return new File(mapsDirectory, "v1" + File.separator + SKVersioningManager.getInstance().getLocalMapVersion() + File.separator + "package");
    }

    /** Never null. */
    public synchronized SKPackage[] getInstalledPackages() {
        File directory = getPackageDirectory();
        File[] files = directory != null ? directory.listFiles() : null;
        Set<String> names = new LinkedHashSet<>();
        if (files != null) {
            for (File file : files) {
                int dot = file.getName().indexOf('.');
                if (file.isFile() && dot > 0) {
                    names.add(file.getName().substring(0, dot));
                }
            }
        }
        SKPackage[] packages = new SKPackage[names.size()];
        int i = 0;
        for (String name : names) {
            packages[i++] = new SKPackage(name);
        }
        return packages;
    }

    public synchronized boolean deleteOfflinePackage(String packageName) {
        File directory = getPackageDirectory();
        File[] files = directory != null ? directory.listFiles() : null;
        boolean found = false;
        boolean deleted = true;
        if (files != null) {
            for (File file : files) {
                if (file.getName().startsWith(packageName + ".")) {
                    found = true;
                    deleted &= file.delete();
                }
            }
        }
        return found && deleted;
    }

    /** Moves the files "&lt;packageName&gt;.*" of the folder into the package folder; returns a STATUS_ code. */
    public synchronized int addOfflinePackage(String folderPath, String packageName) {
        File directory = getPackageDirectory();
        if (directory == null) {
            return STATUS_NOT_INITIALIZED;
        }
        File[] files = new File(folderPath).listFiles();
        if (files == null) {
            return STATUS_NO_FILES;
        }
        if (!directory.exists() && !directory.mkdirs()) {
            return STATUS_IO_ERROR;
        }
        boolean found = false;
        for (File file : files) {
            if (!file.isFile() || !file.getName().startsWith(packageName + ".")) {
                continue;
            }
            found = true;
            File target = new File(directory, file.getName());
            if (!file.renameTo(target)) {
                try {
                    copy(file, target);
                } catch (IOException e) {
                    return STATUS_IO_ERROR;
                }
                file.delete();
            }
        }
        return found ? STATUS_OK : STATUS_NO_FILES;
    }

    private static void copy(File source, File target) throws IOException {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
