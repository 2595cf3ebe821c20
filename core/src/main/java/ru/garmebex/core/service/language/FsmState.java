/*
 * Names the states of the parser for the solution description language, each paired with the
 * keywords that select it. The String constructor wraps a single word into a list and delegates to
 * the list constructor, which stores it in the public words field. check compares the key of a
 * Map.Entry against those words, ignoring case, and getWord returns the first word as the
 * canonical spelling. Field constants follow their declaring state only by position and
 * indentation. Keywords such as "name", "cfg" or "enable" repeat across groups, so check alone
 * cannot tell those constants apart, and the caller must narrow the candidates to the current
 * group.
 */
package ru.garmebex.core.service.language;

import java.util.List;
import java.util.Map;

/**
 * Состояния конечного автомата разбора языка описания решения
 */
public enum FsmState {
    /**
     * Ожидание определения последующего состояния
     */
    STATE_IDLE(((List<String>)null)),
    /**
     * Like STATE_IDLE it passes a null list, so check is always false and getWord gives an empty
     * string; the cast is needed because a bare null would be ambiguous between the two
     * constructors.
     */
    STATE_STOP(((List<String>)null)),
    /**
     * Null keyword list as well, so no entry key ever selects this state through check.
     */
    STATE_ERROR(((List<String>)null)),
    /**
     * Определение завершения, ожидание продолжения разбора потока
     */
    STATE_END(";"),
    /**
     * Разбор кода объявления контейнера
     */
    STATE_CONTAINER("container"),
        /**
         * Разбор списка параметров контейнера
         */
        CONTAINER_FIELD_NAME("name"),
        /**
         * "enable" is also the keyword of the module configuration, execution context and
         * application enable fields, so check matches all four.
         */
        CONTAINER_FIELD_ENABLE("enable"),
    /**
     * Разбор кода объявления конфигурации
     */
    STATE_MODULE_CONFIGURATION(List.of("cfg", "configuration")),
        /**
         * Разбор списка параметров конфигурации
         */
        MODULE_CONFIGURATION_FIELD_APPLICATION(List.of("app", "application")),
        /**
         * The keyword is "module" even though the constant names a module definition.
         */
        MODULE_CONFIGURATION_FIELD_MODULE_DEFINITION(List.of("module")),
        MODULE_CONFIGURATION_FIELD_NAME(List.of("name")),
        MODULE_CONFIGURATION_FIELD_DESCRIPTION(List.of("desc", "description")),
        /**
         * Matching ignores case, so a key "DATASAVEPERIOD" matches this camelCase keyword too.
         */
        MODULE_CONFIGURATION_FIELD_DATA_SAVE_PERIOD(List.of("dataSavePeriod")),
        MODULE_CONFIGURATION_FIELD_BUFFER_SIZE(List.of("bufferSize")),
        MODULE_CONFIGURATION_FIELD_THREAD_BUFFER_SIZE(List.of("threadBufferSize")),
        MODULE_CONFIGURATION_FIELD_GENERATE_SYSTEM_DATA(List.of("generateSystemData")),
        MODULE_CONFIGURATION_FIELD_LOGGER_TYPE(List.of("loggerType")),
        MODULE_CONFIGURATION_FIELD_LOG_ERRORS(List.of("logErrors")),
        MODULE_CONFIGURATION_FIELD_ENABLE(List.of("enable")),
        MODULE_CONFIGURATION_FIELD_WORK_DIRECTORY(List.of("workDirectory")),
    /**
     * Разбор кода установки параметра конфигурации
     */
    STATE_MODULE_CONFIGURATION_SETTING(List.of("setting")),
        /**
         * These keywords equal those of STATE_MODULE_CONFIGURATION, so a "cfg" key matches both
         * the state and this field.
         */
        MODULE_CONFIGURATION_SETTING_FIELD_CONFIGURATION(List.of("cfg", "configuration")),
        MODULE_CONFIGURATION_SETTING_FIELD_NAME(List.of("name")),
        MODULE_CONFIGURATION_SETTING_FIELD_VALUE(List.of("value")),
    /**
     * Разбор кода описания переменной конфигурации
     */
    STATE_MODULE_CONFIGURATION_VARIABLE(List.of("var", "variable")),
        /**
         * Разбор списка параметров переменной конфигурации
         */
        MODULE_CONFIGURATION_VARIABLE_FIELD_CONFIGURATION(List.of("cfg", "configuration")),
        MODULE_CONFIGURATION_VARIABLE_FIELD_NAME(List.of("name")),
        MODULE_CONFIGURATION_VARIABLE_FIELD_TYPE(List.of("type")),
        MODULE_CONFIGURATION_VARIABLE_FIELD_VALUE(List.of("value")),
    /**
     * Разбор кода объявления контекста обработки
     */
    STATE_EXECUTION_CONTEXT(List.of("ec", "executionContext")),
        /**
         * Разбор списка параметров контекста обработки
         */
        EXECUTION_CONTEXT_FIELD_CONFIGURATION(List.of("cfg", "configuration")),
        EXECUTION_CONTEXT_FIELD_NAME(List.of("name")),
        EXECUTION_CONTEXT_FIELD_TYPE(List.of("type")),
        EXECUTION_CONTEXT_FIELD_MAX_WORK_INTERVAL(List.of("maxWorkInterval")),
        EXECUTION_CONTEXT_FIELD_TRIGGER_TYPE(List.of("triggerType")),
        EXECUTION_CONTEXT_FIELD_SYSTEM_TRIGGER_INTERVAL(List.of("systemTriggerInterval")),
        EXECUTION_CONTEXT_FIELD_LOGGER_TYPE(List.of("loggerType")),
        EXECUTION_CONTEXT_FIELD_ENABLE(List.of("enable")),
        /**
         * getWord returns "mECs", the first alias; the same short-then-long order holds for the
         * next two fields.
         */
        EXECUTION_CONTEXT_FIELD_MANAGED_EXECUTION_CONTEXTS(List.of("mECs", "managedECs")),
        EXECUTION_CONTEXT_FIELD_MANAGED_CONFIGURATIONS(List.of("mCfgs", "managedCfgs")),
        EXECUTION_CONTEXT_FIELD_NEXT_EXECUTION_CONTEXT_LIST(List.of("nECs", "nextECs")),
    /**
     * Разбор кода объявления источника контекста обработки
     */
    STATE_CONTEXT_SOURCE(List.of("cs", "contextSource")),
        /**
         * Разбор списка параметров источника контекста обработки
         */
        CONTEXT_SOURCE_FIELD_CONFIGURATION(List.of("cfg", "configuration")),
        /**
         * Shares "ec" and "executionContext" with STATE_EXECUTION_CONTEXT.
         */
        CONTEXT_SOURCE_FIELD_EXECUTION_CONTEXT(List.of("ec", "executionContext")),
        CONTEXT_SOURCE_FIELD_PARENT(List.of("parent")),
        CONTEXT_SOURCE_FIELD_SOURCE_TYPE(List.of("srcType", "sourceType")),
        CONTEXT_SOURCE_FIELD_SOURCE(List.of("src", "source")),
        CONTEXT_SOURCE_FIELD_EVENT_DRIVEN(List.of("eventDriven")),
        CONTEXT_SOURCE_FIELD_GET_TYPE(List.of("getType")),
        CONTEXT_SOURCE_FIELD_COUNT_LAST(List.of("countLast")),
        /**
         * Its keyword is "type", not "valueType", so a key "type" selects it.
         */
        CONTEXT_SOURCE_FIELD_VALUE_TYPE(List.of("type")),
        CONTEXT_SOURCE_FIELD_VALUE(List.of("value")),
        CONTEXT_SOURCE_FIELD_ADDITIONAL_PARAM(List.of("additionalParam")),
    /**
     * Разбор кода объявления фильтра источника контекста обработки
     */
    STATE_SOURCE_FILTER(List.of("sf", "sourceFilter")),
        /**
         * Разбор списка параметров фильтра источника контекста обработки
         */
        SOURCE_FILTER_FIELD_CONFIGURATION(List.of("cfg", "configuration")),
        SOURCE_FILTER_FIELD_EXECUTION_CONTEXT(List.of("ec", "executionContext")),
        /**
         * Shares "cs" and "contextSource" with STATE_CONTEXT_SOURCE.
         */
        SOURCE_FILTER_FIELD_CONTEXT_SOURCE(List.of("cs", "contextSource")),
        SOURCE_FILTER_FIELD_TYPE(List.of("type")),
        SOURCE_FILTER_FIELD_FIELD_NAME(List.of("fieldName")),
        SOURCE_FILTER_FIELD_MIN(List.of("min")),
        SOURCE_FILTER_FIELD_MAX(List.of("max")),
        SOURCE_FILTER_FIELD_PATHS(List.of("paths")),
        SOURCE_FILTER_FIELD_FOR_OBJECT(List.of("forObject")),
        SOURCE_FILTER_FIELD_RANGES(List.of("ranges")),
        SOURCE_FILTER_FIELD_PERIOD(List.of("period")),
        SOURCE_FILTER_FIELD_COUNT_PERIODS(List.of("countPeriods")),
        SOURCE_FILTER_FIELD_START_OFFSET(List.of("startOffset")),
        SOURCE_FILTER_FIELD_NEED_CONTAIN(List.of("needContain")),
        SOURCE_FILTER_FIELD_VALUE(List.of("value")),
        SOURCE_FILTER_FIELD_NEED_EQUALS(List.of("needEquals")),
    /**
     * Разбор кода объявления приложения
     */
    STATE_APPLICATION(List.of("app", "application")),
        /**
         * Разбор списка параметров приложения
         */
        APPLICATION_FIELD_PARENT(List.of("parent")),
        APPLICATION_FIELD_NAME(List.of("name")),
        APPLICATION_FIELD_VER(List.of("ver", "version")),
        APPLICATION_FIELD_OS(List.of("os")),
        APPLICATION_FIELD_ARCH(List.of("arch")),
        APPLICATION_FIELD_AUTHOR(List.of("author")),
        APPLICATION_FIELD_CONTACTS(List.of("contacts")),
        APPLICATION_FIELD_HOMEPAGE(List.of("homePage")),
        APPLICATION_FIELD_CATEGORIES(List.of("categories")),
        APPLICATION_FIELD_THREADSAFE(List.of("threadSafe")),
        APPLICATION_FIELD_AUTOSTARTUP(List.of("autoStartUp")),
        APPLICATION_FIELD_ICON(List.of("icon")),
        APPLICATION_FIELD_ENABLE(List.of("enable")),
        APPLICATION_FIELD_FOR_POST_INSTALL(List.of("ecsPostInstall")),
        APPLICATION_FIELD_FOR_START(List.of("ecsStart")),
        APPLICATION_FIELD_FOR_PRE_STOP(List.of("ecsPreStop")),
        APPLICATION_FIELD_FOR_PRE_REMOVE(List.of("ecsPreRemove")),
        APPLICATION_FIELD_SYSTEM(List.of("ecsSystem")),
    /**
     * Разбор кода объявления сообщения
     */
    STATE_MESSAGE(List.of("msg", "message")),
    /**
     * Разбор списка параметров сообщения
     */
    MESSAGE_FIELD_APPLICATION(List.of("app", "application")),
    /**
     * Aliases equal those of STATE_APPLICATION_SETTING, so check does not separate the field from
     * that state.
     */
    MESSAGE_FIELD_APPLICATION_SETTING(List.of("appSetting", "applicationSetting")),
    MESSAGE_FIELD_TYPE(List.of("type")),
    MESSAGE_FIELD_LOCALE(List.of("locale")),
    MESSAGE_FIELD_VALUE(List.of("value")),
    /**
     * Разбор кода объявления изменения файлового ресурса приложения
     */
    STATE_APPLICATION_CHANGE_ELEMENT(List.of("appChangeElement", "applicationChangeElement")),
    /**
     * Разбор списка параметров изменения файлового ресурса приложения
     */
    APPLICATION_CHANGE_ELEMENT_FIELD_APPLICATION(List.of("app", "application")),
    APPLICATION_CHANGE_ELEMENT_FIELD_TYPE(List.of("type")),
    APPLICATION_CHANGE_ELEMENT_FIELD_ACTION(List.of("action")),
    APPLICATION_CHANGE_ELEMENT_FIELD_TARGET(List.of("target")),
    APPLICATION_CHANGE_ELEMENT_FIELD_POSITION(List.of("position")),
    APPLICATION_CHANGE_ELEMENT_FIELD_VALUE(List.of("value")),
    /**
     * Разбор кода объявления настройки приложения
     */
    STATE_APPLICATION_SETTING(List.of("appSetting", "applicationSetting")),
    /**
     * Разбор списка параметров настройки приложения
     */
    APPLICATION_SETTING_FIELD_APPLICATION(List.of("app", "application")),
    APPLICATION_SETTING_FIELD_NAME(List.of("name")),
    APPLICATION_SETTING_FIELD_TYPE(List.of("type")),
    APPLICATION_SETTING_FIELD_PATH(List.of("path")),
    APPLICATION_SETTING_FIELD_TRANSIENT(List.of("transient")),
    APPLICATION_SETTING_FIELD_VISIBLE(List.of("visible")),
    APPLICATION_SETTING_FIELD_EC_FOR_EXEC(List.of("ecForExec")),
    /**
     * The semicolon closes the constant list; it is required because constructors and members
     * follow.
     */
    ;
    /**
     * Механизм распознания состояния
     * @param words - Список ключевых слов
     */
    private FsmState(List<String> words) {
        // Stores the list as given, so a null list stays null; getWord and check both test for
        // that.
        this.words = words;
    }

