package com.fr.locale;

import com.fr.general.Inter;

public class InterProviderFactory {

    /**
     * The provider of localised texts.
     */
    public static Inter getProvider() {
        return Inter.getInstance();
    }
}
