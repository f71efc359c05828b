package org.cymelix.util;

import java.util.Locale;

/**
 * A language given by its code, such as "de-DE".
 */
public class Language {
    private final Locale locale;

    public Language(String code) {
        locale = Locale.forLanguageTag(code.replace('_', '-'));
    }

    /** The language part of the code, e.g. "de". */
    public String getLanguage() {
        return locale.getLanguage();
    }

    public Locale getLocale() {
        return locale;
    }

    @Override
    public String toString() {
        return locale.toLanguageTag();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Language && toString().equalsIgnoreCase(obj.toString());
    }

    @Override
    public int hashCode() {
        return toString().toLowerCase(Locale.ROOT).hashCode();
    }
}
