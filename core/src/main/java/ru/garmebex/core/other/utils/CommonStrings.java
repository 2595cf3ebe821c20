/*
 * Pure string functions with no state. normalize filters names with FORBIDDEN_NAME_CHARS.
 * splitByKeyValues walks a statement with one index, helped by skipWhitespace and
 * isTrailingDelimiter. The message-code builders produce fixed patterns. Application codes use
 * numeric ids, and module codes use the module name.
 */
package ru.garmebex.core.other.utils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import ru.garmebex.core.dto.bean.app.ApplicationBean;
import ru.garmebex.core.dto.bean.app.ApplicationSettingBean;
import ru.garmebex.core.dto.entity.app.ApplicationSetting;
import ru.garmebex.core.dto.entity.module.ModuleDefinition;

/**
 * String helpers: free names, name normalisation, splitting of language statements and the codes
 * under which messages (descriptions, licences, help) are stored.
 */
public class CommonStrings {

    /**
     * Characters a container name may not hold (see the patterns on Container.name).
     */
    private static final String FORBIDDEN_NAME_CHARS = "./\n\r\t\0\f`?*\\<>|\"";

    private CommonStrings() {
    }

    /**
     * base itself when no name in names equals it, otherwise base followed by the smallest
     * positive number that gives an unused name: with names [a, a1] and base "a" the result is
     * "a2". Names are compared exactly.
     */
    public static String genFirstFreeName(List<String> names, String base) {
        // names must not be null. The base is returned as it is when it is free, even if numbered
        // names exist: with [a2] and "a" the result is "a".
        if (!names.contains(base)) {
            return base;
        }
        int i = 1;
        // Ends at the latest at names.size() + 1, since each loop step needs one more name taken.
        // With [a] the result is "a1".
        while (names.contains(base + i)) {
            i++;
        }
        return base + i;
    }

    /**
     * Makes a name acceptable as a container name: each forbidden character becomes "_", runs of
     * "_" and of ":" shrink to one character (neither "__" nor "::" is allowed), and the result is
     * trimmed. A null or blank result becomes "container". Example: "my.app::v1" gives
     * "my_app:v1".
     */
    public static String normalize(String name) {
        StringBuilder sb = new StringBuilder();
        if (name != null) {
            for (char c : name.toCharArray()) {
                // Forbidden characters are replaced before the repeat check, so mixed runs
                // collapse too: "a._b" and "a..b" both give "a_b".
                char out = FORBIDDEN_NAME_CHARS.indexOf(c) >= 0 ? '_' : c;
                // Only the character just appended is compared, so any run shrinks to one: ":::"
                // gives ":". A "_:" pair is kept.
                if ((out == '_' || out == ':') && sb.length() > 0 && sb.charAt(sb.length() - 1) == out) {
                    continue;
                }
                sb.append(out);
            }
        }
        // Control characters from the forbidden set are already "_", so trim mostly strips spaces.
        // A leading forbidden character stays: ".x" gives "_x".
        String result = sb.toString().trim();
        // Null, empty and all-space input all give "container".
        return result.isEmpty() ? "container" : result;
    }

    /**
     * True when both are equal ignoring case, or both are null or empty.
     */
    public static boolean isEqualsIgnoreCaseOrEmpty(String s1, String s2) {
        // Null equals empty, but " " and "" differ because only emptiness is tested.
        return (StringUtils.isEmpty(s1) && StringUtils.isEmpty(s2)) || StringUtils.equalsIgnoreCase(s1, s2);
    }