    /**
     * List.of rejects null elements, so passing a null word here would fail during enum
     * initialization.
     */
    private FsmState(String word) {
        this(List.of(word));
    }

    /**
     * Returns the first alias: STATE_MODULE_CONFIGURATION gives "cfg", and STATE_IDLE gives ""
     * because its list is null.
     */
    public String getWord() {
        return (words == null || words.isEmpty()) ? "" : words.get(0);
    }

    public boolean check(Object _obj) {
        if (_obj == null) {
            // A null argument returns false before the cast is reached.
            return false;
        }
        // Unchecked cast: an argument that is not a Map.Entry throws ClassCastException, and a key
        // that is not a String fails when it is compared; only the key is ever read.
        Map.Entry<String, String> kv = (Map.Entry<String, String>) _obj;
        // An empty or null list yields false without streaming; otherwise any case-insensitive
        // match wins, so the entry ("APP", x) matches STATE_APPLICATION and several application
        // fields, while a null key matches nothing.
        return (((words != null) && !words.isEmpty()) &&
                (words.stream().anyMatch(w -> w.equalsIgnoreCase(kv.getKey()))));
    }

    /**
     * Public and final; lists built with List.of cannot be modified, and the three keyword-less
     * states hold null here.
     */
    public final List<String> words;
}
