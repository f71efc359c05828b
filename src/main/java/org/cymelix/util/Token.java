package org.cymelix.util;

/**
 * A word of a text with its offset; tokens are equal when their text is.
 */
public class Token {
    private final String textValue;
    private final int offset;

    public Token(String textValue, int offset) {
        this.textValue = textValue;
        this.offset = offset;
    }

    public String getTextValue() {
        return textValue;
    }

    public int getOffset() {
        return offset;
    }

    public int getLength() {
        return textValue.length();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Token && textValue.equals(((Token) obj).textValue);
    }

    @Override
    public int hashCode() {
        return textValue.hashCode();
    }

    @Override
    public String toString() {
        return textValue;
    }
}
