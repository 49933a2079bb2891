package com.zentanix.audio.preferences;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

public class PreferencesHelper {

    public static final String CACHE_PATH = "cache_path";
    public static final String SAF_PATH = "saf_path";

    /** The cache folder: the stored one, else Download/crow_cache on external storage. */
    public static String getPath(Context context) {
        // The default is built on each call and applies only while nothing is stored under
        // CACHE_PATH.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(CACHE_PATH,
                new File(Environment.getExternalStorageDirectory(), "Download/crow_cache").getPath());
    }

    /** The stored document tree URI, else "not_path". */
    public static String getSAFPath(Context context) {
        // "not_path" is a marker, not a URI, so check for it before parsing the value.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(SAF_PATH, "not_path");
    }
}
