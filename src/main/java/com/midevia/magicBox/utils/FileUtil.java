package com.midevia.magicBox.utils;

import android.os.Environment;

/**
 * Folder for the app's pictures on external storage.
 */
public class FileUtil {

    public static String SDPATH = Environment.getExternalStorageDirectory() + "/magicBox/";
}
