package org.cymelix.gui.exttrans;

import org.cymelix.util.Language;

/**
 * A machine translation engine.
 */
public interface IMachineTranslation {
    /** Name shown to the user. */
    String getName();

    /**
     * @return the translation of text, or null when the engine has none
     */
    String getTranslation(Language sLang, Language tLang, String text) throws Exception;
}
