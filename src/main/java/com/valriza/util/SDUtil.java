/*
 * Returns a list holding at most the primary external storage path, and only when that storage is
 * mounted and writable; otherwise the list is empty.
 */
package com.valriza.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Paths of the mounted SD cards, the primary one first.
 */
public class SDUtil {

    public static List<String> getSDCardPath(Context context) {
        List<String> list = new ArrayList<String>();
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File dir = Environment.getExternalStorageDirectory();
            if (dir != null && dir.canWrite()) {
                list.add(dir.getAbsolutePath());
            }
        }
        return list;
    }
}
