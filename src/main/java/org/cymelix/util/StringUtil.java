package org.cymelix.util;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * String helpers.
 */
public final class StringUtil {
    private StringUtil() {
    }

    public static String format(String pattern, Object... args) {
        return MessageFormat.format(pattern, args);
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * Applies the case escapes a replacement may hold: backslash-u and backslash-l change the next
     * character, backslash-U and backslash-L change everything up to backslash-E (or the end).
     */
    public static String replaceCase(String text, Locale locale) {
        StringBuilder out = new StringBuilder();
        int mode = 0; // 'U', 'L' or 0 for a running escape
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                char esc = text.charAt(i + 1);
                if (esc == 'U' || esc == 'L') {
                    mode = esc;
                    i++;
                    continue;
                }
                if (esc == 'E') {
                    mode = 0;
                    i++;
                    continue;
                }
                if ((esc == 'u' || esc == 'l') && i + 2 < text.length()) {
                    String next = text.substring(i + 2, i + 3);
                    out.append(esc == 'u' ? next.toUpperCase(locale) : next.toLowerCase(locale));
                    i += 2;
                    continue;
                }
            }
            String s = String.valueOf(c);
            out.append(mode == 'U' ? s.toUpperCase(locale) : mode == 'L' ? s.toLowerCase(locale) : s);
        }
        return out.toString();
    }
}
