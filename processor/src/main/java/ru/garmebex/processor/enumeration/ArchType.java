/*
 * Names processor architectures and maps the running JVM's os.arch property onto them.
 */
package ru.garmebex.processor.enumeration;

import java.util.Locale;

/**
 * Processor architecture a module or an application is built for; ANY fits every architecture.
 * Stored by ordinal: new constants go at the end.
 */
public enum ArchType {
    ANY, X86, X64, ARM, ARM64;

    /**
     * The architecture this program runs on, ANY when it is none of the known ones.
     */
    public static ArchType getCurrent() {
        switch (System.getProperty("os.arch", "").toLowerCase(Locale.ROOT)) {
            case "x86": case "i386": case "i486": case "i586": case "i686": return X86;
            case "amd64": case "x86_64": return X64;
            case "arm": case "arm32": return ARM;
            case "aarch64": case "arm64": return ARM64;
            default: return ANY;
        }
    }
}
