/*
 * Identifies a source entry by file, trans-unit id and path. Equality and hashing cover all three
 * fields, nulls included, so keys built separately in load, save and compile find the same map
 * entry.
 */
package org.cymelix.core.data;

import java.util.Objects;

/**
 * Where an entry comes from: file (relative to source/), trans-unit id and resname path.
 */
public class EntryKey {
    public final String file;
    public final String id;
    public final String path;

    public EntryKey(String file, String id, String path) {
        this.file = file;
        this.id = id;
        this.path = path;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof EntryKey)) {
            return false;
        }
        EntryKey o = (EntryKey) obj;
        return Objects.equals(file, o.file) && Objects.equals(id, o.id) && Objects.equals(path, o.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(file, id, path);
    }
}
