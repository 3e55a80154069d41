/*
 * Resolves per-app directories by sub-directory name and creates any that are missing, without
 * checking whether mkdirs succeeds. The static UseExternalStorage flag, false by default, switches
 * getCacheDir, getDataFileDir and getFileDir to external storage, but only while external storage
 * reports MEDIA_MOUNTED; otherwise they use internal app storage.
 */
package com.dortera.fluttertranso.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileUtil {

    static public boolean UseExternalStorage = false;

    static public File getCacheDir(Context context, String subDir) {

        File file;
        if (UseExternalStorage && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            file = new File(context.getExternalCacheDir(), subDir);
        } else {
            file = new File(context.getCacheDir(), subDir);
        }


        if (!file.exists()) {

            file.mkdirs();
        }


        return file;
    }

    static public File getDataFileDir(Context context, String subDir) {

        File file;
        if (UseExternalStorage && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            file = new File(context.getExternalFilesDir(null), subDir);
        } else {
            file = new File(context.getFilesDir(), subDir);
        }


        if (!file.exists()) {
            file.mkdirs();
        }

        return file;
    }

    /**
     * Uses internal files storage whatever UseExternalStorage says.
     */
    static public File getInternalDataFileDir(Context context, String subDir) {

        File file;

        file = new File(context.getFilesDir(), subDir);


        if (!file.exists()) {

            file.mkdirs();
        }


        return file;
    }

    static public File getFileDir(Context context, String subDir) {
        File file;

        if (UseExternalStorage && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // On external storage this goes under the storage root in a folder named after the
            // package, not under the app-specific external directory.
            file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + context.getPackageName(), subDir);
        } else {
            file = new File(context.getFilesDir(), subDir);
        }

        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

}
