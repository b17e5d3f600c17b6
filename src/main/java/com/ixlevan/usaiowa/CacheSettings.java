package com.ixlevan.usaiowa;

import android.os.Environment;

/**
 * The offline cache's policy: whether cached files can be kept and trusted, and whether queued downloads go on.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    /** Cached files live in external storage, so they count only while it is mounted. */
    public static boolean isCacheEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Queued downloads are started again when a screen finds them. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
