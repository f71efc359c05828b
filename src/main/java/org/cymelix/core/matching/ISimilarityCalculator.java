package org.cymelix.core.matching;

import org.cymelix.util.Token;

/**
 * Computes how similar two token sequences are.
 */
public interface ISimilarityCalculator {
    /**
     * @return 0 (nothing in common) to 100 (the same tokens)
     */
    int calcSimilarity(Token[] str1, Token[] str2);
}
