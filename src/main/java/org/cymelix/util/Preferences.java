/*
 * Holds the program settings in one Properties object, which is loaded from the config folder's
 * XML file on first access and written back only by save. Every getter and setter goes through the
 * synchronized prefs(). Values are stored as strings, so the typed getters parse them and fall
 * back to their defaults.
 */
package org.cymelix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Program settings, kept in preferences.xml of the config dir and loaded on first use.
 */
public final class Preferences {
    private static Properties prefs;

    private Preferences() {
    }

    private static synchronized Properties prefs() {
        if (prefs == null) {
            prefs = new Properties();
            File file = getFile();
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    // A load failure is only logged; the settings read so far, possibly none, stay
                    // in use, and a later save writes them over the file.
                    prefs.loadFromXML(in);
                } catch (Exception e) {
                    Log.log(e);
                }
            }
        }
        return prefs;
    }

    private static File getFile() {
        return new File(StaticUtils.getConfigDir(), "preferences.xml");
    }

    /** Returns the value of the key, or "" when it is not set. */
    public static String getPreference(String key) {
        return prefs().getProperty(key, "");
    }

    public static String getPreferenceDefault(String key, String defaultValue) {
        return prefs().getProperty(key, defaultValue);
    }

    public static int getPreferenceDefault(String key, int defaultValue) {
        try {
            // A missing key gives parseInt(null), which throws NumberFormatException, so the
            // default is returned just as for non-numeric text.
            return Integer.parseInt(prefs().getProperty(key));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean isPreference(String key) {
        // Only the exact text true counts; a missing key reads as empty and so as false.
        return "true".equals(getPreference(key));
    }

    public static boolean isPreferenceDefault(String key, boolean defaultValue) {
        String value = prefs().getProperty(key);
        // Unlike isPreference, the default applies only when the key is absent; any stored text
        // other than true reads as false.
        return value == null ? defaultValue : "true".equals(value);
    }

    public static void setPreference(String key, String value) {
        prefs().setProperty(key, value);
    }

    public static void setPreference(String key, boolean value) {
        setPreference(key, Boolean.toString(value));
    }

    public static void setPreference(String key, int value) {
        setPreference(key, Integer.toString(value));
    }

    public static void setPreference(String key, Object value) {
        setPreference(key, value.toString());
    }

    /** Writes all settings to preferences.xml. */
    public static synchronized void save() {
        File file = getFile();
        // Creates the config folder when it does not exist yet.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            prefs().storeToXML(out, null);
        } catch (Exception e) {
            Log.log(e);
        }
    }
}
