/*
 * Conversion by name means each constant must keep its processor counterpart's exact spelling.
 */
package ru.garmebex.remote.api.dto.enumeration;

/**
 * Operating system a module or an application is built for; ANY fits every system. Mirrors the
 * processor's OsType constant for constant, converted by name.
 */
public enum OsType {
    ANY, WINDOWS, LINUX, MAC
}
