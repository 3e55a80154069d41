/*
 * Resolves relative paths against the working directory, which is read from user.dir once and
 * cached.
 */
package com.telnevan.util;

import java.io.File;

public class PathUtil {
    private static String appPath;

    private static String getAppPath() {
        if (appPath == null) {
            appPath = System.getProperty("user.dir");
        }
        return appPath;
    }

    public static String resolve(String path) {
        if (path == null) {
            return path;
        }
        // Null, a leading slash or any colon returns the path unchanged; "conf/a.txt" becomes
        // user.dir, separator, "conf/a.txt".
        if (path.startsWith("/") || path.contains(":")) {
            return path;
        } else {
            return getAppPath() + File.separator + path;
        }
    }
}
