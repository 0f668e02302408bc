package com.fenlerel.msdict.license;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The shared-storage roots where the app keeps copies of its state files, so that they outlive
 * the app's private data. The primary shared storage comes first when it is mounted; with
 * includeSecondary the other mounted volumes (e.g. an SD card) follow.
 */
public class StorageDirs {

    public static List<String> getDirs(Context context, boolean includeSecondary) {
        List<String> dirs = new ArrayList<String>();
        // The primary volume is used only while it is mounted.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dirs.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        if (includeSecondary) {
            File[] appDirs = context.getExternalFilesDirs(null);
            // Index 0 is the primary volume, already handled above; an unmounted volume gives a
            // null entry, which is skipped.
            for (int i = 1; i < appDirs.length; i++) {
                File root = volumeRoot(appDirs[i]);
                // A root is listed once even when two app dirs share it.
                if (root != null && !dirs.contains(root.getAbsolutePath()))
                    dirs.add(root.getAbsolutePath());
            }
        }
        return dirs;
    }

    /** The volume root of an app's external files dir, i.e. the part before "/Android/data/". */
    private static File volumeRoot(File appDir) {
        if (appDir == null)
            return null;
        String path = appDir.getAbsolutePath();
        int at = path.indexOf("/Android/data/");
        // at > 0 refuses a path that starts with the marker;
        // "/storage/sdcard1/Android/data/x/files" gives "/storage/sdcard1".
        return at > 0 ? new File(path.substring(0, at)) : null;
    }
}
