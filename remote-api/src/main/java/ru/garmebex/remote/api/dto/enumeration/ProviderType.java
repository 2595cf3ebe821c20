/*
 * Maps stored provider names onto a small enum that tolerates provider plug-ins it does not list.
 */
package ru.garmebex.remote.api.dto.enumeration;

import java.util.Locale;

/**
 * Kind of loader a module definition is loaded with. Providers are plug-ins, so a definition may
 * name one this enum does not know: that is OTHER.
 */
public enum ProviderType {
    JAVA, OTHER;

    /**
     * Lenient parse of a stored provider name: surrounding spaces and letter case are ignored, a
     * null or blank name gives null and an unknown one OTHER.
     */
    public static ProviderType parse2(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        // Locale.ROOT keeps the case mapping independent of the default locale. For example, "
        // java " becomes "JAVA" and returns JAVA, while "python" becomes "PYTHON" and falls
        // through the loop to OTHER.
        String name = value.trim().toUpperCase(Locale.ROOT);
        for (ProviderType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return OTHER;
    }
}
