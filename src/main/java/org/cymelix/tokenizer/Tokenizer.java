/*
 * Splits text into words with the locale's BreakIterator and keeps each word with its start
 * offset; in the stemming modes it lower-cases and stems every word. The stemmer class is looked
 * up by name from the language's English display name and created afresh for each call. MATCHING
 * and GLOSSARY are handled the same way here.
 */
package org.cymelix.tokenizer;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.cymelix.util.Language;
import org.cymelix.util.Token;
import org.tartarus.snowball.SnowballStemmer;

/**
 * Word tokenizer stemming with the Snowball stemmer of the language, where there is one.
 */
public class Tokenizer implements ITokenizer {
    private final Locale locale;
    private final String stemmerClass;

    public Tokenizer(Language language) {
        locale = language.getLocale();
        // For a German locale this names org.tartarus.snowball.ext.GermanStemmer.
        stemmerClass = "org.tartarus.snowball.ext." + locale.getDisplayLanguage(Locale.ENGLISH) + "Stemmer";
    }

    public Token[] tokenizeWords(String text, StemmingMode stemmingMode) {
        List<Token> tokens = new ArrayList<Token>();
        SnowballStemmer stemmer = stemmingMode == StemmingMode.NONE ? null : createStemmer();
        BreakIterator words = BreakIterator.getWordInstance(locale);
        words.setText(text);
        for (int start = words.first(), end = words.next(); end != BreakIterator.DONE; start = end, end = words
                .next()) {
            String word = text.substring(start, end);
            // Segments without any letter or digit, such as spaces and punctuation, are dropped.
            if (!word.codePoints().anyMatch(Character::isLetterOrDigit)) {
                continue;
            }
            if (stemmingMode != StemmingMode.NONE) {
                // Lower-casing happens even when no stemmer could be created.
                word = word.toLowerCase(locale);
                if (stemmer != null) {
                    stemmer.setCurrent(word);
                    stemmer.stem();
                    word = stemmer.getCurrent();
                }
            }
            // The offset points into the original text, not into the changed word.
            tokens.add(new Token(word, start));
        }
        return tokens.toArray(new Token[0]);
    }

    /** A new stemmer of the language (they keep state), or null when Snowball has none. */
    private SnowballStemmer createStemmer() {
        try {
            return (SnowballStemmer) Class.forName(stemmerClass).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            // Any failure, a missing class included, leaves the words lower-cased but unstemmed.
            return null;
        }
    }
}
