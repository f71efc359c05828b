package org.cymelix.core.matching.external;

import java.util.List;

import org.cymelix.core.data.PrepareTMXEntry;

/**
 * A read-only memory the fuzzy matcher reads.
 */
public interface IExternalMemory {
    String getMemoryName();

    List<PrepareTMXEntry> getEntries();
}