    /**
     * Splits one statement of the configuration language into its events, the inverse of the
     * printer in LanguageServiceImpl. Input such as {@code ec name="a \"b\" \\ c" max=5 on=true}
     * gives [(ec, ""), (name, a "b" \ c), (max, 5), (on, true)].
     * <ul>
     * <li>Tokens are separated by any whitespace, line breaks included.</li>
     * <li>A token without "=" gives (token, "").</li>
     * <li>A quoted value may hold spaces, "=", ";" and line breaks; inside it \" stands for " and
     * \\ for \. Any other backslash is kept as it is. An unquoted value ends at whitespace.</li>
     * <li>Whitespace around "=" is allowed.</li>
     * <li>A ";" after the last token, outside quotes, is dropped: the parser cuts only the last
     * character of a statement, so "a=1; " reaches here as "a=1;".</li>
     * </ul>
     */
    public static List<Map.Entry<String, String>> splitByKeyValues(String str) {
        List<Map.Entry<String, String>> result = new ArrayList<>();
        if (str == null) {
            return result;
        }
        int length = str.length();
        // The index i is the only cursor. Every branch below leaves it on the first character it
        // has not consumed.
        int i = skipWhitespace(str, 0);
        while (i < length && !isTrailingDelimiter(str, i)) {
            int start = i;
            // A key ends at whitespace, at "=", or at the trailing ";". A ";" anywhere else stays
            // part of the key.
            while (i < length && !Character.isWhitespace(str.charAt(i)) && str.charAt(i) != '='
                    && !isTrailingDelimiter(str, i)) {
                i++;
            }
            // The key is empty when a token starts with "=", so "=5" gives ("", "5").
            String key = str.substring(start, i);
            // Looks past whitespace for "=", but i stays at the end of the key. In "a b" the "b"
            // is then read as the next token.
            int afterKey = skipWhitespace(str, i);
            if (afterKey < length && str.charAt(afterKey) == '=') {
                i = skipWhitespace(str, afterKey + 1);
                StringBuilder value = new StringBuilder();
                // An unclosed quote takes the rest of the string as the value. i then passes
                // length by one, which the loop conditions still handle.
                if (i < length && str.charAt(i) == '"') {
                    i++;
                    while (i < length && str.charAt(i) != '"') {
                        char c = str.charAt(i);
                        // Only \" and \\ are unescaped. In "a\nb" (backslash, n) both characters
                        // are kept.
                        if (c == '\\' && i + 1 < length && (str.charAt(i + 1) == '"' || str.charAt(i + 1) == '\\')) {
                            c = str.charAt(++i);
                        }
                        value.append(c);
                        i++;
                    }
                    // skip the closing quote
                    i++;
                } else {
                    // An unquoted value may contain "=" and quotes: "a=b=c" gives (a, "b=c"). A
                    // ";" that is not trailing is kept, as in "a=1; b=2", which gives (a, "1;").
                    while (i < length && !Character.isWhitespace(str.charAt(i)) && !isTrailingDelimiter(str, i)) {
                        value.append(str.charAt(i++));
                    }
                }
                result.add(new AbstractMap.SimpleImmutableEntry<>(key, value.toString()));
            } else if (!key.isEmpty()) {
                result.add(new AbstractMap.SimpleImmutableEntry<>(key, ""));
            }
            // After a closing quote no whitespace is needed: a="x"b=1 gives (a, x) and (b, 1).
            i = skipWhitespace(str, i);
        }
        return result;
    }

    private static int skipWhitespace(String str, int i) {
        while (i < str.length() && Character.isWhitespace(str.charAt(i))) {
            i++;
        }
        return i;
    }

    private static boolean isTrailingDelimiter(String str, int i) {
        // A ";" counts only when nothing but whitespace follows it.
        return str.charAt(i) == ';' && str.substring(i + 1).isBlank();
    }

    // Message codes. They are rebuilt from stored ids and names whenever messages are looked up, so
    // the same owner must always give the same code.

    public static String constructMessageKeyForApplicationDescription(ApplicationBean application) {
        // For example id 7 gives "application.7.description".
        return "application." + application.getId() + ".description";
    }

    public static String constructMessageKeyForApplicationCopyrightAndLicense(ApplicationBean application) {
        return "application." + application.getId() + ".copyright";
    }

    /**
     * The entity and the bean of one setting give the same code.
     */
    public static String constructMessageKeyForApplicationSettingDescription(ApplicationSetting setting) {
        // Goes through the shared builder, so this code and the one from the bean agree when their
        // ids agree.
        return applicationSettingKey(setting.getApplication().getId(), setting.getId());
    }

    public static String constructMessageKeyForApplicationSettingDescription(ApplicationSettingBean setting) {
        return applicationSettingKey(setting.getApplicationId(), setting.getId());
    }

    /**
     * Example: application 3, setting 12 gives "application.3.setting.12.description".
     */
    private static String applicationSettingKey(Long applicationId, Long settingId) {
        return "application." + applicationId + ".setting." + settingId + ".description";
    }

    public static String constructMessageKeyForModuleCopyrightAndLicense(ModuleDefinition moduleDefinition) {
        // Module codes are keyed by name, not by id, so renaming a module changes all of its
        // codes.
        return "module." + moduleDefinition.getName() + ".copyright";
    }

    public static String constructMessageKeyForModuleDescription(ModuleDefinition moduleDefinition) {
        return "module." + moduleDefinition.getName() + ".description";
    }

    public static String constructMessageKeyForModuleHelp(ModuleDefinition moduleDefinition) {
        return "module." + moduleDefinition.getName() + ".help";
    }

    public static String constructMessageKeyForModuleSettingDescription(ModuleDefinition moduleDefinition, String settingName) {
        return "module." + moduleDefinition.getName() + ".setting." + settingName + ".description";
    }

    public static String constructMessageKeyForModuleExampleDescription(ModuleDefinition moduleDefinition, String exampleId) {
        return "module." + moduleDefinition.getName() + ".example." + exampleId + ".description";
    }

    public static String constructMessageKeyForModuleTypeDescription(ModuleDefinition moduleDefinition, String type) {
        return "module." + moduleDefinition.getName() + ".type." + type + ".description";
    }

    public static String constructMessageKeyForModuleTypeElementDescription(ModuleDefinition moduleDefinition, String type, Integer position) {
        // Example: module m, type t, position 2 gives "module.m.type.t.element.2.description".
        return "module." + moduleDefinition.getName() + ".type." + type + ".element." + position + ".description";
    }
}
