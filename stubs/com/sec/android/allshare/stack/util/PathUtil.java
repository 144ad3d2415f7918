/*
 * Stand-in for the UPnP stack library's path helper (outside code that this project calls);
 * written from the project's call sites.
 */
package com.sec.android.allshare.stack.util;

import java.io.File;

public final class PathUtil {
    private PathUtil() {
    }

    /** Creates the directory tree of path; true when it exists afterwards. */
    public static boolean createCachePath(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }
}
