/*
 * Orders version strings: versionCompare settles null or blank input first, then splits both on
 * dots and hands each aligned pair of segments to compareSegment, using "0" for segments the
 * shorter version lacks, until a pair differs. compareSegment cuts a segment after its leading
 * ASCII digits (countDigits), drops leading zeros (stripZeros) and compares the numbers by length
 * and then by text, so no segment is ever parsed into an int.
 */
package ru.garmebex.remote.api.tool;

/**
 * Comparison of dot-separated version strings such as "1.2" or "2.0.10".
 */
public final class VersionUtils {

    /**
     * The class has only static helpers, and the private constructor keeps it from being
     * instantiated.
     */
    private VersionUtils() {
    }

    /**
     * Compares two versions segment by segment and returns exactly -1, 0 or 1, so callers may
     * test "== 1" for "a is newer". Segments compare by their numeric value ("1.10" is newer than
     * "1.9"), and missing segments count as 0 ("1.2" equals "1.2.0"). A segment with text after
     * its digits ("0-beta") sorts before the same number alone and after that by the text. A null
     * or blank version is older than any other and equal to another null or blank one.
     */
    public static int versionCompare(String a, String b) {
        boolean blankA = a == null || a.isBlank();
        boolean blankB = b == null || b.isBlank();
        if (blankA || blankB) {
            return blankA == blankB ? 0 : (blankA ? -1 : 1);
        }
        // String.split drops trailing empty strings, so "1.2." compares like "1.2".
        String[] partsA = a.trim().split("\\.");
        String[] partsB = b.trim().split("\\.");
        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
            int result = compareSegment(i < partsA.length ? partsA[i].trim() : "0",
                    i < partsB.length ? partsB[i].trim() : "0");
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private static int compareSegment(String a, String b) {
        int digitsA = countDigits(a);
        int digitsB = countDigits(b);
        // Numbers of any length compare without overflow: leading zeros dropped, the longer
        // number is the bigger one, equal lengths compare digit by digit.
        String numberA = stripZeros(a.substring(0, digitsA));
        String numberB = stripZeros(b.substring(0, digitsB));
        // For example, "010" against "9" becomes "10" against "9". The longer number is the bigger
        // one, so the result is 1.
        int result = numberA.length() != numberB.length()
                ? Integer.compare(numberA.length(), numberB.length())
                : numberA.compareTo(numberB);
        if (result == 0) {
            String restA = a.substring(digitsA);
            String restB = b.substring(digitsB);
            // For example, "0-beta" against "0" leaves "-beta" and "". The side with no text is
            // the newer one, so the result is -1.
            if (restA.isEmpty() != restB.isEmpty()) {
                result = restA.isEmpty() ? 1 : -1;
            } else {
                result = restA.compareTo(restB);
            }
        }
        // String.compareTo returns a character difference such as 5. Signum keeps the result to
        // -1, 0 or 1.
        return Integer.signum(result);
    }

    private static int countDigits(String s) {
        int i = 0;
        while (i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9') {
            i++;
        }
        return i;
    }

    private static String stripZeros(String digits) {
        int i = 0;
        // The loop stops one character short of the end, so an all-zero number such as "000" keeps
        // one "0". An empty string stays empty.
        while (i < digits.length() - 1 && digits.charAt(i) == '0') {
            i++;
        }
        return digits.substring(i);
    }
}
