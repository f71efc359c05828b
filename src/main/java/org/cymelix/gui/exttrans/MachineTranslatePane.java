package org.cymelix.gui.exttrans;

import org.cymelix.core.machinetranslators.LocalTranslate;
import org.cymelix.core.machinetranslators.dummy.EmptyTranslate;

/**
 * Holds the machine translation engines offered to the user.
 */
public class MachineTranslatePane {
    public final IMachineTranslation[] translators = { new LocalTranslate(), new EmptyTranslate() };
}
