/*
 * Machine translation source whose getTranslation ignores both languages and the text, so every
 * request yields a non-null empty string.
 */
package org.cymelix.core.machinetranslators.dummy;

import org.cymelix.gui.exttrans.IMachineTranslation;
import org.cymelix.util.Language;

/**
 * Translation engine which always returns an empty translation.
 */
public class EmptyTranslate implements IMachineTranslation {
    public String getName() {
        return "Empty";
    }

    public String getTranslation(Language sLang, Language tLang, String text) throws Exception {
        return "";
    }

}
