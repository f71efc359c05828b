package org.cymelix.core.matching;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Adapts a fuzzy match's translation to the text being translated.
 */
public class TMMatcher {
    private static final Pattern NUMBER = Pattern.compile("\\d+(?:[.,]\\d+)*");

    /**
     * Each number of the translation that is the n-th number of the match source becomes the n-th
     * number of the text. E.g. text "Page 7 of 9", match source "Page 2 of 5", translation
     * "Seite 2 von 5" gives "Seite 7 von 9".
     */
    public String substituteNumbers(String text, String matchSource, String translation) {
        List<String> textNums = numbers(text);
        List<String> srcNums = numbers(matchSource);
        StringBuilder res = new StringBuilder();
        Matcher m = NUMBER.matcher(translation);
        int last = 0;
        while (m.find()) {
            int i = srcNums.indexOf(m.group());
            res.append(translation, last, m.start());
            res.append(i >= 0 && i < textNums.size() ? textNums.get(i) : m.group());
            last = m.end();
        }
        res.append(translation.substring(last));
        return res.toString();
    }

    private static List<String> numbers(String s) {
        List<String> res = new ArrayList<>();
        Matcher m = NUMBER.matcher(s);
        while (m.find()) {
            res.add(m.group());
        }
        return res;
    }
}
