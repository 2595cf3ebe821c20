/*
 * Names operating systems and maps the running JVM's os.name property onto them by prefix.
 */
package ru.garmebex.processor.enumeration;

import java.util.Locale;

/**
 * Operating system a module or an application is built for; ANY fits every system. Stored by
 * ordinal: new constants go at the end.
 */
public enum OsType {
    ANY, WINDOWS, LINUX, MAC;

    /**
     * The system this program runs on, ANY when it is none of the known ones.
     */
    public static OsType getCurrent() {
        // Locale.ROOT keeps the prefix tests independent of the default locale; a missing property
        // matches no prefix and gives ANY.
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.startsWith("windows")) return WINDOWS;
        if (name.startsWith("linux")) return LINUX;
        if (name.startsWith("mac")) return MAC;
        return ANY;
    }
}
