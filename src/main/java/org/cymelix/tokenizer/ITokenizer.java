package org.cymelix.tokenizer;

import org.cymelix.util.Token;

/**
 * Splits texts into words.
 */
public interface ITokenizer {
    /** NONE keeps the words as written; MATCHING and GLOSSARY lower-case and stem them. */
    enum StemmingMode {
        NONE, MATCHING, GLOSSARY
    }

    Token[] tokenizeWords(String text, StemmingMode stemmingMode);
}
