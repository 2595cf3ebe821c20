/*
 * Splits and joins the text paths that name objects, by plain string splitting on "::", "." and
 * ";;". getNames is the first step of every parser: it cuts at "::", and getPath then cuts the
 * first part at "."; getPathOnly, getPathAsString and getMainName build on both. The parsers never
 * throw on blank text but return empty lists or strings, and joinPath and joinNames build the same
 * forms back.
 */
package ru.garmebex.processor.other.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The path grammar. Names of containers, applications, configurations and execution contexts
 * contain neither ".", "::" nor "__", so the separators below split paths unambiguously.
 * <ul>
 * <li>container path: the container names joined with ".", from a root container ("Main.Sub"),
 * or, relative to a given root container, from the root's child downwards; the root itself has
 * the empty path;</li>
 * <li>configuration path: its container path, ".", and its name ("Main.Sub.cfg"; "cfg" for a
 * configuration directly in the root);</li>
 * <li>execution context path: configuration path, "::", context name ("cfg::ctx"); it may end
 * with "::" and the context type ("cfg::ctx::default"), which only matters for creating a missing
 * context;</li>
 * <li>setting and variable path: configuration path, "::", setting or variable name;</li>
 * <li>context source path: execution context path, "::", and the source's position path, the
 * 0-based indexes among siblings joined with "." ("cfg::ctx::0.1" is the second child of the
 * first top-level source);</li>
 * <li>source filter path: context source path, "::", and the 0-based index of the filter;</li>
 * <li>application path: the application names from a root application joined with ".".</li>
 * </ul>
 * A lookup relative to a root container that finds nothing is retried from the root containers,
 * so an object outside the root can be named by its absolute path. In folder names (configuration
 * work directories in archives) "__" stands for "::", and ";;" separates the items of a list
 * written as one text.
 */
public final class NameUtils {
    /**
     * Used raw only in joins; getPath splits on the escaped "\\." because a bare "." in a regex
     * matches any character.
     */
    public static final String PATH_SEPARATOR = ".";
    /**
     * Neither "::" nor ";;" is special in a regex, so these separators are passed to split
     * unchanged.
     */
    public static final String NAME_SEPARATOR = "::";
    public static final String LIST_SEPARATOR = ";;";

    private NameUtils() {
    }

    /**
     * Whether the path names an execution context: a configuration path and a context name, both
     * non-blank, separated by "::". Any other text is taken as a configuration path.
     */
    public static boolean isCorrectName(String path) {
        List<String> parts = getNames(path);
        // Example: "cfg::ctx" gives true, "cfg" false (one part), "::ctx" false (blank
        // configuration part); extra parts such as a type are allowed.
        return parts.size() >= 2 && StringUtils.isNotBlank(parts.get(0)) && StringUtils.isNotBlank(parts.get(1));
    }

    /**
     * The "."-separated names of a container or application path; empty for a blank path.
     */
    public static List<String> getPath(String path) {
        if (StringUtils.isBlank(path)) {
            return new ArrayList<>();
        }
        // The limit -1 keeps empty names, so "Main..cfg" gives [Main, , cfg] and "Main." gives
        // [Main, ""]; the result is a changeable ArrayList.
        return new ArrayList<>(Arrays.asList(path.split("\\.", -1)));
    }

    /**
     * The container path of any object path: the configuration path without its last name, e.g.
     * "Main.cfg::ctx" gives "Main" and "cfg::ctx" gives "".
     */
    public static String getPathOnly(String path) {
        return getPathAsString(getNames(path).get(0));
    }

    /**
     * The container path of a configuration path, e.g. "Main.Sub.cfg" gives "Main.Sub".
     */
    public static String getPathAsString(String path) {
        List<String> names = getPath(getNames(path).get(0));
        // Drops the last name: [Main, Sub, cfg] keeps [Main, Sub], and a one-name path such as
        // "cfg" leaves an empty sublist and so "".
        return names.isEmpty() ? "" : String.join(PATH_SEPARATOR, names.subList(0, names.size() - 1));
    }

    /**
     * The configuration name of an object path, e.g. "Main.cfg::ctx" gives "cfg".
     */
    public static String getMainName(String path) {
        List<String> names = getPath(getNames(path).get(0));
        // The last "."-separated name of the first part, so "Main.Sub" gives "Sub" and a blank
        // path gives "".
        return names.isEmpty() ? "" : names.get(names.size() - 1);
    }

    /**
     * The name after the configuration path (context, setting or variable name), e.g.
     * "Main.cfg::ctx" gives "ctx"; null when there is none.
     */
    public static String getSubName(String path) {
        List<String> parts = getNames(path);
        // Only the second part is returned, so "cfg::ctx::0.1" gives "ctx" and the position part
        // is ignored.
        return parts.size() > 1 ? parts.get(1) : null;
    }

    /**
     * The items of a ";;"-separated list; empty for blank text.
     */
    public static List<String> getList(String value) {
        if (StringUtils.isBlank(value)) {
            return new ArrayList<>();
        }
        // Limit -1 keeps empty items: "a;;;;b" gives [a, , b] and "a;;" gives [a, ""].
        return new ArrayList<>(Arrays.asList(value.split(LIST_SEPARATOR, -1)));
    }

    /**
     * The "::"-separated parts of a path; a single empty part for a blank path.
     */
    public static List<String> getNames(String path) {
        if (StringUtils.isBlank(path)) {
            // One empty part instead of an empty list lets callers take get(0) without a size
            // check; this list is immutable.
            return Collections.singletonList("");
        }
        // Arrays.asList is fixed-size: set works but add and remove throw, unlike the lists of
        // getPath and getList.
        return Arrays.asList(path.split(NAME_SEPARATOR, -1));
    }

    /**
     * Joins a container path and a name with "."; the name alone for an empty container path.
     */
    public static String joinPath(String containerPath, String name) {
        // joinPath("", "cfg") gives "cfg" and joinPath("Main", "cfg") gives "Main.cfg", the forms
        // getPathAsString and getMainName take apart.
        return StringUtils.isBlank(containerPath) ? name : containerPath + PATH_SEPARATOR + name;
    }

    /**
     * Joins the parts with "::".
     */
    public static String joinNames(String... names) {
        // joinNames("Main.cfg", "ctx", "0") gives "Main.cfg::ctx::0"; String.join writes a null
        // part as "null".
        return String.join(NAME_SEPARATOR, names);
    }

    /**
     * The first of "name", "name-1", "name-2", ... that is not taken.
     */
    public static String getFreeName(String name, Collection<String> taken) {
        String result = name;
        // With taken {a, a-1} the loop tries a and a-1, then returns a-2; each suffix is added to
        // the original name, not to the previous try.
        for (int i = 1; taken.contains(result); i++) {
            result = name + "-" + i;
        }
        return result;
    }
}
