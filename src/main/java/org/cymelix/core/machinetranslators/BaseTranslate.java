package org.cymelix.core.machinetranslators;

import org.cymelix.gui.exttrans.IMachineTranslation;
import org.cymelix.util.Language;
import org.cymelix.util.Preferences;

/**
 * Base of the machine translation engines: translates only when the engine is enabled.
 */
public abstract class BaseTranslate implements IMachineTranslation {

    /**
     * @return the engine's translation, or null when it is disabled
     */
    public String getTranslation(Language sLang, Language tLang, String text) throws Exception {
        if (isEnabled()) {
            return translate(sLang, tLang, text);
        }
        return null;
    }

    /** Name of the preference that enables the engine. */
    protected abstract String getPreferenceName();

    public boolean isEnabled() {
        return Preferences.isPreference(getPreferenceName());
    }

    protected abstract String translate(Language sLang, Language tLang, String text) throws Exception;
}
