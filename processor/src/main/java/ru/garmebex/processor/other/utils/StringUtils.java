/*
 * Blank checks used throughout, plus a parser that splits a file downloader value into URL and
 * file name, throwing ArgumentException instead of returning null.
 */
package ru.garmebex.processor.other.utils;

import java.net.URI;
import java.util.AbstractMap;
import java.util.Map;

import ru.garmebex.processor.other.exceptions.ArgumentException;

/**
 * String helpers.
 */
public final class StringUtils {
    /**
     * Separates a URL from an explicit file name in a file downloader value.
     */
    private static final String URL_FILE_NAME_SEPARATOR = ";;";

    private StringUtils() {
    }

    /**
     * True for null, empty and whitespace-only text.
     */
    public static boolean isBlank(CharSequence value) {
        // String.isBlank treats whitespace as defined by Character.isWhitespace as blank; toString
        // lets any CharSequence, such as a StringBuilder, be tested.
        return value == null || value.toString().isBlank();
    }

    public static boolean isNotBlank(CharSequence value) {
        return !isBlank(value);
    }

    /**
     * Splits a file downloader value into the URL (key) and the file name (value). The value is
     * either "url;;fileName" or a bare URL, whose file name is the last segment of its path, e.g.
     * "http://host/dir/a.zip?x=1" gives "a.zip". Throws ArgumentException when no file name can be
     * found.
     */
    public static Map.Entry<String, String> parseUrlAndFileName(String value) {
        if (isBlank(value)) {
            throw new ArgumentException("url");
        }
        // Only the first ";;" splits; a later one stays in the file name, e.g. "u;;a;;b" gives the
        // file name "a;;b".
        int separator = value.indexOf(URL_FILE_NAME_SEPARATOR);
        String url = (separator >= 0 ? value.substring(0, separator) : value).trim();
        String fileName = separator >= 0 ? value.substring(separator + URL_FILE_NAME_SEPARATOR.length()).trim() : null;
        if (isBlank(url)) {
            throw new ArgumentException("url");
        }
        if (isBlank(fileName)) {
            // URI.create throws IllegalArgumentException, not ArgumentException, for text that is
            // not a valid URI.
            String path = URI.create(url).getPath();
            // A path ending in "/" leaves "", which then fails below with the message "file name".
            fileName = path != null ? path.substring(path.lastIndexOf('/') + 1) : null;
        }
        if (isBlank(fileName)) {
            throw new ArgumentException("file name");
        }
        return new AbstractMap.SimpleImmutableEntry<>(url, fileName);
    }
}
