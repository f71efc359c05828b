/*
 * A mutable translation unit whose public fields are filled while a TMX file is read or a
 * translation is set. Its getters give the search filters the author, dates and properties.
 */
package org.cymelix.core.data;

import java.util.List;

import org.cymelix.util.TMXProp;

/**
 * A translation unit being read or built.
 */
public class PrepareTMXEntry implements ITMXEntry {
    public String source;
    public String translation;
    public String note;
    public String creator;
    public String changer;
    public String revisor;
    public long creationDate;
    public long changeDate;
    public List<TMXProp> otherProperties;

    public String getCreator() {
        return creator;
    }

    public String getChanger() {
        return changer;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public long getChangeDate() {
        return changeDate;
    }

    public String getPropValue(String type) {
        return propValue(otherProperties, type);
    }

    /**
     * Returns the value of the first property whose type equals the given one; a null list or no
     * match gives null.
     */
    static String propValue(List<TMXProp> props, String type) {
        if (props != null) {
            for (TMXProp p : props) {
                if (p.getType().equals(type)) {
                    return p.getValue();
                }
            }
        }
        return null;
    }
}
