/*
 * Exposes a get and set pair for a current locale.
 */
package ru.garmebex.core.service.utils;

import java.util.Locale;

public interface LocaleContextHolderService {

    Locale getLocale();

    void setLocale(Locale locale);
}
