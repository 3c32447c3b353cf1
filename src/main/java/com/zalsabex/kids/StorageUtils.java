package com.zalsabex.kids;

import android.os.Environment;

final class StorageUtils {

    private StorageUtils() {
    }

    /**
     * True while external storage is mounted for reading and writing.
     */
    static boolean isStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
