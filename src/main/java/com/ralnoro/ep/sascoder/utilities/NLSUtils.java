package com.ralnoro.ep.sascoder.utilities;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class NLSUtils {

    /** The bundle named after the class, NLSUtils's own when the class is null. */
    public static ResourceBundle getResourceBundle(Class<?> cls, Locale locale) {
        return ResourceBundle.getBundle((null == cls ? NLSUtils.class : cls).getName(), locale);
    }

    public static String formatMessage(Class<?> cls, Locale locale, String key, Object... args) {
        return MessageFormat.format(getResourceBundle(cls, locale).getString(key), args);
    }
}
