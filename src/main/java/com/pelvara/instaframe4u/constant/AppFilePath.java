/*
 * Builds the app's storage paths as strings: a root chosen by whether external storage is mounted,
 * with fixed subpaths appended for frame thumbnails and temporary JPEG exports. Nothing here
 * creates the folders.
 */
package com.pelvara.instaframe4u.constant;

import android.content.Context;
import android.os.Environment;

import com.pelvara.instaframe4u.R;

public class AppFilePath {

    public static String APP_PATH(Context context) {
        // The root is the external storage directory plus the app name when mounted, else the
        // internal files directory plus the app name. It is re-evaluated on every call.
        return isExternalStorageAvailable() ? Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                + context.getString(R.string.app_name) : context.getFilesDir().getAbsolutePath() + "/"
                + context.getString(R.string.app_name);
    }

    /**
     * Check if there is any external storage available
     */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String FRAME_THUMB_FOLDER(Context context) {
        return APP_PATH(context) + "/.framethumb";
    }

    public static final String EXPORT_IMAGE_EXT = ".jpg";
    /**
     * MIME type matching EXPORT_IMAGE_EXT.
     */
    public static final String EXPORT_IMAGE_TYPE = "image/jpeg";

    public static final String EXPORT_IMAGE_TMP_PATH(Context context) {
        return APP_PATH(context) + "/.export/export" + EXPORT_IMAGE_EXT;
    }

    public static final String ICON_IMAGE_TMP_PATH(Context context) {
        return APP_PATH(context) + "/.export/icon" + EXPORT_IMAGE_EXT;
    }

    public static final String EXPORT_IMAGE_TMP_PATH_FORINSTAGRAM(Context context) {
        return APP_PATH(context) + "/.export/export_instagram" + EXPORT_IMAGE_EXT;
    }
    
}
