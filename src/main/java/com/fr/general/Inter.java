package com.fr.general;

import com.fr.stable.StringUtils;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localised texts from the com/fr/locale/inter bundle. An unknown key gives the key itself.
 */
public class Inter {

    private static final String BUNDLE = "com.fr.locale.inter";

    private static final Inter INSTANCE = new Inter();

    private Inter() {
        // loads the default locale's bundle up front
        ResourceBundle.getBundle(BUNDLE);
    }

    public static Inter getInstance() {
        return INSTANCE;
    }

    public String getLocText(String key) {
        return getLocText(key, Locale.getDefault());
    }

    /**
     * Text with its "{}" placeholders filled by the arguments in order.
     */
    public String getLocText(String key, String... args) {
        return StringUtils.messageFormat(getLocText(key), (Object[]) args);
    }

    public String getLocText(String key, Locale locale) {
        try {
            return ResourceBundle.getBundle(BUNDLE, locale).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
