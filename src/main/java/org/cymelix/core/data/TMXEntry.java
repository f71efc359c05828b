package org.cymelix.core.data;

import java.util.List;

import org.cymelix.util.TMXProp;

/**
 * A translation of the project, as stored.
 */
public class TMXEntry implements ITMXEntry {
    public final String source;
    public final String translation;
    public final String note;
    public final String creator;
    public final String changer;
    public final String revisor;
    public final long creationDate;
    public final long changeDate;
    public final boolean defaultTranslation;
    public final List<TMXProp> otherProperties;

    public TMXEntry(PrepareTMXEntry from, boolean defaultTranslation) {
        source = from.source;
        translation = from.translation;
        note = from.note;
        creator = from.creator;
        changer = from.changer;
        revisor = from.revisor;
        creationDate = from.creationDate;
        changeDate = from.changeDate;
        otherProperties = from.otherProperties;
        this.defaultTranslation = defaultTranslation;
    }

    public boolean isTranslated() {
        return translation != null;
    }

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
        return PrepareTMXEntry.propValue(otherProperties, type);
    }
}
