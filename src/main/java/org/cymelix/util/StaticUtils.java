package org.cymelix.util;

import java.io.File;

/**
 * Program folders.
 */
public final class StaticUtils {
    private StaticUtils() {
    }

    /** The folder the program runs from. */
    public static String installDir() {
        return System.getProperty("user.dir");
    }

    /** The config folder, ending with a separator: cymelix.config.dir, else ~/.cymelix/. */
    public static String getConfigDir() {
        String dir = System.getProperty("cymelix.config.dir");
        if (dir == null || dir.isEmpty()) {
            dir = System.getProperty("user.home") + File.separator + ".cymelix";
        }
        return dir.endsWith(File.separator) ? dir : dir + File.separator;
    }
}
