package org.cymelix.core.data;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Translations of a project: defaults keyed by source text, alternatives by entry.
 */
public class ProjectTMX {
    final Map<String, TMXEntry> defaults = new LinkedHashMap<String, TMXEntry>();
    final Map<EntryKey, TMXEntry> alternatives = new LinkedHashMap<EntryKey, TMXEntry>();

    public Collection<TMXEntry> getDefaults() {
        return defaults.values();
    }

    public Collection<TMXEntry> getAlternatives() {
        return alternatives.values();
    }
}
