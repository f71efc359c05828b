package org.cymelix.util;

import java.util.ResourceBundle;

/**
 * User interface texts, read from org/cymelix/Bundle.properties.
 */
public final class OStrings {
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("org/cymelix/Bundle");

    private OStrings() {
    }

    /** Returns the text of the key; throws MissingResourceException when the key is unknown. */
    public static String getString(String key) {
        return BUNDLE.getString(key);
    }
}
