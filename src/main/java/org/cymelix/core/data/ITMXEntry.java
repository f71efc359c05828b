package org.cymelix.core.data;

/**
 * What the search filters read of a translation unit.
 */
public interface ITMXEntry {
    String getCreator();

    String getChanger();

    long getCreationDate();

    long getChangeDate();

    /** The value of the first property of this type, or null. */
    String getPropValue(String type);
}
