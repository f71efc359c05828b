/*
 * Holds one TMX property as an unchanging pair, its type name and its value, both fixed at
 * construction.
 */
package org.cymelix.util;

/**
 * A TMX property: type and value.
 */
public class TMXProp {
    private final String type;
    private final String value;

    public TMXProp(String type, String value) {
        this.type = type;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
