/*
 * Turns a line-oriented configuration text into in-memory beans, then reconciles those parsed
 * results against bean sets supplied by callers. The beans cover a container, module
 * configurations with their settings, variables, execution contexts, context sources and source
 * filters, and applications with their messages, change elements and settings. parse collects each
 * terminated statement, splits it into key/value events and fires them into a finite state
 * machine. Field transitions convert values into a shared cache; end transitions build beans, file
 * them into maps keyed by owner names, and record a TextObject with the statement text. The
 * updateAndGetNew methods first prune parsed entries that the supplied beans no longer contain,
 * then pair each supplied bean with its parsed counterpart and TextObject and pass the pair to a
 * caller function. All state lives in one instance and is reset by clean, so one parser handles
 * one text at a time.
 */
package ru.garmebex.core.service.language;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seits.utils.fsm.FiniteStateMachine;
import ru.seits.utils.fsm.FiniteStateMachineImpl;
import ru.seits.utils.fsm.Transition;
import ru.seits.utils.fsm.TransitionBuilder;
import ru.seits.utils.fsm.TransitionImpl;
import ru.garmebex.api.enumeration.SourceFilterType;
import ru.garmebex.api.enumeration.SourceGetType;
import ru.garmebex.api.enumeration.SourceType;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.core.dto.bean.ContainerBean;
import ru.garmebex.core.dto.bean.app.ApplicationBean;
import ru.garmebex.core.dto.bean.app.ApplicationChangeElementBean;
import ru.garmebex.core.dto.bean.app.ApplicationSettingBean;
import ru.garmebex.core.dto.bean.cfg.ModuleConfigurationBean;
import ru.garmebex.core.dto.bean.cfg.ModuleConfigurationVariableBean;
import ru.garmebex.core.dto.bean.executions.ContextSourceBean;
import ru.garmebex.core.dto.bean.executions.ExecutionContextBean;
import ru.garmebex.core.dto.bean.executions.filter.SourceFilterNumberBean;
import ru.garmebex.core.dto.bean.executions.filter.SourceFilterObjectPathsBean;
import ru.garmebex.core.dto.bean.executions.filter.SourceFilterPositionBean;
import ru.garmebex.core.dto.bean.executions.filter.SourceFilterStringContainBean;
import ru.garmebex.core.dto.bean.executions.filter.SourceFilterStringEqualsBean;
import ru.garmebex.core.dto.bean.utils.MessageBean;
import ru.garmebex.core.other.exceptions.LanguageException;
import ru.garmebex.core.other.utils.CommonStrings;
import ru.garmebex.core.other.utils.ValueUtils;
import ru.garmebex.core.service.utils.ValidateUtilsServiceImpl;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IContextSourceBean;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationSettingBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationVariableBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterBean;
import ru.garmebex.processor.enumeration.ArchType;
import ru.garmebex.processor.enumeration.LoggerType;
import ru.garmebex.processor.enumeration.OsType;
import ru.garmebex.processor.enumeration.TriggerType;
import ru.garmebex.remote.api.enumeration.ApplicationSettingType;
import ru.garmebex.remote.api.enumeration.ChangeElementAction;
import ru.garmebex.remote.api.enumeration.ChangeElementType;
import ru.garmebex.remote.api.enumeration.MsgType;

/**
 * Parse results are not linked into each other's bean fields; they are spread over many maps that
 * tie items together by owner names (configuration, execution context, application) and by context
 * source paths. A name or path change therefore has to be applied to every map that uses it, and
 * the pruning methods below remove entries from each of those maps one by one.
 */
public class LanguageParser {
    /**
     * One record per recorded statement or blank line, in input order. state is the statement
     * kind, or null for placeholders. key names the owner and additionalKey the item within it:
     * container, configuration and application statements use the bean and null; settings and
     * variables use the configuration bean and the item name; execution contexts use configuration
     * and context beans; context sources use entry(configuration, context) and the path; filters
     * use entry(entry(configuration, context), path) and the list index; messages use the MsgType
     * and a list; change elements use the application and entry(index, bean); application settings
     * use the application and the setting bean.
     */
    public class TextObject {
        private final FsmState state;
        private final Object key;
        private final Object additionalKey;
        private String str;

        public TextObject(FsmState state, Object key, Object additionalKey) {
            this.state = state;
            this.key = key;
            this.additionalKey = additionalKey;
            // Because this is an inner class, the text is read from the parser instance that
            // creates the record, at the moment of creation. For a built statement that is the
            // full statement text, possibly spanning several input lines. For a placeholder it is
            // the blank line with its newline.
            str = LanguageParser.this.content;
        }

        public FsmState getState() {
            return state;
        }

        public Object getKey() {
            return key;
        }

        public Object getAdditionalKey() {
            return additionalKey;
        }

        public String getStr() {
            return str;
        }

        /**
         * Replaces the text kept for this entry; inside this class str is only assigned by the
         * constructor.
         */
        public void setStr(String str) {
            this.str = str;
        }
    }

    private final Logger logger = LogManager.getLogger(getClass());

    /**
     * One bean per container statement, in text order, each stamped with the id of the container
     * handed to parse.
     */
    private final List<IContainerBean> containers = new ArrayList<>();
    /**
     * Module configurations in text order. Configuration names given in later statements are
     * resolved against this list, and the first bean with the name wins. A repeated name is
     * appended again rather than replacing the earlier bean.
     */
    private final List<IModuleConfigurationBean> cfgs = new ArrayList<>();
    /**
     * Configuration name to the application field of its statement; an entry exists only when that
     * field was given.
     */
    private final Map<String, String> cfgAppPath = new HashMap<>();
    /**
     * Configuration name to work directory, present only when given; findAndCompare for
     * configurations reports a difference whenever an entry exists here.
     */
    private final Map<String, String> cfgWorkDirectory = new HashMap<>();
    /**
     * Configuration name to (setting name, raw value) pairs in text order. Values stay strings
     * here and are only converted, with the type of the supplied bean, when findAndCompareSettings
     * compares them.
     */
    private final Map<String, List<Map.Entry<String, String>>> settings = new HashMap<>();
    /**
     * Configuration name to variable beans whose values were already converted during parsing.
     */
    private final Map<String, List<IModuleConfigurationVariableBean>> variables = new HashMap<>();
    /**
     * Configuration name to execution contexts in text order. Context source and filter statements
     * look up execution context names only inside the list of their own configuration.
     */
    private final Map<String, List<IExecutionContextBean>> executionContexts = new HashMap<>();
    /**
     * The three maps from here are keyed by (configuration name, execution context name) and hold
     * the lists parsed by parsList. The value is null when the statement lacked the field, because
     * the end handler puts the entry regardless.
     */
    private final Map<Map.Entry<String, String>, List<String>> ecManagedEcs = new HashMap<>();
    private final Map<Map.Entry<String, String>, List<String>> ecManagedCfgs = new HashMap<>();
    private final Map<Map.Entry<String, String>, List<String>> ecNextEcs = new HashMap<>();
    /**
     * (configuration name, context name) to every context source of that context as (path, bean),
     * in text order and regardless of nesting depth.
     */
    private final Map<Map.Entry<String, String>, List<Map.Entry<String, IContextSourceBean>>> contextSources = new HashMap<>();
    /**
     * ((configuration name, context name), parent path) to the direct children of that parent;
     * top-level sources sit under the empty path. The size of this list supplies the index used in
     * the next child's path.
     */
    private final Map<Map.Entry<Map.Entry<String, String>, String>, List<Map.Entry<String, IContextSourceBean>>> contextSourcesSourceParent = new HashMap<>();
    /**
     * ((configuration name, context name), path) to the raw source string of that context source,
     * which the bean itself does not receive.
     */
    private final Map<Map.Entry<Map.Entry<String, String>, String>, String> contextSourcesSourceSrc = new HashMap<>();
    /**
     * ((configuration name, context name), context source path) to filters in text order. A
     * filter's index in this list is stored as the additionalKey of its TextObject. Pruning only
     * cuts entries off the tail, so indexes kept by surviving filters stay correct.
     */
    private final Map<Map.Entry<Map.Entry<String, String>, String>, List<ISourceFilterBean>> sourceFilters = new HashMap<>();
    private final List<ApplicationBean> apps = new ArrayList<>();
    /**
     * Application name to parent name, or to null when the statement had no parent field.
     */
    private final Map<String, String> appParent = new HashMap<>();
    /**
     * Application name to locale to description text; a later message for the same application and
     * locale overwrites the earlier text but still adds its own TextObject.
     */
    private final Map<String, Map<String, String>> appDesc = new HashMap<>();
    /**
     * Application name to locale to licence text, filled by APPLICATION_LICENSE messages the same
     * way as descriptions.
     */
    private final Map<String, Map<String, String>> appCopyright = new HashMap<>();
    /**
     * This map and the next four map an application name to a list from parsList, or to null when
     * the statement lacked the field.
     */
    private final Map<String, List<String>> appPostInstall = new HashMap<>();
    private final Map<String, List<String>> appStart = new HashMap<>();
    private final Map<String, List<String>> appPreStop = new HashMap<>();
    private final Map<String, List<String>> appPreRemove = new HashMap<>();
    private final Map<String, List<String>> appSystem = new HashMap<>();
    private final Map<String, List<String>> appRequiredApps = new HashMap<>();
    /**
     * Application name to change elements in text order. The position of an element in this list
     * is the integer half of the keys in changeElementTargetPath and changeElementValue.
     */
    private final Map<String, List<ApplicationChangeElementBean>> appChangeElement = new HashMap<>();
    /**
     * (application name, index) to target path of the change element, kept outside the bean.
     */
    private final Map<Map.Entry<String, Integer>, String> changeElementTargetPath = new HashMap<>();
    /**
     * (application name, index) to value string of the change element, kept outside the bean.
     */
    private final Map<Map.Entry<String, Integer>, String> changeElementValue = new HashMap<>();
    /**
     * Application name to setting beans in text order.
     */
    private final Map<String, List<ApplicationSettingBean>> appSetting = new HashMap<>();
    /**
     * Application name to setting name to path string, kept outside the setting bean.
     */
    private final Map<String, Map<String, String>> appSettingPath = new HashMap<>();
    /**
     * Application name to setting name to the execution-context string of that setting, kept
     * outside the bean.
     */
    private final Map<String, Map<String, String>> appSettingEcForExecPath = new HashMap<>();
    /**
     * (application name, setting name) to locale to setting description text.
     */
    private final Map<Map.Entry<String, String>, Map<String, String>> appSettingDesc = new HashMap<>();
    /**
     * Converted field values of the statement being parsed, keyed by the field's FsmState
     * constant. It is cleared when a statement starts and after it ends, so nothing carries over.
     * An absent key means the field was not given or converted to null; end handlers turn that
     * into defaults through getOrDefault.
     */
    private final Map<Object, Object> cache = new HashMap<>();
    /**
     * One TextObject per recorded statement or placeholder line, in input order. Its size doubles
     * as the line number in parse errors. That number counts entries, not physical lines, once a
     * statement has spanned several lines.
     */
    private final List<TextObject> parsedText = new ArrayList<>();


    /**
     * Built once in the constructor and reused by every parse; clean only moves it back to
     * STATE_IDLE.
     */
    private final FiniteStateMachine fsm;
    //current
    private IContainerBean currentContainerBean;
    /**
     * The current fields hold the most recently built bean of each kind and act as defaults when a
     * statement omits its owner. For example, a variable statement with no configuration field
     * attaches to the configuration parsed last. They persist across statements within one parse.
     */
    private IModuleConfigurationBean currentModuleConfigurationBean;
    private IModuleConfigurationVariableBean currentModuleConfigurationVariableBean;
    private IExecutionContextBean currentExecutionContextBean;
    private IContextSourceBean currentContextSourceBean;
    /**
     * Path of the last context source, paired with currentContextSourceBean as the default target
     * of filter statements.
     */
    private String currentContextSourceBeanPath;
    private ISourceFilterBean currentSourceFilterBean;
    private ApplicationBean currentApplicationBean;


    /**
     * The container passed to parse; its id is written into every container, configuration and
     * application bean built.
     */
    private IContainerBean containerBean;

    /**
     * Text accumulated for the statement in progress. It is null before parse starts and after
     * clean, and empty between statements.
     */
    private String content = null;
    private LanguageException lastException = null;
    /**
     * Last built application setting, the default setting for APPLICATION_SETTING_DESCRIPTION
     * messages that omit one.
     */
    private ApplicationSettingBean currentApplicationSettingBean;

    /**
     * Every statement kind adds a start transition out of STATE_IDLE into its own state, field
     * transitions that stay in that state, and an end transition back to STATE_IDLE. The kinds
     * therefore only meet at STATE_IDLE. The order of the add calls only sets the order of the
     * list.
     */
    public LanguageParser() {
        List<Transition> transitions = new LinkedList<>();
        addTransitionContainer(transitions);
        addTransitionModuleConfiguration(transitions);
        addTransitionModuleConfigurationSetting(transitions);
        addTransitionModuleConfigurationVariable(transitions);
        addTransitionExecutionContext(transitions);
        addTransitionContextSource(transitions);
        addTransitionSourceFilter(transitions);
        addTransitionApplication(transitions);
        addTransitionMessage(transitions);
        addTransitionAppChangeElement(transitions);
        addTransitionAppSetting(transitions);

        // Starts in STATE_IDLE. STATE_ERROR, which every transition names as its error state, is
        // passed in the set together with STATE_STOP.
        fsm = new FiniteStateMachineImpl(FsmState.STATE_IDLE, Set.of(FsmState.STATE_STOP, FsmState.STATE_ERROR), transitions);
    }

    /**
     * Statements may span lines: text is joined until a line whose trimmed form ends with the end
     * word, then fired as one statement. Errors are never thrown from here. The first failure is
     * stored in lastException, and every later line is skipped once the FSM sits in a final state.
     * Callers must check getLastException afterwards to learn whether the whole text was read.
     */
    public void parse(final String str, final IContainerBean containerBean) {
        // Checked before clean runs, so this check happens before the results of a previous parse
        // are discarded.
        ValidateUtilsServiceImpl.checkObject(containerBean, "container");
        clean();

        this.containerBean = containerBean;
        // Set to empty because clean leaves it null and the loop appends to it.
        content = "";

        //analyze items
        fsm.setLastException(null);

        try {
            Arrays.stream(str.split("\n")).forEach(s -> {
                // forEach cannot break, so after an error each remaining line returns here without
                // being read or recorded.
                if (fsm.isInFinaleState()) {
                    return;
                }
                // Each line is appended with its newline so that multi-line statements keep their
                // original layout in TextObject.str.
                content = content + s + "\n";
                // A non-blank accumulation on a line that does not begin with the end word is a
                // statement in progress. Text that is still only whitespace, and any line
                // beginning with the end word, go to the placeholder branch instead, together with
                // whatever was accumulated before.
                if (!content.isBlank() && !s.startsWith(FsmState.STATE_END.getWord())) {
                    // Keeps accumulating. For example, a line "A" followed by a line "B" plus the
                    // end word forms one statement whose content is "A\nB" plus the end word.
                    if (!s.trim().endsWith(FsmState.STATE_END.getWord())) {
                        return;
                    }
                    // Drops the newline appended above, so content now holds exactly the statement
                    // text that the TextObjects of this statement capture.
                    content = content.substring(0, content.length() - 1);
                    logger.debug("parse command: {}", content);
                    // One further trailing character is cut before splitting, and each resulting
                    // entry is fired in the order returned. Converters that read other cached
                    // fields, such as a value reading the type or a context reading the
                    // configuration, therefore only see fields that came earlier in the statement.
                    CommonStrings.splitByKeyValues(content.substring(0, content.length() - 1)).forEach(fsm::fire);
                    // The synthetic event carries the end word as both key and value. It triggers
                    // the end transition of the current kind, which builds the bean, records it
                    // and returns to STATE_IDLE.
                    fsm.fire(Map.entry(FsmState.STATE_END.getWord(), FsmState.STATE_END.getWord()));
                    // After a failure the FSM's exception is wrapped with the statement text and
                    // parsedText.size() as the line number. content is left untouched, and the
                    // remaining lines are skipped by the check at the top of the loop. A final
                    // state without a recorded exception falls through and is treated like a
                    // finished statement.
                    if (fsm.isInFinaleState()) {
                        logger.warn("error while parse command: {}, line {}", content, parsedText.size());
                        if (fsm.getLastException() != null) {
                            setLastException(new LanguageException(String.format("error: %s while parse command: %s, line %d", fsm.getLastException().getMessage(), content, parsedText.size()), fsm.getLastException()));
                            fsm.setLastException(null);
                            return;
                        }
                    }

                    // Resets the per-statement error and text so the next line starts a new
                    // statement.
                    fsm.setLastException(null);
                    content = "";
                } else {
                    // Records a placeholder so that blank lines still occupy an entry in
                    // parsedText; any text accumulated before a line that begins with the end word
                    // is stored here and never fired.
                    parsedText.add(new TextObject(null, null, null));
                    content = "";
                }
            });
        } catch (Throwable e) {
            logger.warn("error while parse command: {}, line {}", content, parsedText.size());
            logger.error(ValueUtils.getStackTraceAsString(e));
            setLastException(new LanguageException(String.format("error in line %d", parsedText.size()), e));
            fsm.setLastException(null);
            return;
        } finally {
            // Runs on every exit so no FSM exception outlives this call.
            fsm.setLastException(null);
        }
    }

    /**
     * Empties every result collection, resets the current beans, content and lastException, and
     * returns the FSM to STATE_IDLE; the transitions themselves are kept. parse calls this first,
     * so results of two texts never mix.
     */
    public void clean() {
        containers.clear();
        cfgs.clear();
        cfgAppPath.clear();
        cfgWorkDirectory.clear();
        settings.clear();
        variables.clear();
        executionContexts.clear();
        ecManagedEcs.clear();
        ecManagedCfgs.clear();
        ecNextEcs.clear();
        contextSources.clear();
        contextSourcesSourceParent.clear();
        contextSourcesSourceSrc.clear();
        sourceFilters.clear();
        apps.clear();
        appParent.clear();
        appDesc.clear();
        appCopyright.clear();
        appPostInstall.clear();
        appStart.clear();
        appPreStop.clear();
        appPreRemove.clear();
        appSystem.clear();
        appSetting.clear();
        appSettingPath.clear();
        appSettingEcForExecPath.clear();
        appRequiredApps.clear();
        appChangeElement.clear();
        changeElementTargetPath.clear();
        changeElementValue.clear();
        appSettingDesc.clear();
        cache.clear();
        parsedText.clear();

        currentContainerBean = null;
        currentModuleConfigurationBean = null;
        currentModuleConfigurationVariableBean = null;
        currentExecutionContextBean = null;
        currentContextSourceBean = null;
        currentContextSourceBeanPath = null;
        currentSourceFilterBean = null;
        currentApplicationBean = null;

        // Needed because a previous parse may have stopped in STATE_ERROR or in the middle of a
        // statement, where the start transitions, all sourced at STATE_IDLE, would not apply.
        fsm.setCurrentState(FsmState.STATE_IDLE);
        content = null;
        lastException = null;
    }

    /**
     * Builds the handler shared by field and start transitions. Each event is treated as a
     * Map.Entry of strings; only its value reaches func, since the key was already matched by the
     * transition's checker. A non-null result is cached under stateProcessed, and a second
     * occurrence of the same field overwrites the first.
     */
    private Predicate<Object> toEventHandler(FsmState stateProcessed, Function<String, Object> func) {
        return event -> {
            // A null event is refused with false.
            if (event == null) {
                return false;
            }
            // Without a converter the event is accepted and nothing is cached.
            if (func == null) {
                return true;
            }
            // Any exception thrown by func, for example NumberFormatException from
            // Integer::valueOf on "x" or IllegalArgumentException from an enum valueOf with an
            // unknown name, leaves this handler uncaught.
            final var result = func.apply(((Map.Entry<String, String>) event).getValue());
            // Null results are not cached, so the field stays absent and the end handler applies
            // its default. For example, a configuration name that matches no parsed configuration
            // yields null, and the statement then falls back to currentModuleConfigurationBean.
            if (result != null) {
                cache.put(stateProcessed, result);
            }
            return true;
        };
    }

    /**
     * Transition for one field of a statement kind: it applies while in state when
     * stateProcessed.check accepts the event. Unlike the start and end builders it sets no target
     * state. Failures lead to STATE_ERROR.
     */
    private TransitionImpl getTransactionSimple(final FsmState state, final FsmState stateProcessed, final Function<String, Object> func) {
        return new TransitionBuilder()
                .setName(stateProcessed.name())
                .setSourceState(state)
                .setEventChecker(stateProcessed::check)
                .setEventHandler(toEventHandler(stateProcessed, func))
                .setErrorState(FsmState.STATE_ERROR)
                .build();
    }

    /**
     * Transition that opens a statement of kind stateProcessed. It applies only in STATE_IDLE and
     * moves the FSM into that kind's state, where the kind's field transitions apply.
     */
    private TransitionImpl getTransactionSimpleStart(final FsmState stateProcessed, final Consumer<Object> func) {
        return new TransitionBuilder()
                .setName(stateProcessed.name())
                .setSourceState(FsmState.STATE_IDLE)
                .setEventChecker(stateProcessed::check)
                .setEventHandler(toEventHandler(stateProcessed, o -> {
                    // Clears fields left over from a statement whose end handler failed before its
                    // own clear, so they cannot leak into this one.
                    cache.clear();
                    if (func != null) {
                        func.accept(o);
                    }
                    // Returning null means nothing is cached under the statement's own state.
                    return null;
                }))
                .setTargetState(stateProcessed)
                .setErrorState(FsmState.STATE_ERROR)
                .build();
    }

    /**
     * Transition that closes a statement: on the end event in state it runs func, which builds and
     * records the bean from cache, then clears cache and returns to STATE_IDLE.
     */
    private TransitionImpl getTransactionSimpleEnd(final FsmState state, final Consumer<Object> func) {
        return new TransitionBuilder()
                .setName(FsmState.STATE_END.name())
                .setSourceState(state)
                .setEventChecker(FsmState.STATE_END::check)
                .setEventHandler(evt -> {
                    if (func != null) {
                        func.accept(evt);
                    }
                    // Cleared only after func because func reads the collected fields; if func
                    // throws, the start transition of the next statement clears them instead.
                    cache.clear();
                    return true;
                })
                .setTargetState(FsmState.STATE_IDLE)
                .setErrorState(FsmState.STATE_ERROR)
                .build();
    }

    /**
     * Container statement: a name and an enable flag, parsed by Boolean.valueOf, where any text
     * other than "true" ignoring case gives false.
     */
    private void addTransitionContainer(final List<Transition> transitions) {
        transitions.add(getTransactionSimpleStart(FsmState.STATE_CONTAINER, null));
        transitions.add(getTransactionSimple(FsmState.STATE_CONTAINER, FsmState.CONTAINER_FIELD_NAME, value -> value));
        transitions.add(getTransactionSimple(FsmState.STATE_CONTAINER, FsmState.CONTAINER_FIELD_ENABLE, Boolean::valueOf));
        transitions.add(getTransactionSimpleEnd(FsmState.STATE_CONTAINER, event -> {
            // The id comes from the container passed to parse, not from the statement; the
            // remaining arguments are left null.
            currentContainerBean = new ContainerBean(
                    null,
                    containerBean.getId(),
                    (String) cache.get(FsmState.CONTAINER_FIELD_NAME),
                    (Boolean) cache.get(FsmState.CONTAINER_FIELD_ENABLE),
                    null,
                    null,
                    null);
            containers.add(currentContainerBean);
            parsedText.add(new TextObject(FsmState.STATE_CONTAINER, currentContainerBean, null));
        }));
    }

    /**
     * Module configuration statement; numeric fields go through Long.valueOf, flags through
     * Boolean.valueOf and the logger type through the enum's valueOf, which needs the exact
     * constant name.
     */
    private void addTransitionModuleConfiguration(final List<Transition> transitions) {
        transitions.add(getTransactionSimpleStart(FsmState.STATE_MODULE_CONFIGURATION, null));
        transitions.add(getTransactionSimple(FsmState.STATE_MODULE_CONFIGURATION, FsmState.MODULE_CONFIGURATION_FIELD_APPLICATION, value -> value));
        transitions.add(getTransactionSimple(FsmState.STATE_MODULE_CONFIGURATION, FsmState.MODULE_CONFIGURATION_FIELD_MODULE_DEFINITION, value -> value));
        transitions.add(getTransactionSimple(FsmState.STATE_MODULE_CONFIGURATION, FsmState.MODULE_CONFIGURATION_FIELD_NAME, value -> value));
        transitions.add(getTransactionSimple(FsmState.STATE_MODULE_CONFIGURATION, FsmState.MODULE_CONFIGURATION_FIELD_DESCRIPTION, value -> value));
        transitions.add(getTransactionSimple(FsmState.STATE_MODULE_CONFIGURATION, FsmState.MODULE_CONFIGURATION_FIELD_DATA_SAVE_PERIOD, Long::valueOf));
        transitions.add(getTransactionSimple(FsmState.STATE_MODULE_CONFIGURATION, FsmState.MODULE_CONFIGURATION_FIELD_BUFFER_SIZE, Long::valueOf));
        transitions.add(getTransactionSimple(FsmState.STATE_MODULE_CONFIGURATION, FsmState.MODULE_CONFIGURATION_FIELD_THREAD_BUFFER_SIZE, Long::valueOf));
        transitions.add(getTransactionSimple(FsmState.STATE_MODULE_CONFIGURATION, FsmState.MODULE_CONFIGURATION_FIELD_GENERATE_SYSTEM_DATA, Boolean::valueOf));
        transitions.add(getTransactionSimple(FsmState.STATE_MODULE_CONFIGURATION, FsmState.MODULE_CONFIGURATION_FIELD_ENABLE, Boolean::valueOf));
        transitions.add(getTransactionSimple(FsmState.STATE_MODULE_CONFIGURATION, FsmState.MODULE_CONFIGURATION_FIELD_LOGGER_TYPE, LoggerType::valueOf));
        transitions.add(getTransactionSimple(FsmState.STATE_MODULE_CONFIGURATION, FsmState.MODULE_CONFIGURATION_FIELD_LOG_ERRORS, Boolean::valueOf));
        transitions.add(getTransactionSimple(FsmState.STATE_MODULE_CONFIGURATION, FsmState.MODULE_CONFIGURATION_FIELD_WORK_DIRECTORY, value -> value));
        transitions.add(getTransactionSimpleEnd(FsmState.STATE_MODULE_CONFIGURATION, event -> {
            // Fields missing from the statement arrive as null constructor arguments, because
            // cache.get yields null for them.
            currentModuleConfigurationBean = new ModuleConfigurationBean(
                    null,
                    containerBean.getId(),
                    null,
                    (String) cache.get(FsmState.MODULE_CONFIGURATION_FIELD_MODULE_DEFINITION),
                    (String) cache.get(FsmState.MODULE_CONFIGURATION_FIELD_NAME),
                    (String) cache.get(FsmState.MODULE_CONFIGURATION_FIELD_DESCRIPTION),
                    (Long) cache.get(FsmState.MODULE_CONFIGURATION_FIELD_DATA_SAVE_PERIOD),
                    (Long) cache.get(FsmState.MODULE_CONFIGURATION_FIELD_BUFFER_SIZE),
                    (Long) cache.get(FsmState.MODULE_CONFIGURATION_FIELD_THREAD_BUFFER_SIZE),
                    (Boolean) cache.get(FsmState.MODULE_CONFIGURATION_FIELD_GENERATE_SYSTEM_DATA),
                    (LoggerType) cache.get(FsmState.MODULE_CONFIGURATION_FIELD_LOGGER_TYPE),
                    (Boolean) cache.get(FsmState.MODULE_CONFIGURATION_FIELD_LOG_ERRORS),
                    (Boolean) cache.get(FsmState.MODULE_CONFIGURATION_FIELD_ENABLE),
                    null,
                    null,
                    null);
            // Work directory and application are kept in side maps keyed by the configuration name
            // instead of in the bean, and only when given.
            var value = cache.get(FsmState.MODULE_CONFIGURATION_FIELD_WORK_DIRECTORY);
            if (value != null) {
                cfgWorkDirectory.put(currentModuleConfigurationBean.getName(), (String) value);
            }
            value = cache.get(FsmState.MODULE_CONFIGURATION_FIELD_APPLICATION);
            if (value != null) {
                cfgAppPath.put(currentModuleConfigurationBean.getName(), (String) value);
            }

            // Appended even when a configuration with this name already exists; lookups by name
            // elsewhere take the first one.
            cfgs.add(currentModuleConfigurationBean);
            parsedText.add(new TextObject(FsmState.STATE_MODULE_CONFIGURATION, currentModuleConfigurationBean, null));
        }));
    }

    /**
     * Configuration setting statement: configuration reference, setting name and raw value.
     */
    private void addTransitionModuleConfigurationSetting(final List<Transition> transitions) {
        transitions.add(getTransactionSimpleStart(FsmState.STATE_MODULE_CONFIGURATION_SETTING, null));
        // The configuration name must match exactly; an unknown name yields null, which is not
        // cached, so the setting goes to the current configuration.
        transitions.add(getTransactionSimple(FsmState.STATE_MODULE_CONFIGURATION_SETTING, FsmState.MODULE_CONFIGURATION_SETTING_FIELD_CONFIGURATION, value -> cfgs.stream().filter(c -> Objects.equals(c.getName(), value)).findFirst().orElse(null)));
        transitions.add(getTransactionSimple(FsmState.STATE_MODULE_CONFIGURATION_SETTING, FsmState.MODULE_CONFIGURATION_SETTING_FIELD_NAME, value -> value));
        transitions.add(getTransactionSimple(FsmState.STATE_MODULE_CONFIGURATION_SETTING, FsmState.MODULE_CONFIGURATION_SETTING_FIELD_VALUE, value -> value));
        transitions.add(getTransactionSimpleEnd(FsmState.STATE_MODULE_CONFIGURATION_SETTING, event -> {
            // With neither a resolvable configuration field nor any earlier configuration, the
            // bean is null and getName below throws NullPointerException.
            IModuleConfigurationBean moduleConfigurationBean = (IModuleConfigurationBean) cache.getOrDefault(FsmState.MODULE_CONFIGURATION_SETTING_FIELD_CONFIGURATION, currentModuleConfigurationBean);
            // Stored as a raw name/value pair under the configuration name; a repeated setting
            // name is appended, not replaced.
            settings.computeIfAbsent(moduleConfigurationBean.getName(), k -> new ArrayList<>())
                    .add(new AbstractMap.SimpleEntry<>((String) cache.get(FsmState.MODULE_CONFIGURATION_SETTING_FIELD_NAME), (String) cache.get(FsmState.MODULE_CONFIGURATION_SETTING_FIELD_VALUE)));
            // The setting name becomes additionalKey, so the statement can be found by
            // (configuration, setting name).
            parsedText.add(new TextObject(FsmState.STATE_MODULE_CONFIGURATION_SETTING, moduleConfigurationBean, cache.get(FsmState.MODULE_CONFIGURATION_SETTING_FIELD_NAME)));
        }));
    }

    /**
     * Configuration variable statement: configuration reference, name, value type and value.
     */
    private void addTransitionModuleConfigurationVariable(final List<Transition> transitions) {
        transitions.add(getTransactionSimpleStart(FsmState.STATE_MODULE_CONFIGURATION_VARIABLE, null));
        transitions.add(getTransactionSimple(FsmState.STATE_MODULE_CONFIGURATION_VARIABLE, FsmState.MODULE_CONFIGURATION_VARIABLE_FIELD_CONFIGURATION, value -> cfgs.stream().filter(c -> Objects.equals(c.getName(), value)).findFirst().orElse(null)));
        transitions.add(getTransactionSimple(FsmState.STATE_MODULE_CONFIGURATION_VARIABLE, FsmState.MODULE_CONFIGURATION_VARIABLE_FIELD_NAME, value -> value));
        transitions.add(getTransactionSimple(FsmState.STATE_MODULE_CONFIGURATION_VARIABLE, FsmState.MODULE_CONFIGURATION_VARIABLE_FIELD_TYPE, ValueType::valueOf));
        transitions.add(getTransactionSimple(FsmState.STATE_MODULE_CONFIGURATION_VARIABLE, FsmState.MODULE_CONFIGURATION_VARIABLE_FIELD_VALUE, value -> {
            // The value is converted with the type cached so far, so the type field must come
            // before the value field. If the value comes first or the type is absent, conversion
            // uses INTEGER, while the bean below receives a null type.
            var type = (ValueType) cache.getOrDefault(FsmState.MODULE_CONFIGURATION_VARIABLE_FIELD_TYPE, ValueType.INTEGER);
            // An empty BYTES value converts to null, which leaves the field uncached and the bean
            // value null.
            if (type == ValueType.BYTES && value.isEmpty()) {
                return null;
            }
            return ValueUtils.createObjectVariableFromString(type, value);
        }));
        transitions.add(getTransactionSimpleEnd(FsmState.STATE_MODULE_CONFIGURATION_VARIABLE, event -> {
            // Falls back to the configuration parsed last; the variable refers to the
            // configuration through getId and is grouped under its name.
            IModuleConfigurationBean moduleConfigurationBean = (IModuleConfigurationBean) cache.getOrDefault(FsmState.MODULE_CONFIGURATION_VARIABLE_FIELD_CONFIGURATION, currentModuleConfigurationBean);
            currentModuleConfigurationVariableBean = new ModuleConfigurationVariableBean(
                    null,
                    moduleConfigurationBean.getId(),
                    (String) cache.get(FsmState.MODULE_CONFIGURATION_VARIABLE_FIELD_NAME),
                    (ValueType) cache.get(FsmState.MODULE_CONFIGURATION_VARIABLE_FIELD_TYPE),
                    cache.get(FsmState.MODULE_CONFIGURATION_VARIABLE_FIELD_VALUE),
                    null,
                    null);
            variables.computeIfAbsent(moduleConfigurationBean.getName(), k -> new ArrayList<>())
                    .add(currentModuleConfigurationVariableBean);
            // The variable name becomes additionalKey for locating the statement.
            parsedText.add(new TextObject(FsmState.STATE_MODULE_CONFIGURATION_VARIABLE, moduleConfigurationBean, cache.get(FsmState.MODULE_CONFIGURATION_VARIABLE_FIELD_NAME)));
        }));
    }

    /**
     * Execution context statement; its three list fields use parsList, and interval fields go
     * through Integer.valueOf.
     */
    private void addTransitionExecutionContext(final List<Transition> transitions) {
        transitions.add(getTransactionSimpleStart(FsmState.STATE_EXECUTION_CONTEXT, null));
        // Unlike the other statement kinds, the configuration name is matched ignoring case here.
        transitions.add(getTransactionSimple(FsmState.STATE_EXECUTION_CONTEXT, FsmState.EXECUTION_CONTEXT_FIELD_CONFIGURATION, value -> cfgs.stream().filter(c -> value.equalsIgnoreCase(c.getName())).findFirst().orElse(null)));
        transitions.add(getTransactionSimple(FsmState.STATE_EXECUTION_CONTEXT, FsmState.EXECUTION_CONTEXT_FIELD_NAME, value -> value));
        transitions.add(getTransactionSimple(FsmState.STATE_EXECUTION_CONTEXT, FsmState.EXECUTION_CONTEXT_FIELD_TYPE, value -> value));
        transitions.add(getTransactionSimple(FsmState.STATE_EXECUTION_CONTEXT, FsmState.EXECUTION_CONTEXT_FIELD_MAX_WORK_INTERVAL, Integer::valueOf));
        transitions.add(getTransactionSimple(FsmState.STATE_EXECUTION_CONTEXT, FsmState.EXECUTION_CONTEXT_FIELD_TRIGGER_TYPE, TriggerType::valueOf));
        transitions.add(getTransactionSimple(FsmState.STATE_EXECUTION_CONTEXT, FsmState.EXECUTION_CONTEXT_FIELD_SYSTEM_TRIGGER_INTERVAL, Integer::valueOf));
        transitions.add(getTransactionSimple(FsmState.STATE_EXECUTION_CONTEXT, FsmState.EXECUTION_CONTEXT_FIELD_LOGGER_TYPE, LoggerType::valueOf));
        transitions.add(getTransactionSimple(FsmState.STATE_EXECUTION_CONTEXT, FsmState.EXECUTION_CONTEXT_FIELD_ENABLE, Boolean::valueOf));

        transitions.add(getTransactionSimple(FsmState.STATE_EXECUTION_CONTEXT, FsmState.EXECUTION_CONTEXT_FIELD_MANAGED_EXECUTION_CONTEXTS, value -> parsList(value).collect(Collectors.toList())));
        transitions.add(getTransactionSimple(FsmState.STATE_EXECUTION_CONTEXT, FsmState.EXECUTION_CONTEXT_FIELD_MANAGED_CONFIGURATIONS, value -> parsList(value).collect(Collectors.toList())));
        transitions.add(getTransactionSimple(FsmState.STATE_EXECUTION_CONTEXT, FsmState.EXECUTION_CONTEXT_FIELD_NEXT_EXECUTION_CONTEXT_LIST, value -> parsList(value).collect(Collectors.toList())));

        transitions.add(getTransactionSimpleEnd(FsmState.STATE_EXECUTION_CONTEXT, event -> {
            // Type defaults to "default" when the statement gives none; other missing fields
            // become null.
            IModuleConfigurationBean moduleConfigurationBean = (IModuleConfigurationBean) cache.getOrDefault(FsmState.EXECUTION_CONTEXT_FIELD_CONFIGURATION, currentModuleConfigurationBean);
            currentExecutionContextBean = new ExecutionContextBean(
                    null,
                    moduleConfigurationBean.getId(),
                    (String) cache.get(FsmState.EXECUTION_CONTEXT_FIELD_NAME),
                    (String) cache.getOrDefault(FsmState.EXECUTION_CONTEXT_FIELD_TYPE, "default"),
                    null,
                    null,
                    null,
                    (Integer) cache.get(FsmState.EXECUTION_CONTEXT_FIELD_MAX_WORK_INTERVAL),
                    (TriggerType) cache.get(FsmState.EXECUTION_CONTEXT_FIELD_TRIGGER_TYPE),
                    (Integer) cache.get(FsmState.EXECUTION_CONTEXT_FIELD_SYSTEM_TRIGGER_INTERVAL),
                    (LoggerType) cache.get(FsmState.EXECUTION_CONTEXT_FIELD_LOGGER_TYPE),
                    (Boolean) cache.get(FsmState.EXECUTION_CONTEXT_FIELD_ENABLE),
                    null,
                    null,
                    null);
            // Grouped under the configuration name so later context source and filter statements
            // can resolve this context by name.
            executionContexts.computeIfAbsent(moduleConfigurationBean.getName(), k -> new ArrayList<>())
                    .add(currentExecutionContextBean);

            // Map.entry rejects null, so an execution context statement without a name fails here
            // with NullPointerException. The lists are stored even when null.
            ecManagedEcs.put(Map.entry(moduleConfigurationBean.getName(), currentExecutionContextBean.getName()), (List<String>) cache.get(FsmState.EXECUTION_CONTEXT_FIELD_MANAGED_EXECUTION_CONTEXTS));
            ecManagedCfgs.put(Map.entry(moduleConfigurationBean.getName(), currentExecutionContextBean.getName()), (List<String>) cache.get(FsmState.EXECUTION_CONTEXT_FIELD_MANAGED_CONFIGURATIONS));
            ecNextEcs.put(Map.entry(moduleConfigurationBean.getName(), currentExecutionContextBean.getName()), (List<String>) cache.get(FsmState.EXECUTION_CONTEXT_FIELD_NEXT_EXECUTION_CONTEXT_LIST));

            // Key is the configuration bean and additionalKey the context bean; pruning in
            // updateAndGetNewEC matches on exactly this shape.
            parsedText.add(new TextObject(FsmState.STATE_EXECUTION_CONTEXT, moduleConfigurationBean, currentExecutionContextBean));
        }));
    }

    /**
     * Context source statement: owner references, optional parent path, source type and text,
     * retrieval settings, a typed value and extra parameters.
     */
    private void addTransitionContextSource(final List<Transition> transitions) {
        transitions.add(getTransactionSimpleStart(FsmState.STATE_CONTEXT_SOURCE, null));
        transitions.add(getTransactionSimple(FsmState.STATE_CONTEXT_SOURCE, FsmState.CONTEXT_SOURCE_FIELD_CONFIGURATION, value -> cfgs.stream().filter(c -> Objects.equals(c.getName(), value)).findFirst().orElse(null)));
        // The context name is searched in the list of the configuration cached so far, or of the
        // current one, so the configuration field must come first. A configuration with no
        // execution contexts yet makes get return null and the lookup throw NullPointerException.
        transitions.add(getTransactionSimple(FsmState.STATE_CONTEXT_SOURCE, FsmState.CONTEXT_SOURCE_FIELD_EXECUTION_CONTEXT, value -> executionContexts.get(((IModuleConfigurationBean) cache.getOrDefault(FsmState.CONTEXT_SOURCE_FIELD_CONFIGURATION, currentModuleConfigurationBean)).getName())
                .stream().filter(ec -> Objects.equals(ec.getName(), value)).findFirst().orElse(null)));
        transitions.add(getTransactionSimple(FsmState.STATE_CONTEXT_SOURCE, FsmState.CONTEXT_SOURCE_FIELD_PARENT, value -> value));
        transitions.add(getTransactionSimple(FsmState.STATE_CONTEXT_SOURCE, FsmState.CONTEXT_SOURCE_FIELD_SOURCE_TYPE, SourceType::valueOf));
        transitions.add(getTransactionSimple(FsmState.STATE_CONTEXT_SOURCE, FsmState.CONTEXT_SOURCE_FIELD_SOURCE, value -> value));
        transitions.add(getTransactionSimple(FsmState.STATE_CONTEXT_SOURCE, FsmState.CONTEXT_SOURCE_FIELD_EVENT_DRIVEN, Boolean::valueOf));
        transitions.add(getTransactionSimple(FsmState.STATE_CONTEXT_SOURCE, FsmState.CONTEXT_SOURCE_FIELD_GET_TYPE, SourceGetType::valueOf));
        transitions.add(getTransactionSimple(FsmState.STATE_CONTEXT_SOURCE, FsmState.CONTEXT_SOURCE_FIELD_COUNT_LAST, Integer::valueOf));
        transitions.add(getTransactionSimple(FsmState.STATE_CONTEXT_SOURCE, FsmState.CONTEXT_SOURCE_FIELD_VALUE_TYPE, ValueType::valueOf));
        transitions.add(getTransactionSimple(FsmState.STATE_CONTEXT_SOURCE, FsmState.CONTEXT_SOURCE_FIELD_VALUE, value -> {
            // An empty BYTES value yields null. Otherwise an OBJECT_ARRAY source type forces
            // OBJECT_ARRAY conversion whatever value type was given, and without a value type
            // INTEGER is used.
            var type = (ValueType) cache.getOrDefault(FsmState.CONTEXT_SOURCE_FIELD_VALUE_TYPE, ValueType.INTEGER);
            if (type == ValueType.BYTES && value.isEmpty()) {
                return null;
            }
            return ValueUtils.createObjectVariableFromString(cache.get(FsmState.CONTEXT_SOURCE_FIELD_SOURCE_TYPE) == SourceType.OBJECT_ARRAY ? ValueType.OBJECT_ARRAY : (ValueType) cache.getOrDefault(FsmState.CONTEXT_SOURCE_FIELD_VALUE_TYPE, ValueType.INTEGER), value);
        }));
        transitions.add(getTransactionSimple(FsmState.STATE_CONTEXT_SOURCE, FsmState.CONTEXT_SOURCE_FIELD_ADDITIONAL_PARAM, value -> parsList(value).collect(Collectors.toList())));
        transitions.add(getTransactionSimpleEnd(FsmState.STATE_CONTEXT_SOURCE, event -> {
            // Both owners fall back to the beans parsed last when the statement does not name
            // them.
            IModuleConfigurationBean moduleConfigurationBean = (IModuleConfigurationBean) cache.getOrDefault(FsmState.CONTEXT_SOURCE_FIELD_CONFIGURATION, currentModuleConfigurationBean);
            IExecutionContextBean executionContextBean = (IExecutionContextBean) cache.getOrDefault(FsmState.CONTEXT_SOURCE_FIELD_EXECUTION_CONTEXT, currentExecutionContextBean);
            List<Map.Entry<String, IContextSourceBean>> contextSourceBeans = contextSources.computeIfAbsent(Map.entry(moduleConfigurationBean.getName(), executionContextBean.getName()), k -> new ArrayList<>());
            String parentPath = (String) cache.get(FsmState.CONTEXT_SOURCE_FIELD_PARENT);
            // Without a parent the source is top-level, grouped under the empty path.
            if (parentPath == null) {
                parentPath = "";
            }

            List<Map.Entry<String, IContextSourceBean>> parentChilds = contextSourcesSourceParent.computeIfAbsent(Map.entry(Map.entry(moduleConfigurationBean.getName(), executionContextBean.getName()), parentPath), k -> new ArrayList<>());

            SourceType sourceType = (SourceType) cache.get(FsmState.CONTEXT_SOURCE_FIELD_SOURCE_TYPE);
            // The bean's value type follows the same OBJECT_ARRAY override as the converter, but
            // without a given value type it is null rather than INTEGER.
            ValueType valueType = sourceType == SourceType.OBJECT_ARRAY ? ValueType.OBJECT_ARRAY : (ValueType) cache.get(FsmState.CONTEXT_SOURCE_FIELD_VALUE_TYPE);

            currentContextSourceBean = new ContextSourceBean(
                    null,
                    executionContextBean.getId(),
                    null,
                    sourceType,
                    null,
                    null,
                    (Boolean) cache.get(FsmState.CONTEXT_SOURCE_FIELD_EVENT_DRIVEN),
                    null,
                    (SourceGetType) cache.get(FsmState.CONTEXT_SOURCE_FIELD_GET_TYPE),
                    (Integer) cache.get(FsmState.CONTEXT_SOURCE_FIELD_COUNT_LAST),
                    valueType,
                    cache.get(FsmState.CONTEXT_SOURCE_FIELD_VALUE),
                    cache.get(FsmState.CONTEXT_SOURCE_FIELD_ADDITIONAL_PARAM),
                    null,
                    null,
                    null);

            // The path is the parent path plus the index among its siblings. For example, with two
            // top-level sources already present the next gets "2"; the first child of "1" gets
            // "1.0" and the second "1.1".
            final String path = StringUtils.isNotBlank(parentPath) ? parentPath + "." + parentChilds.size() : String.valueOf(parentChilds.size());
            // Remembered so a following filter statement can default to this source.
            currentContextSourceBeanPath = path;
            Map.Entry<String, IContextSourceBean> entry = Map.entry(path, currentContextSourceBean);
            parentChilds.add(entry);
            // The raw source string is kept by path, since the bean is built with no source text.
            contextSourcesSourceSrc.put(Map.entry(Map.entry(moduleConfigurationBean.getName(), executionContextBean.getName()), path), (String) cache.get(FsmState.CONTEXT_SOURCE_FIELD_SOURCE));

            // The same entry object is put into both the sibling group and the flat list of the
            // context.
            contextSourceBeans.add(entry);
            // Key pairs configuration and context beans, and additionalKey is the path.
            parsedText.add(new TextObject(FsmState.STATE_CONTEXT_SOURCE, Map.entry(moduleConfigurationBean, executionContextBean), path));
        }));
    }

    /**
     * Source filter statement; which fields matter depends on the filter type, and unused fields
     * are ignored.
     */
    private void addTransitionSourceFilter(final List<Transition> transitions) {
        transitions.add(getTransactionSimpleStart(FsmState.STATE_SOURCE_FILTER, null));
        transitions.add(getTransactionSimple(FsmState.STATE_SOURCE_FILTER, FsmState.SOURCE_FILTER_FIELD_CONFIGURATION, value -> cfgs.stream().filter(c -> Objects.equals(c.getName(), value)).findFirst().orElse(null)));
        transitions.add(getTransactionSimple(FsmState.STATE_SOURCE_FILTER, FsmState.SOURCE_FILTER_FIELD_EXECUTION_CONTEXT, value -> executionContexts.get(((IModuleConfigurationBean) cache.getOrDefault(FsmState.SOURCE_FILTER_FIELD_CONFIGURATION, currentModuleConfigurationBean)).getName())
                .stream().filter(ec -> Objects.equals(ec.getName(), value)).findFirst().orElse(null)));

        // The context source is referenced by its exact path string within the configuration and
        // context cached so far, or the current ones. A context without any parsed source makes
        // get return null and the lookup fail.
        transitions.add(getTransactionSimple(FsmState.STATE_SOURCE_FILTER, FsmState.SOURCE_FILTER_FIELD_CONTEXT_SOURCE, value -> contextSources
                .get(Map.entry(((IModuleConfigurationBean) cache.getOrDefault(FsmState.SOURCE_FILTER_FIELD_CONFIGURATION, currentModuleConfigurationBean)).getName(), ((IExecutionContextBean) cache.getOrDefault(FsmState.SOURCE_FILTER_FIELD_EXECUTION_CONTEXT, currentExecutionContextBean)).getName()))
                .stream().filter(e -> Objects.equals(e.getKey(), value)).findFirst().orElse(null)));

        transitions.add(getTransactionSimple(FsmState.STATE_SOURCE_FILTER, FsmState.SOURCE_FILTER_FIELD_TYPE, SourceFilterType::valueOf));
        transitions.add(getTransactionSimple(FsmState.STATE_SOURCE_FILTER, FsmState.SOURCE_FILTER_FIELD_FIELD_NAME, value -> value));
        transitions.add(getTransactionSimple(FsmState.STATE_SOURCE_FILTER, FsmState.SOURCE_FILTER_FIELD_MIN, Double::valueOf));
        transitions.add(getTransactionSimple(FsmState.STATE_SOURCE_FILTER, FsmState.SOURCE_FILTER_FIELD_MAX, Double::valueOf));
        transitions.add(getTransactionSimple(FsmState.STATE_SOURCE_FILTER, FsmState.SOURCE_FILTER_FIELD_PATHS, value -> parsList(value).collect(Collectors.toList())));

        transitions.add(getTransactionSimple(FsmState.STATE_SOURCE_FILTER, FsmState.SOURCE_FILTER_FIELD_FOR_OBJECT, Boolean::valueOf));
        // Each range item becomes an int when NumberUtils can create a number from it, else null;
        // "{1, 2.7, x}" gives [1, 2, null].
        transitions.add(getTransactionSimple(FsmState.STATE_SOURCE_FILTER, FsmState.SOURCE_FILTER_FIELD_RANGES, value -> parsList(value).map(v -> NumberUtils.isCreatable(v) ? NumberUtils.createNumber(v).intValue() : null).collect(Collectors.toList())));
        transitions.add(getTransactionSimple(FsmState.STATE_SOURCE_FILTER, FsmState.SOURCE_FILTER_FIELD_PERIOD, Integer::valueOf));
        transitions.add(getTransactionSimple(FsmState.STATE_SOURCE_FILTER, FsmState.SOURCE_FILTER_FIELD_COUNT_PERIODS, Integer::valueOf));
        transitions.add(getTransactionSimple(FsmState.STATE_SOURCE_FILTER, FsmState.SOURCE_FILTER_FIELD_START_OFFSET, Integer::valueOf));

        transitions.add(getTransactionSimple(FsmState.STATE_SOURCE_FILTER, FsmState.SOURCE_FILTER_FIELD_NEED_CONTAIN, Boolean::valueOf));
        transitions.add(getTransactionSimple(FsmState.STATE_SOURCE_FILTER, FsmState.SOURCE_FILTER_FIELD_VALUE, value -> value));
        transitions.add(getTransactionSimple(FsmState.STATE_SOURCE_FILTER, FsmState.SOURCE_FILTER_FIELD_NEED_EQUALS, Boolean::valueOf));
        transitions.add(getTransactionSimpleEnd(FsmState.STATE_SOURCE_FILTER, event -> {
            IModuleConfigurationBean moduleConfigurationBean = (IModuleConfigurationBean) cache.getOrDefault(FsmState.SOURCE_FILTER_FIELD_CONFIGURATION, currentModuleConfigurationBean);
            IExecutionContextBean executionContextBean = (IExecutionContextBean) cache.getOrDefault(FsmState.SOURCE_FILTER_FIELD_EXECUTION_CONTEXT, currentExecutionContextBean);
            // The default entry is built with Map.entry, which rejects nulls, so a filter
            // statement needs some context source parsed before it.
            Map.Entry<String, IContextSourceBean> contextSourceBeanEntry = (Map.Entry<String, IContextSourceBean>) cache.getOrDefault(FsmState.SOURCE_FILTER_FIELD_CONTEXT_SOURCE, Map.entry(currentContextSourceBeanPath, currentContextSourceBean));
            // The list is keyed by the context source path, matching the key shape of
            // getSourceFilters.
            List<ISourceFilterBean> sourceFilterBeans = sourceFilters.computeIfAbsent(Map.entry(Map.entry(moduleConfigurationBean.getName(), executionContextBean.getName()), contextSourceBeanEntry.getKey()), k -> new ArrayList<>());

            // Type defaults to POSITION when the statement gives none.
            SourceFilterType sourceFilterType = (SourceFilterType) cache.getOrDefault(FsmState.SOURCE_FILTER_FIELD_TYPE, SourceFilterType.POSITION);
            switch (sourceFilterType) {
                case POSITION -> currentSourceFilterBean = new SourceFilterPositionBean(null, null, null, null, null, null,
                        (Boolean) cache.get(FsmState.SOURCE_FILTER_FIELD_FOR_OBJECT),
                        (List<Integer>) cache.get(FsmState.SOURCE_FILTER_FIELD_RANGES),
                        (Integer) cache.get(FsmState.SOURCE_FILTER_FIELD_PERIOD),
                        (Integer) cache.get(FsmState.SOURCE_FILTER_FIELD_COUNT_PERIODS),
                        (Integer) cache.get(FsmState.SOURCE_FILTER_FIELD_START_OFFSET));
                case NUMBER -> currentSourceFilterBean = new SourceFilterNumberBean(null, null, null, null, null, null,
                        (String) cache.get(FsmState.SOURCE_FILTER_FIELD_FIELD_NAME),
                        (Double) cache.get(FsmState.SOURCE_FILTER_FIELD_MIN),
                        (Double) cache.get(FsmState.SOURCE_FILTER_FIELD_MAX));
                case STRING_EQUAL -> currentSourceFilterBean = new SourceFilterStringEqualsBean(null, null, null, null, null, null,
                        (String) cache.get(FsmState.SOURCE_FILTER_FIELD_FIELD_NAME),
                        (Boolean) cache.get(FsmState.SOURCE_FILTER_FIELD_NEED_EQUALS),
                        (String) cache.get(FsmState.SOURCE_FILTER_FIELD_VALUE));
                case STRING_CONTAIN -> currentSourceFilterBean = new SourceFilterStringContainBean(null, null, null, null, null, null,
                        (String) cache.get(FsmState.SOURCE_FILTER_FIELD_FIELD_NAME),
                        (Boolean) cache.get(FsmState.SOURCE_FILTER_FIELD_NEED_CONTAIN),
                        (String) cache.get(FsmState.SOURCE_FILTER_FIELD_VALUE));
                case OBJECT_PATHS -> currentSourceFilterBean = new SourceFilterObjectPathsBean(null, null, null, null, null, null,
                        (List<String>) cache.get(FsmState.SOURCE_FILTER_FIELD_PATHS));
            }
            // The filter's position in this list is used as its identity below and in pruning.
            sourceFilterBeans.add(currentSourceFilterBean);
            // additionalKey is the index just assigned; for the third filter on a path it is 2.
            parsedText.add(new TextObject(FsmState.STATE_SOURCE_FILTER, Map.entry(Map.entry(moduleConfigurationBean, executionContextBean), contextSourceBeanEntry.getKey()), sourceFilterBeans.size() - 1));
        }));
    }

    /**
     * Application statement: identity fields, OS and architecture enums, flags, an icon and
     * lifecycle lists.
     */
    private void addTransitionApplication(final List<Transition> transitions) {
        transitions.add(getTransactionSimpleStart(FsmState.STATE_APPLICATION, null));
        transitions.add(getTransactionSimple(FsmState.STATE_APPLICATION, FsmState.APPLICATION_FIELD_PARENT, value -> value));
        transitions.add(getTransactionSimple(FsmState.STATE_APPLICATION, FsmState.APPLICATION_FIELD_NAME, value -> value));
        transitions.add(getTransactionSimple(FsmState.STATE_APPLICATION, FsmState.APPLICATION_FIELD_VER, value -> value));
        transitions.add(getTransactionSimple(FsmState.STATE_APPLICATION, FsmState.APPLICATION_FIELD_OS, OsType::valueOf));
        transitions.add(getTransactionSimple(FsmState.STATE_APPLICATION, FsmState.APPLICATION_FIELD_ARCH, ArchType::valueOf));
        transitions.add(getTransactionSimple(FsmState.STATE_APPLICATION, FsmState.APPLICATION_FIELD_AUTHOR, value -> value));
        transitions.add(getTransactionSimple(FsmState.STATE_APPLICATION, FsmState.APPLICATION_FIELD_CONTACTS, value -> value));
        transitions.add(getTransactionSimple(FsmState.STATE_APPLICATION, FsmState.APPLICATION_FIELD_HOMEPAGE, value -> value));
        transitions.add(getTransactionSimple(FsmState.STATE_APPLICATION, FsmState.APPLICATION_FIELD_CATEGORIES, value -> value));
        transitions.add(getTransactionSimple(FsmState.STATE_APPLICATION, FsmState.APPLICATION_FIELD_THREADSAFE, Boolean::valueOf));
        transitions.add(getTransactionSimple(FsmState.STATE_APPLICATION, FsmState.APPLICATION_FIELD_AUTOSTARTUP, Boolean::valueOf));
        // The icon text is turned into bytes by ValueUtils.getBytesFromString.
        transitions.add(getTransactionSimple(FsmState.STATE_APPLICATION, FsmState.APPLICATION_FIELD_ICON, ValueUtils::getBytesFromString));
        transitions.add(getTransactionSimple(FsmState.STATE_APPLICATION, FsmState.APPLICATION_FIELD_ENABLE, Boolean::valueOf));

        transitions.add(getTransactionSimple(FsmState.STATE_APPLICATION, FsmState.APPLICATION_FIELD_FOR_POST_INSTALL, value -> parsList(value).collect(Collectors.toList())));
        transitions.add(getTransactionSimple(FsmState.STATE_APPLICATION, FsmState.APPLICATION_FIELD_FOR_START, value -> parsList(value).collect(Collectors.toList())));
        transitions.add(getTransactionSimple(FsmState.STATE_APPLICATION, FsmState.APPLICATION_FIELD_FOR_PRE_STOP, value -> parsList(value).collect(Collectors.toList())));
        transitions.add(getTransactionSimple(FsmState.STATE_APPLICATION, FsmState.APPLICATION_FIELD_FOR_PRE_REMOVE, value -> parsList(value).collect(Collectors.toList())));
        transitions.add(getTransactionSimple(FsmState.STATE_APPLICATION, FsmState.APPLICATION_FIELD_SYSTEM, value -> parsList(value).collect(Collectors.toList())));

        transitions.add(getTransactionSimpleEnd(FsmState.STATE_APPLICATION, event -> {
            // Fields not carried by the statement stay null; parent and the five lists go to side
            // maps instead of the bean.
            currentApplicationBean = new ApplicationBean(
                    null,
                    containerBean.getId(),
                    null,
                    (String) cache.get(FsmState.APPLICATION_FIELD_NAME),
                    (String) cache.get(FsmState.APPLICATION_FIELD_VER),
                    (OsType) cache.get(FsmState.APPLICATION_FIELD_OS),
                    (ArchType) cache.get(FsmState.APPLICATION_FIELD_ARCH),
                    (String) cache.get(FsmState.APPLICATION_FIELD_AUTHOR),
                    (String) cache.get(FsmState.APPLICATION_FIELD_CONTACTS),
                    (String) cache.get(FsmState.APPLICATION_FIELD_HOMEPAGE),
                    (String) cache.get(FsmState.APPLICATION_FIELD_CATEGORIES),
                    null,
                    (Boolean) cache.get(FsmState.APPLICATION_FIELD_THREADSAFE),
                    (Boolean) cache.get(FsmState.APPLICATION_FIELD_AUTOSTARTUP),
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    (byte[]) cache.get(FsmState.APPLICATION_FIELD_ICON),
                    (Boolean) cache.get(FsmState.APPLICATION_FIELD_ENABLE),
                    null,
                    null,
                    null);
            // Side maps are keyed by application name and written even when a field is absent. A
            // repeated name adds a second bean but overwrites the side entries.
            apps.add(currentApplicationBean);
            appParent.put(currentApplicationBean.getName(), (String) cache.get(FsmState.APPLICATION_FIELD_PARENT));
            appPostInstall.put(currentApplicationBean.getName(), (List<String>) cache.get(FsmState.APPLICATION_FIELD_FOR_POST_INSTALL));
            appStart.put(currentApplicationBean.getName(), (List<String>) cache.get(FsmState.APPLICATION_FIELD_FOR_START));
            appPreStop.put(currentApplicationBean.getName(), (List<String>) cache.get(FsmState.APPLICATION_FIELD_FOR_PRE_STOP));
            appPreRemove.put(currentApplicationBean.getName(), (List<String>) cache.get(FsmState.APPLICATION_FIELD_FOR_PRE_REMOVE));
            appSystem.put(currentApplicationBean.getName(), (List<String>) cache.get(FsmState.APPLICATION_FIELD_SYSTEM));
            parsedText.add(new TextObject(FsmState.STATE_APPLICATION, currentApplicationBean, null));
        }));
    }

    /**
     * Message statement: attaches a localized text to an application or to one of its settings.
     */
    private void addTransitionMessage(final List<Transition> transitions) {
        transitions.add(getTransactionSimpleStart(FsmState.STATE_MESSAGE, null));
        // The application name must match exactly; an unknown name falls back to the application
        // parsed last.
        transitions.add(getTransactionSimple(FsmState.STATE_MESSAGE, FsmState.MESSAGE_FIELD_APPLICATION, value -> apps.stream().filter(a -> Objects.equals(a.getName(), value)).findFirst().orElse(null)));
        // Resolves the setting name inside the settings of the referenced or current application.
        // computeIfAbsent leaves an empty setting list for that application when none existed.
        transitions.add(getTransactionSimple(FsmState.STATE_MESSAGE, FsmState.MESSAGE_FIELD_APPLICATION_SETTING, value -> {
            var applicationBean = (ApplicationBean) cache.getOrDefault(FsmState.MESSAGE_FIELD_APPLICATION, currentApplicationBean);
            if (applicationBean == null) {
                return null;
            }
            return getAppSetting().computeIfAbsent(applicationBean.getName(), k -> new ArrayList<>()).stream().filter(a -> Objects.equals(a.getName(), value)).findFirst().orElse(null);
        }));
        transitions.add(getTransactionSimple(FsmState.STATE_MESSAGE, FsmState.MESSAGE_FIELD_TYPE, MsgType::valueOf));
        transitions.add(getTransactionSimple(FsmState.STATE_MESSAGE, FsmState.MESSAGE_FIELD_LOCALE, value -> value));
        transitions.add(getTransactionSimple(FsmState.STATE_MESSAGE, FsmState.MESSAGE_FIELD_VALUE, value -> value));

        transitions.add(getTransactionSimpleEnd(FsmState.STATE_MESSAGE, event -> {
            var applicationBean = (ApplicationBean) cache.getOrDefault(FsmState.MESSAGE_FIELD_APPLICATION, currentApplicationBean);
            var applicationSettingBean = (ApplicationSettingBean) cache.getOrDefault(FsmState.MESSAGE_FIELD_APPLICATION_SETTING, currentApplicationSettingBean);
            MsgType type = (MsgType) cache.get(FsmState.MESSAGE_FIELD_TYPE);
            // Without a type the message is an application description.
            if (type == null) {
                type = MsgType.APPLICATION_DESCRIPTION;
            }
            // A missing locale defaults to the language of the JVM's default locale, and a missing
            // value to the empty string.
            String locale = StringUtils.defaultString((String) cache.get(FsmState.MESSAGE_FIELD_LOCALE), Locale.getDefault().getLanguage());
            String value = StringUtils.defaultString((String) cache.get(FsmState.MESSAGE_FIELD_VALUE));
            // Each kind goes to its own map; any other MsgType value is neither stored nor given a
            // TextObject.
            switch (type) {
                case APPLICATION_DESCRIPTION -> {
                    appDesc.computeIfAbsent(applicationBean.getName(), k -> new HashMap<>())
                            .put(locale, value);
                    // key is the message type and additionalKey the list [application, locale],
                    // which findAndCompareAppDesc and pruning read by position.
                    parsedText.add(new TextObject(FsmState.STATE_MESSAGE, type, List.of(applicationBean, locale)));
                }
                case APPLICATION_LICENSE -> {
                    appCopyright.computeIfAbsent(applicationBean.getName(), k -> new HashMap<>())
                            .put(locale, value);
                    parsedText.add(new TextObject(FsmState.STATE_MESSAGE, type, List.of(applicationBean, locale)));
                }
                case APPLICATION_SETTING_DESCRIPTION -> {
                    // Keyed by (application name, setting name); without a resolvable or current
                    // setting, getName throws NullPointerException.
                    appSettingDesc.computeIfAbsent(Map.entry(applicationBean.getName(), applicationSettingBean.getName()), k -> new HashMap<>()).put(locale, value);
                    // additionalKey here has three positions: [application, setting, locale].
                    parsedText.add(new TextObject(FsmState.STATE_MESSAGE, type, List.of(applicationBean, applicationSettingBean, locale)));
                }
            }
        }));
    }

    /**
     * Application change element statement: target application, element type and action, target
     * path, position and value.
     */
    private void addTransitionAppChangeElement(final List<Transition> transitions) {
        transitions.add(getTransactionSimpleStart(FsmState.STATE_APPLICATION_CHANGE_ELEMENT, null));
        transitions.add(getTransactionSimple(FsmState.STATE_APPLICATION_CHANGE_ELEMENT, FsmState.APPLICATION_CHANGE_ELEMENT_FIELD_APPLICATION, value -> apps.stream().filter(a -> Objects.equals(a.getName(), value)).findFirst().orElse(null)));
        transitions.add(getTransactionSimple(FsmState.STATE_APPLICATION_CHANGE_ELEMENT, FsmState.APPLICATION_CHANGE_ELEMENT_FIELD_TYPE, ChangeElementType::valueOf));
        transitions.add(getTransactionSimple(FsmState.STATE_APPLICATION_CHANGE_ELEMENT, FsmState.APPLICATION_CHANGE_ELEMENT_FIELD_ACTION, ChangeElementAction::valueOf));
        transitions.add(getTransactionSimple(FsmState.STATE_APPLICATION_CHANGE_ELEMENT, FsmState.APPLICATION_CHANGE_ELEMENT_FIELD_TARGET, value -> value));
        transitions.add(getTransactionSimple(FsmState.STATE_APPLICATION_CHANGE_ELEMENT, FsmState.APPLICATION_CHANGE_ELEMENT_FIELD_POSITION, Integer::valueOf));
        transitions.add(getTransactionSimple(FsmState.STATE_APPLICATION_CHANGE_ELEMENT, FsmState.APPLICATION_CHANGE_ELEMENT_FIELD_VALUE, value -> value));

        transitions.add(getTransactionSimpleEnd(FsmState.STATE_APPLICATION_CHANGE_ELEMENT, event -> {
            var applicationBean = (ApplicationBean) cache.getOrDefault(FsmState.APPLICATION_CHANGE_ELEMENT_FIELD_APPLICATION, currentApplicationBean);
            // Target path and value do not go into the bean; they are stored below under
            // (application name, index).
            var applicationChangeElementBean = new ApplicationChangeElementBean(
                    null,
                    applicationBean.getId(),
                    (ChangeElementType) cache.get(FsmState.APPLICATION_CHANGE_ELEMENT_FIELD_TYPE),
                    (ChangeElementAction) cache.get(FsmState.APPLICATION_CHANGE_ELEMENT_FIELD_ACTION),
                    null,
                    (Integer) cache.get(FsmState.APPLICATION_CHANGE_ELEMENT_FIELD_POSITION),
                    null);
            var applicationChangeElementBeans = appChangeElement.computeIfAbsent(applicationBean.getName(), k -> new ArrayList<>());
            // The index is the list size before the add, so the third element of application "a"
            // is stored under ("a", 2).
            changeElementTargetPath.put(Map.entry(applicationBean.getName(), applicationChangeElementBeans.size()), (String) cache.get(FsmState.APPLICATION_CHANGE_ELEMENT_FIELD_TARGET));
            changeElementValue.put(Map.entry(applicationBean.getName(), applicationChangeElementBeans.size()), (String) cache.get(FsmState.APPLICATION_CHANGE_ELEMENT_FIELD_VALUE));
            applicationChangeElementBeans.add(applicationChangeElementBean);
            // additionalKey pairs the same index with the bean, which pruning in
            // updateAndGetNewAppCE matches on.
            parsedText.add(new TextObject(FsmState.STATE_APPLICATION_CHANGE_ELEMENT, applicationBean, Map.entry(applicationChangeElementBeans.size() - 1, applicationChangeElementBean)));
        }));
    }

    /**
     * Application setting statement: owner, name, type, path, flags and the execution context
     * string.
     */
    private void addTransitionAppSetting(final List<Transition> transitions) {
        transitions.add(getTransactionSimpleStart(FsmState.STATE_APPLICATION_SETTING, null));
        transitions.add(getTransactionSimple(FsmState.STATE_APPLICATION_SETTING, FsmState.APPLICATION_SETTING_FIELD_APPLICATION, value -> apps.stream().filter(a -> Objects.equals(a.getName(), value)).findFirst().orElse(null)));
        transitions.add(getTransactionSimple(FsmState.STATE_APPLICATION_SETTING, FsmState.APPLICATION_SETTING_FIELD_NAME, value -> value));
        transitions.add(getTransactionSimple(FsmState.STATE_APPLICATION_SETTING, FsmState.APPLICATION_SETTING_FIELD_TYPE, ApplicationSettingType::valueOf));
        transitions.add(getTransactionSimple(FsmState.STATE_APPLICATION_SETTING, FsmState.APPLICATION_SETTING_FIELD_PATH, value -> value));
        transitions.add(getTransactionSimple(FsmState.STATE_APPLICATION_SETTING, FsmState.APPLICATION_SETTING_FIELD_TRANSIENT, Boolean::valueOf));
        transitions.add(getTransactionSimple(FsmState.STATE_APPLICATION_SETTING, FsmState.APPLICATION_SETTING_FIELD_VISIBLE, Boolean::valueOf));
        transitions.add(getTransactionSimple(FsmState.STATE_APPLICATION_SETTING, FsmState.APPLICATION_SETTING_FIELD_EC_FOR_EXEC, value -> value));

        transitions.add(getTransactionSimpleEnd(FsmState.STATE_APPLICATION_SETTING, event -> {
            var applicationBean = (ApplicationBean) cache.getOrDefault(FsmState.APPLICATION_SETTING_FIELD_APPLICATION, currentApplicationBean);
            currentApplicationSettingBean = new ApplicationSettingBean(
                    null,
                    applicationBean.getId(),
                    (String) cache.get(FsmState.APPLICATION_SETTING_FIELD_NAME),
                    (ApplicationSettingType) cache.get(FsmState.APPLICATION_SETTING_FIELD_TYPE),
                    null,
                    null,
                    null,
                    (Boolean) cache.get(FsmState.APPLICATION_SETTING_FIELD_TRANSIENT),
                    (Boolean) cache.get(FsmState.APPLICATION_SETTING_FIELD_VISIBLE),
                    null,
                    null);
            var applicationSettingBeans = appSetting.computeIfAbsent(applicationBean.getName(), k -> new ArrayList<>());
            // Path and execution-context strings go to nested maps, application name to setting
            // name; a repeated setting name overwrites these strings while the bean list keeps
            // both.
            appSettingPath.computeIfAbsent(applicationBean.getName(), k -> new HashMap<>()).put(currentApplicationSettingBean.getName(), (String) cache.get(FsmState.APPLICATION_SETTING_FIELD_PATH));
            appSettingEcForExecPath.computeIfAbsent(applicationBean.getName(), k -> new HashMap<>()).put(currentApplicationSettingBean.getName(), (String) cache.get(FsmState.APPLICATION_SETTING_FIELD_EC_FOR_EXEC));

            applicationSettingBeans.add(currentApplicationSettingBean);
            // Becomes the default setting for following setting-description messages through
            // currentApplicationSettingBean.
            parsedText.add(new TextObject(FsmState.STATE_APPLICATION_SETTING, applicationBean, currentApplicationSettingBean));
        }));
    }


    /**
     * The getters return the fields themselves, not copies; changes made through them alter the
     * parser state, which the update methods below rely on.
     */
    public List<IContainerBean> getContainers() {
        return containers;
    }

    public List<IModuleConfigurationBean> getCfgs() {
        return cfgs;
    }

    public Map<String, String> getCfgAppPath() {
        return cfgAppPath;
    }

    public Map<String, String> getCfgWorkDirectory() {
        return cfgWorkDirectory;
    }

    public Map<String, List<Map.Entry<String, String>>> getSettings() {
        return settings;
    }

    public Map<String, List<IModuleConfigurationVariableBean>> getVariables() {
        return variables;
    }

    public Map<String, List<IExecutionContextBean>> getExecutionContexts() {
        return executionContexts;
    }

    /**
     * Keyed by (configuration name, execution context name).
     */
    public Map<Map.Entry<String, String>, List<String>> getEcManagedEcs() {
        return ecManagedEcs;
    }

    public Map<Map.Entry<String, String>, List<String>> getEcManagedCfgs() {
        return ecManagedCfgs;
    }

    public Map<Map.Entry<String, String>, List<String>> getEcNextEcs() {
        return ecNextEcs;
    }

    public Map<Map.Entry<String, String>, List<Map.Entry<String, IContextSourceBean>>> getContextSources() {
        return contextSources;
    }

    /**
     * Keyed by ((configuration name, context name), parent path); top-level sources are under the
     * empty path.
     */
    public Map<Map.Entry<Map.Entry<String, String>, String>, List<Map.Entry<String, IContextSourceBean>>> getContextSourcesSourceParent() {
        return contextSourcesSourceParent;
    }

    /**
     * Keyed by ((configuration name, context name), path), valued with the raw source string.
     */
    public Map<Map.Entry<Map.Entry<String, String>, String>, String> getContextSourcesSourceSrc() {
        return contextSourcesSourceSrc;
    }

    //key: ((cfg name, ec name), context source path)
    public Map<Map.Entry<Map.Entry<String, String>, String>, List<ISourceFilterBean>> getSourceFilters() {
        return sourceFilters;
    }

    public List<ApplicationBean> getApps() {
        return apps;
    }

    public Map<String, String> getAppParent() {
        return appParent;
    }

    public Map<String, Map<String, String>> getAppDesc() {
        return appDesc;
    }

    public Map<String, Map<String, String>> getAppCopyright() {
        return appCopyright;
    }

    public Map<String, List<String>> getAppPostInstall() {
        return appPostInstall;
    }

    public Map<String, List<String>> getAppStart() {
        return appStart;
    }

    public Map<String, List<String>> getAppPreStop() {
        return appPreStop;
    }

    public Map<String, List<String>> getAppPreRemove() {
        return appPreRemove;
    }

    public Map<String, List<String>> getAppSystem() {
        return appSystem;
    }

    public Map<String, List<ApplicationSettingBean>> getAppSetting() {
        return appSetting;
    }

    public Map<String, Map<String, String>> getAppSettingPath() {
        return appSettingPath;
    }

    public Map<String, Map<String, String>> getAppSettingEcForExecPath() {
        return appSettingEcForExecPath;
    }

    public Map<Map.Entry<String, String>, Map<String, String>> getAppSettingDesc() {
        return appSettingDesc;
    }

    public Map<String, List<String>> getAppRequiredApps() {
        return appRequiredApps;
    }

    public Map<String, List<ApplicationChangeElementBean>> getAppChangeElement() {
        return appChangeElement;
    }

    /**
     * Keyed by (application name, index of the change element within its application's list).
     */
    public Map<Map.Entry<String, Integer>, String> getChangeElementTargetPath() {
        return changeElementTargetPath;
    }

    public Map<Map.Entry<String, Integer>, String> getChangeElementValue() {
        return changeElementValue;
    }

    /**
     * Entries appear in input order, including null-state placeholders for blank lines.
     */
    public List<TextObject> getParsedText() {
        return parsedText;
    }

    public IContainerBean getContainerBean() {
        return containerBean;
    }


    /**
     * Finds the parsed application with the same name and checks its fields against the given
     * bean. Strings go through CommonStrings.isEqualsIgnoreCaseOrEmpty, enums and flags through
     * Objects.equals, and the icon is compared byte by byte. Parent and the lifecycle lists are
     * not part of the check. The result pairs the first application TextObject of that name with
     * the outcome, or is (empty, false) when no such application was parsed.
     */
    private Map.Entry<Optional<TextObject>, Boolean> findAndCompare(ApplicationBean applicationBean) {
        return apps.stream().filter(a -> applicationBean.getName().equals(a.getName())).findFirst().map(a -> {
            boolean compare = false;
            if (CommonStrings.isEqualsIgnoreCaseOrEmpty(a.getVer(), applicationBean.getVer())
                    && Objects.equals(a.getOs(), applicationBean.getOs())
                    && Objects.equals(a.getArch(), applicationBean.getArch())
                    && CommonStrings.isEqualsIgnoreCaseOrEmpty(a.getAuthor(), applicationBean.getAuthor())
                    && CommonStrings.isEqualsIgnoreCaseOrEmpty(a.getContacts(), applicationBean.getContacts())
                    && CommonStrings.isEqualsIgnoreCaseOrEmpty(a.getHomePage(), applicationBean.getHomePage())
                    && CommonStrings.isEqualsIgnoreCaseOrEmpty(a.getCategories(), applicationBean.getCategories())
                    && Objects.equals(a.getThreadSafe(), applicationBean.getThreadSafe())
                    && Objects.equals(a.getAutoStartUp(), applicationBean.getAutoStartUp())
                    && Arrays.equals(a.getIcon(), applicationBean.getIcon())
                    && Objects.equals(a.getEnable(), applicationBean.getEnable())) {
                compare = true;
            }
            return Map.entry(parsedText.stream().filter(o -> o.state == FsmState.STATE_APPLICATION && StringUtils.equals(((ApplicationBean) o.key).getName(), a.getName())).findFirst(), compare);
        }).orElseGet(() -> Map.entry(Optional.empty(), false));
    }

    /**
     * Same contract as the application variant, but only the enable flag is compared.
     */
    private Map.Entry<Optional<TextObject>, Boolean> findAndCompare(IContainerBean containerBean) {
        return containers.stream().filter(a -> containerBean.getName().equals(a.getName())).findFirst().map(a -> {
            boolean compare = false;
            if (Objects.equals(a.getEnable(), containerBean.getEnable())) {
                compare = true;
            }
            return Map.entry(parsedText.stream().filter(o -> o.state == FsmState.STATE_CONTAINER && StringUtils.equals(((IContainerBean) o.key).getName(), a.getName())).findFirst(), compare);
        }).orElseGet(() -> Map.entry(Optional.empty(), false));
    }

    /**
     * Compares the description fields, sizes, periods and flags. Logger type and error logging are
     * not compared, and a configuration with a recorded work directory never compares equal.
     */
    private Map.Entry<Optional<TextObject>, Boolean> findAndCompare(IModuleConfigurationBean moduleConfigurationBean) {
        return cfgs.stream().filter(c -> moduleConfigurationBean.getName().equals(c.getName())).findFirst().map(c -> {
            boolean compare = false;
            if (CommonStrings.isEqualsIgnoreCaseOrEmpty(c.getModuleName(), moduleConfigurationBean.getModuleName())
                    && CommonStrings.isEqualsIgnoreCaseOrEmpty(c.getDescription(), moduleConfigurationBean.getDescription())
                    && Objects.equals(c.getDataSavePeriod(), moduleConfigurationBean.getDataSavePeriod())
                    && Objects.equals(c.getBufferSize(), moduleConfigurationBean.getBufferSize())
                    && Objects.equals(c.getThreadBufferSize(), moduleConfigurationBean.getThreadBufferSize())
                    && Objects.equals(c.getGenerateSystemData(), moduleConfigurationBean.getGenerateSystemData())
                    && Objects.equals(c.getEnable(), moduleConfigurationBean.getEnable())
                    && !cfgWorkDirectory.containsKey(c.getName())) {
                compare = true;
            }
            return Map.entry(parsedText.stream().filter(o -> o.state == FsmState.STATE_MODULE_CONFIGURATION && StringUtils.equals(((IModuleConfigurationBean) o.key).getName(), c.getName())).findFirst(), compare);
        }).orElseGet(() -> Map.entry(Optional.empty(), false));
    }

    /**
     * Resolves the configuration by name, then for each given execution context finds the parsed
     * one of the same exact name. It compares type, intervals, trigger type and enable. The result
     * lists one (TextObject, equal) pair per given context in the given order, and the
     * configuration is empty when it was not parsed.
     */
    private Map.Entry<Optional<IModuleConfigurationBean>, List<Map.Entry<Optional<TextObject>, Boolean>>> findAndCompare(IModuleConfigurationBean moduleConfigurationBean, List<IExecutionContextBean> executionContextBeanList) {
        var cfg = cfgs.stream().filter(c -> moduleConfigurationBean.getName().equals(c.getName())).findFirst().orElse(null);
        // computeIfAbsent leaves an empty list behind for a parsed configuration that had no
        // contexts.
        List<IExecutionContextBean> executionContextBeans = cfg != null ? executionContexts.computeIfAbsent(cfg.getName(), k -> new ArrayList<>()) : new ArrayList<>();
        return Map.entry(Optional.ofNullable(cfg), executionContextBeanList.stream().map(executionContextBean -> {
            boolean compare = false;
            var ec = executionContextBeans.stream().filter(ec2 -> StringUtils.equals(executionContextBean.getName(), ec2.getName())).findFirst().orElse(null);
            if (ec != null
                    && Objects.equals(ec.getType(), executionContextBean.getType())
                    && Objects.equals(ec.getMaxWorkInterval(), executionContextBean.getMaxWorkInterval())
                    && Objects.equals(ec.getTriggerType(), executionContextBean.getTriggerType())
                    && Objects.equals(ec.getSystemTriggerInterval(), executionContextBean.getSystemTriggerInterval())
                    && Objects.equals(ec.getEnable(), executionContextBean.getEnable())) {
                compare = true;
            }
            // When the context is unknown, the filter fails for every entry and the Optional stays
            // empty.
            return Map.entry(parsedText.stream().filter(o -> ec != null && o.state == FsmState.STATE_EXECUTION_CONTEXT && StringUtils.equals(((IModuleConfigurationBean) o.key).getName(), moduleConfigurationBean.getName()) && StringUtils.equals(((IExecutionContextBean) o.getAdditionalKey()).getName(), ec.getName())).findFirst(), compare);
        }).collect(Collectors.toList()));
    }

    /**
     * Context sources are matched by path, ignoring case, within the parsed configuration and
     * context of the same names. The comparison covers source type, event flag, type, value
     * through ValueUtils.isEqualValues, retrieval type, count and the extra parameter list. A null
     * configuration or context in the returned key means that owner was not parsed.
     */
    private Map.Entry<Map.Entry<IModuleConfigurationBean, IExecutionContextBean>, List<Map.Entry<Optional<TextObject>, Boolean>>> findAndCompare(IModuleConfigurationBean moduleConfigurationBean, IExecutionContextBean executionContextBean, List<Map.Entry<String, IContextSourceBean>> contextSourceBeans) {
        var cfg = cfgs.stream().filter(c -> moduleConfigurationBean.getName().equals(c.getName())).findFirst().orElse(null);
        var ec = cfg != null ? executionContexts.computeIfAbsent(cfg.getName(), k -> new ArrayList<>()).stream().filter(c -> executionContextBean.getName().equals(c.getName())).findFirst().orElse(null) : null;
        var contextSourcesList = cfg != null && ec != null ? contextSources.computeIfAbsent(Map.entry(cfg.getName(), ec.getName()), k -> new ArrayList<>()) : new ArrayList<Map.Entry<String, IContextSourceBean>>();

        return Map.entry(new AbstractMap.SimpleEntry<>(cfg, ec), contextSourceBeans.stream().map(e -> {
            boolean compare = false;
            var contextSourceBean = e.getValue();
            var cs = contextSourcesList.stream().filter(e2 -> StringUtils.equalsIgnoreCase(e.getKey(), e2.getKey())).findFirst().map(Map.Entry::getValue).orElse(null);
            if (cs != null
                    && Objects.equals(cs.getSourceType(), contextSourceBean.getSourceType())
                    && Objects.equals(cs.getEventDriven(), contextSourceBean.getEventDriven())
                    && Objects.equals(cs.getType(), contextSourceBean.getType())
                    && ValueUtils.isEqualValues(cs, contextSourceBean)
                    && Objects.equals(cs.getGetType(), contextSourceBean.getGetType())
                    && Objects.equals(cs.getCountLast(), contextSourceBean.getCountLast())
                    && Objects.equals(cs.getAdditionalParam(), contextSourceBean.getAdditionalParam())) {
                compare = true;
            }
            return Map.entry(parsedText.stream().filter(o -> cs != null && o.state == FsmState.STATE_CONTEXT_SOURCE
                    && StringUtils.equals(((Map.Entry<IModuleConfigurationBean, IExecutionContextBean>) o.key).getKey().getName(), moduleConfigurationBean.getName())
                    && StringUtils.equals(((Map.Entry<IModuleConfigurationBean, IExecutionContextBean>) o.key).getValue().getName(), executionContextBean.getName())
                    && StringUtils.equalsIgnoreCase(e.getKey(), (String) o.getAdditionalKey())).findFirst(), compare);
        }).collect(Collectors.toList()));
    }

    /**
     * Settings are matched by exact name. The parsed raw string is converted with the given bean's
     * type before ValueUtils.isEqualValuesObj compares it to the given value, so "5" and an
     * integer 5 can compare equal.
     */
    private Map.Entry<Optional<IModuleConfigurationBean>, List<Map.Entry<Optional<TextObject>, Boolean>>> findAndCompareSettings(IModuleConfigurationBean moduleConfigurationBean, List<IModuleConfigurationSettingBean> moduleConfigurationSettingBeanList) {
        var cfg = cfgs.stream().filter(c -> moduleConfigurationBean.getName().equals(c.getName())).findFirst().orElse(null);
        var settingsLst = cfg != null ? settings.computeIfAbsent(cfg.getName(), k -> new ArrayList<>()) : new ArrayList<Map.Entry<String, String>>();

        return Map.entry(Optional.ofNullable(cfg), moduleConfigurationSettingBeanList.stream().map(moduleConfigurationSettingBean -> {
            boolean compare = false;
            var s = settingsLst.stream().filter(s2 -> StringUtils.equals(moduleConfigurationSettingBean.getName(), s2.getKey())).findFirst().orElse(null);
            if (s != null && ValueUtils.isEqualValuesObj(moduleConfigurationSettingBean.getType(), moduleConfigurationSettingBean.getValue(), ValueUtils.createObjectVariableFromString(moduleConfigurationSettingBean.getType(), s.getValue()))) {
                compare = true;
            }
            return Map.entry(parsedText.stream().filter(o -> s != null && o.state == FsmState.STATE_MODULE_CONFIGURATION_SETTING
                    && StringUtils.equals(((IModuleConfigurationBean) o.key).getName(), moduleConfigurationBean.getName())
                    && StringUtils.equals((String) o.getAdditionalKey(), s.getKey())).findFirst(), compare);
        }).collect(Collectors.toList()));
    }

    /**
     * Variables are matched by exact name and compared through ValueUtils.isEqualValues; the
     * TextObject is found by configuration name and variable name.
     */
    private Map.Entry<Optional<IModuleConfigurationBean>, List<Map.Entry<Optional<TextObject>, Boolean>>> findAndCompareVariables(IModuleConfigurationBean moduleConfigurationBean, List<IModuleConfigurationVariableBean> moduleConfigurationVariableBeanList) {
        var cfg = cfgs.stream().filter(c -> moduleConfigurationBean.getName().equals(c.getName())).findFirst().orElse(null);
        var variableLst = cfg != null ? variables.computeIfAbsent(cfg.getName(), k -> new ArrayList<>()) : new ArrayList<IModuleConfigurationVariableBean>();

        return Map.entry(Optional.ofNullable(cfg), moduleConfigurationVariableBeanList.stream().map(moduleConfigurationVariableBean -> {
            boolean compare = false;

            var v = variableLst.stream().filter(v2 -> StringUtils.equals(moduleConfigurationVariableBean.getName(), v2.getName())).findFirst().orElse(null);
            if (v != null && ValueUtils.isEqualValues(moduleConfigurationVariableBean, v)) {
                compare = true;
            }
            return Map.entry(parsedText.stream().filter(o -> v != null && o.state == FsmState.STATE_MODULE_CONFIGURATION_VARIABLE
                    && StringUtils.equals(((IModuleConfigurationBean) o.key).getName(), moduleConfigurationBean.getName())
                    && StringUtils.equals((String) o.getAdditionalKey(), v.getName())).findFirst(), compare);
        }).collect(Collectors.toList()));
    }

    /**
     * Filters have no names, so they are paired by position: the i-th given filter is checked
     * against the i-th parsed filter on the same configuration, context and path. The filter types
     * must match before any type-specific fields are read. The csPath argument is returned in the
     * key, and callers treat null there as not parsed.
     */
    private Map.Entry<Map.Entry<Map.Entry<IModuleConfigurationBean, IExecutionContextBean>, String>, List<Map.Entry<Optional<TextObject>, Boolean>>> findAndCompare(IModuleConfigurationBean moduleConfigurationBean, IExecutionContextBean executionContextBean, String csPath, List<ISourceFilterBean> sourceFilterBeans) {
        var cfg = cfgs.stream().filter(c -> moduleConfigurationBean.getName().equals(c.getName())).findFirst().orElse(null);
        var ec = cfg != null ? executionContexts.computeIfAbsent(cfg.getName(), k -> new ArrayList<>()).stream().filter(c -> executionContextBean.getName().equals(c.getName())).findFirst().orElse(null) : null;
        var sourceFiltersList = cfg != null && ec != null && csPath != null ? sourceFilters.computeIfAbsent(Map.entry(Map.entry(cfg.getName(), ec.getName()), csPath), k -> new ArrayList<>()) : new ArrayList<ISourceFilterBean>();

        List<Map.Entry<Optional<TextObject>, Boolean>> resultList = new ArrayList<>(sourceFilterBeans.size());
        for (int i = 0; i < sourceFilterBeans.size(); i++) {
            var f = sourceFilterBeans.get(i);
            // Given filters beyond the parsed count get no partner and report false. With 3 given
            // and 2 parsed, the third yields (empty, false).
            var f2 = sourceFiltersList.size() > i ? sourceFiltersList.get(i) : null;
            boolean compare = false;
            if (f2 != null && Objects.equals(f.getType(), f2.getType())) {
                switch (f.getType()) {
                    case POSITION -> {
                        if (Objects.equals(((SourceFilterPositionBean) f).getForObject(), ((SourceFilterPositionBean) f2).getForObject())
                                && Objects.equals(((SourceFilterPositionBean) f).getRanges(), ((SourceFilterPositionBean) f2).getRanges())
                                && Objects.equals(((SourceFilterPositionBean) f).getPeriod(), ((SourceFilterPositionBean) f2).getPeriod())
                                && Objects.equals(((SourceFilterPositionBean) f).getCountPeriods(), ((SourceFilterPositionBean) f2).getCountPeriods())
                                && Objects.equals(((SourceFilterPositionBean) f).getStartOffset(), ((SourceFilterPositionBean) f2).getStartOffset())) {
                            compare = true;
                        }
                    }
                    case NUMBER -> {
                        if (Objects.equals(((SourceFilterNumberBean) f).getFieldName(), ((SourceFilterNumberBean) f2).getFieldName())
                                && Objects.equals(((SourceFilterNumberBean) f).getMin(), ((SourceFilterNumberBean) f2).getMin())
                                && Objects.equals(((SourceFilterNumberBean) f).getMax(), ((SourceFilterNumberBean) f2).getMax())) {
                            compare = true;
                        }
                    }
                    case STRING_EQUAL -> {
                        if (Objects.equals(((SourceFilterStringEqualsBean) f).getFieldName(), ((SourceFilterStringEqualsBean) f2).getFieldName())
                                && Objects.equals(((SourceFilterStringEqualsBean) f).getNeedEquals(), ((SourceFilterStringEqualsBean) f2).getNeedEquals())
                                && Objects.equals(((SourceFilterStringEqualsBean) f).getValue(), ((SourceFilterStringEqualsBean) f2).getValue())) {
                            compare = true;
                        }
                    }
                    case STRING_CONTAIN -> {
                        if (Objects.equals(((SourceFilterStringContainBean) f).getFieldName(), ((SourceFilterStringContainBean) f2).getFieldName())
                                && Objects.equals(((SourceFilterStringContainBean) f).getNeedContain(), ((SourceFilterStringContainBean) f2).getNeedContain())
                                && Objects.equals(((SourceFilterStringContainBean) f).getValue(), ((SourceFilterStringContainBean) f2).getValue())) {
                            compare = true;
                        }
                    }
                    case OBJECT_PATHS -> {
                        if (Objects.equals(((SourceFilterObjectPathsBean) f).getPaths(), ((SourceFilterObjectPathsBean) f2).getPaths())) {
                            compare = true;
                        }
                    }
                    // A type not listed above counts as equal once the types match.
                    default -> compare = true;
                }
            }
            final var f2f = f2;
            // The i-th filter TextObject on the same configuration, context and path, in
            // parsedText order, is paired with the i-th filter.
            var textObjects = parsedText.stream().filter(o -> f2f != null && o.state == FsmState.STATE_SOURCE_FILTER
                    && StringUtils.equals(((Map.Entry<Map.Entry<IModuleConfigurationBean, IExecutionContextBean>, String>) o.key).getKey().getKey().getName(), moduleConfigurationBean.getName())
                    && StringUtils.equals(((Map.Entry<Map.Entry<IModuleConfigurationBean, IExecutionContextBean>, String>) o.key).getKey().getValue().getName(), executionContextBean.getName())
                    && StringUtils.equalsIgnoreCase(csPath, ((Map.Entry<Map.Entry<IModuleConfigurationBean, IExecutionContextBean>, String>) o.key).getValue())).collect(Collectors.toList());
            resultList.add(Map.entry(Optional.ofNullable(textObjects.size() > i ? textObjects.get(i) : null), compare));
        }

        return Map.entry(new AbstractMap.SimpleEntry<>(new AbstractMap.SimpleEntry<>(cfg, ec), csPath), resultList);
    }

    /**
     * Pairs by position like the filter variant but iterates the parsed elements. The result
     * therefore has one entry per parsed element, compared on type, action and position with the
     * given element at the same index. Given elements beyond the parsed count do not appear in the
     * result.
     */
    private Map.Entry<Optional<ApplicationBean>, List<Map.Entry<Optional<TextObject>, Boolean>>> findAndCompare(ApplicationBean applicationBean, List<ApplicationChangeElementBean> list) {
        var app = apps.stream().filter(c -> applicationBean.getName().equals(c.getName())).findFirst().orElse(null);
        var beans = app != null ? appChangeElement.computeIfAbsent(app.getName(), k -> new ArrayList<>()) : new ArrayList<ApplicationChangeElementBean>();

        List<Map.Entry<Optional<TextObject>, Boolean>> resultList = new ArrayList<>(beans.size());
        for (int i = 0; i < beans.size(); i++) {
            var b = beans.get(i);
            var b2 = list.size() > i ? list.get(i) : null;
            boolean compare = false;

            if (b2 != null && Objects.equals(b.getType(), b2.getType())
                    && Objects.equals(b.getAction(), b2.getAction())
                    && Objects.equals(b.getPosition(), b2.getPosition())) {
                compare = true;
            }

            final var b2f = b2;
            // Collects all change-element TextObjects of the application, then takes the one at
            // the same index as the element.
            var textObjects = parsedText.stream().filter(o -> b2f != null && o.state == FsmState.STATE_APPLICATION_CHANGE_ELEMENT
                    && StringUtils.equals(((ApplicationBean) o.key).getName(), applicationBean.getName())).collect(Collectors.toList());
            resultList.add(Map.entry(Optional.ofNullable(textObjects.size() > i ? textObjects.get(i) : null), compare));
        }

        return Map.entry(Optional.ofNullable(app), resultList);
    }

    /**
     * Iterates the parsed settings of the application and looks each up by exact name in the given
     * list. Only the transient and visible flags are compared, so the result has one entry per
     * parsed setting.
     */
    private Map.Entry<Optional<ApplicationBean>, List<Map.Entry<Optional<TextObject>, Boolean>>> findAndCompareSettings(ApplicationBean applicationBean, List<ApplicationSettingBean> list) {
        var app = apps.stream().filter(c -> applicationBean.getName().equals(c.getName())).findFirst().orElse(null);
        var beans = app != null ? appSetting.computeIfAbsent(app.getName(), k -> new ArrayList<>()) : new ArrayList<ApplicationSettingBean>();

        return Map.entry(Optional.ofNullable(app), beans.stream().map(b -> {
            ApplicationSettingBean b2 = list.stream().filter(s -> Objects.equals(s.getName(), b.getName())).findFirst().orElse(null);
            boolean compare = false;

            if (b2 != null && Objects.equals(b.getTransients(), b2.getTransients())
                    && Objects.equals(b.getVisible(), b2.getVisible())) {
                compare = true;
            }
            return Map.entry(parsedText.stream().filter(o -> b2 != null && o.state == FsmState.STATE_APPLICATION_SETTING
                    && StringUtils.equals(((ApplicationBean) o.key).getName(), applicationBean.getName())
                    && StringUtils.equals(((ApplicationSettingBean) o.getAdditionalKey()).getName(), b.getName())).findFirst(), compare);
        }).collect(Collectors.toList()));
    }

    /**
     * For each given message, looks up the parsed description by exact locale key and compares
     * texts through CommonStrings.isEqualsIgnoreCaseOrEmpty. The TextObject search matches the
     * locale ignoring case. The key of the result is always the given application, whether or not
     * it was parsed.
     */
    private Map.Entry<ApplicationBean, List<Map.Entry<Optional<TextObject>, Boolean>>> findAndCompareAppDesc(ApplicationBean applicationBean, List<MessageBean> list) {
        var app = apps.stream().filter(c -> applicationBean.getName().equals(c.getName())).findFirst().orElse(null);
        var parsedElements = app != null ? appDesc.computeIfAbsent(app.getName(), k -> new HashMap<>()) : new HashMap<String, String>();

        return new AbstractMap.SimpleEntry<>(applicationBean, list.stream().map(obj -> {
            boolean compare = false;
            var v = parsedElements.get(obj.getLocale());
            if (v != null && CommonStrings.isEqualsIgnoreCaseOrEmpty(obj.getValue(), v)) {
                compare = true;
            }
            return Map.entry(parsedText.stream().filter(o -> v != null && o.state == FsmState.STATE_MESSAGE && Objects.equals(o.key, MsgType.APPLICATION_DESCRIPTION)
                    && StringUtils.equals(((ApplicationBean) ((List<Object>) o.getAdditionalKey()).get(0)).getName(), applicationBean.getName())
                    && StringUtils.equalsIgnoreCase((String) ((List<Object>) o.getAdditionalKey()).get(1), obj.getLocale())).findFirst(), compare);
        }).collect(Collectors.toList()));
    }

    /**
     * Same procedure as findAndCompareAppDesc, applied to licence texts and APPLICATION_LICENSE
     * messages.
     */
    private Map.Entry<ApplicationBean, List<Map.Entry<Optional<TextObject>, Boolean>>> findAndCompareAppCopyright(ApplicationBean applicationBean, List<MessageBean> list) {
        var app = apps.stream().filter(c -> applicationBean.getName().equals(c.getName())).findFirst().orElse(null);
        var parsedElements = app != null ? appCopyright.computeIfAbsent(app.getName(), k -> new HashMap<>()) : new HashMap<String, String>();

        return new AbstractMap.SimpleEntry<>(applicationBean, list.stream().map(obj -> {
            boolean compare = false;
            var v = parsedElements.get(obj.getLocale());
            if (v != null && CommonStrings.isEqualsIgnoreCaseOrEmpty(obj.getValue(), v)) {
                compare = true;
            }
            return Map.entry(parsedText.stream().filter(o -> v != null && o.state == FsmState.STATE_MESSAGE && Objects.equals(o.key, MsgType.APPLICATION_LICENSE)
                    && StringUtils.equals(((ApplicationBean) ((List<Object>) o.getAdditionalKey()).get(0)).getName(), applicationBean.getName())
                    && StringUtils.equalsIgnoreCase((String) ((List<Object>) o.getAdditionalKey()).get(1), obj.getLocale())).findFirst(), compare);
        }).collect(Collectors.toList()));
    }

    /**
     * Resolves the application by name and its setting by exact name, then compares messages per
     * locale against the parsed setting descriptions. Either owner missing leaves an empty map, so
     * every message reports (empty, false).
     */
    private Map.Entry<Map.Entry<ApplicationBean, ApplicationSettingBean>, List<Map.Entry<Optional<TextObject>, Boolean>>> findAndCompareAppSettingDesc(ApplicationBean applicationBean, ApplicationSettingBean applicationSettingBean, List<MessageBean> list) {
        var app = apps.stream().filter(c -> applicationBean.getName().equals(c.getName())).findFirst().orElse(null);
        var applicationSettingBeans = app != null ? getAppSetting().get(app.getName()) : null;
        ApplicationSettingBean bean = applicationSettingBeans != null ? applicationSettingBeans.stream().filter(s -> Objects.equals(s.getName(), applicationSettingBean.getName())).findFirst().orElse(null) : null;
        var parsedElements = app != null && bean != null ? appSettingDesc.computeIfAbsent(Map.entry(app.getName(), bean.getName()), k -> new HashMap<>()) : new HashMap<String, String>();

        return Map.entry(new AbstractMap.SimpleEntry<>(applicationBean, applicationSettingBean), list.stream().map(obj -> {
            boolean compare = false;
            var v = parsedElements.get(obj.getLocale());
            if (v != null && CommonStrings.isEqualsIgnoreCaseOrEmpty(obj.getValue(), v)) {
                compare = true;
            }
            return Map.entry(parsedText.stream().filter(o -> v != null && o.state == FsmState.STATE_MESSAGE && Objects.equals(o.key, MsgType.APPLICATION_SETTING_DESCRIPTION)
                    && StringUtils.equals(((ApplicationBean) ((List<Object>) o.getAdditionalKey()).get(0)).getName(), applicationBean.getName())
                    && StringUtils.equals(((ApplicationSettingBean) ((List<Object>) o.getAdditionalKey()).get(1)).getName(), applicationSettingBean.getName())
                    && StringUtils.equalsIgnoreCase((String) ((List<Object>) o.getAdditionalKey()).get(2), obj.getLocale())).findFirst(), compare);
        }).collect(Collectors.toList()));
    }

    /**
     * Reads a brace-wrapped, comma-separated list; only one leading "{" and one trailing "}" are
     * removed, and there is no escaping or nesting.
     */
    private Stream<String> parsList(String str) {
        str = str.trim();
        if (str.startsWith("{")) {
            str = str.substring(1);
        }
        if (str.endsWith("}")) {
            str = str.substring(0, str.length() - 1);
        }
        // Items are trimmed and blank ones dropped: "{ a, b ,, c }" gives [a, b, c], while "{}"
        // and "" give an empty stream.
        return str.isEmpty() ? Stream.empty() : Arrays.stream(str.split(",")).map(String::trim).filter(s -> !s.isBlank());
    }

    //parsed entries missing from the given ones are dropped, the given ones are then filtered through func
    public List<ApplicationBean> updateAndGetNewApp(List<ApplicationBean> applicationBeans, BiFunction<Map.Entry<Optional<TextObject>, Boolean>, ApplicationBean, Boolean> func) {
        // The stale applications are collected into a list first, so getApps is not modified while
        // it is being streamed. Only the first application of each stale name is removed from the
        // list.
        getApps().stream().filter(a -> applicationBeans.stream().noneMatch(a2 -> StringUtils.equals(a.getName(), a2.getName()))).collect(Collectors.toList()).forEach(a -> {
            for (Iterator<ApplicationBean> iterator = getApps().iterator(); iterator.hasNext(); ) {
                ApplicationBean a2 = iterator.next();
                if (StringUtils.equals(a.getName(), a2.getName())) {
                    iterator.remove();
                    break;
                }
            }
            getAppParent().remove(a.getName());
            getAppDesc().remove(a.getName());
            getAppCopyright().remove(a.getName());
            getAppPostInstall().remove(a.getName());
            getAppStart().remove(a.getName());
            getAppPreStop().remove(a.getName());
            getAppPreRemove().remove(a.getName());
            getAppSystem().remove(a.getName());
            getAppSettingPath().remove(a.getName());
            getAppRequiredApps().remove(a.getName());
            getAppChangeElement().remove(a.getName());
            // Change-element side keys are matched on the application name ignoring case, unlike
            // the exact matches above.
            getChangeElementTargetPath().keySet().stream().filter(e -> StringUtils.equalsIgnoreCase(a.getName(), e.getKey())).collect(Collectors.toList()).forEach(e -> getChangeElementTargetPath().remove(e));
            getChangeElementValue().keySet().stream().filter(e -> StringUtils.equalsIgnoreCase(a.getName(), e.getKey())).collect(Collectors.toList()).forEach(e -> getChangeElementValue().remove(e));

            // Drops every TextObject owned by the application, which covers its own,
            // change-element and setting statements, plus messages whose list starts with it.
            for (Iterator<TextObject> iterator = getParsedText().iterator(); iterator.hasNext(); ) {
                TextObject to = iterator.next();
                if ((to.key instanceof ApplicationBean && StringUtils.equals(a.getName(), ((ApplicationBean) to.key).getName()))
                        || (to.state == FsmState.STATE_MESSAGE && to.additionalKey instanceof List && StringUtils.equals(a.getName(), ((ApplicationBean) ((List<?>) to.additionalKey).get(0)).getName()))) {
                    iterator.remove();
                }
            }
        });

        // func receives the (TextObject, equal) pair from findAndCompare; a given bean is kept
        // only when func returns true.
        return applicationBeans.stream().filter(a -> {
            var result = findAndCompare(a);
            return func.apply(result, a);
        }).collect(Collectors.toList());
    }

    //parsed entries missing from the given ones are dropped, the given ones are then filtered through func
    public List<IContainerBean> updateAndGetNewContainer(List<IContainerBean> containerBeans, BiFunction<Map.Entry<Optional<TextObject>, Boolean>, IContainerBean, Boolean> func) {
        // Removes parsed containers whose names are missing from the given list, and their
        // TextObjects, then keeps the given containers for which func returns true.
        getContainers().stream().filter(c -> containerBeans.stream().noneMatch(c2 -> StringUtils.equals(c.getName(), c2.getName()))).collect(Collectors.toList()).forEach(c -> {
            for (Iterator<IContainerBean> iterator = getContainers().iterator(); iterator.hasNext(); ) {
                IContainerBean c2 = iterator.next();
                if (StringUtils.equals(c.getName(), c2.getName())) {
                    iterator.remove();
                    break;
                }
            }

            for (Iterator<TextObject> iterator = getParsedText().iterator(); iterator.hasNext(); ) {
                TextObject to = iterator.next();
                if (to.key instanceof IContainerBean && StringUtils.equals(c.getName(), ((IContainerBean) to.key).getName())) {
                    iterator.remove();
                }
            }
        });

        return containerBeans.stream().filter(c -> {
            var result = findAndCompare(c);
            return func.apply(result, c);
        }).collect(Collectors.toList());
    }

    //parsed entries missing from the given ones are dropped, the given ones are then filtered through func
    public List<IModuleConfigurationBean> updateAndGetNewCfg(List<IModuleConfigurationBean> moduleConfigurationList, BiFunction<Map.Entry<Optional<TextObject>, Boolean>, IModuleConfigurationBean, Boolean> func) {
        // A stale configuration takes its side maps, contexts, settings and variables with it.
        // Maps keyed by (configuration name, ...) are matched on the name ignoring case.
        getCfgs().stream().filter(c -> moduleConfigurationList.stream().noneMatch(c2 -> StringUtils.equals(c.getName(), c2.getName()))).collect(Collectors.toList()).forEach(c -> {
            for (Iterator<IModuleConfigurationBean> iterator = getCfgs().iterator(); iterator.hasNext(); ) {
                IModuleConfigurationBean c2 = iterator.next();
                if (StringUtils.equals(c.getName(), c2.getName())) {
                    iterator.remove();
                    break;
                }
            }
            getCfgAppPath().remove(c.getName());
            getCfgWorkDirectory().remove(c.getName());
            getExecutionContexts().remove(c.getName());
            getSettings().remove(c.getName());
            getVariables().remove(c.getName());
            getEcManagedEcs().keySet().stream().filter(e -> StringUtils.equalsIgnoreCase(c.getName(), e.getKey())).collect(Collectors.toList()).forEach(e -> getEcManagedEcs().remove(e));
            getEcManagedCfgs().keySet().stream().filter(e -> StringUtils.equalsIgnoreCase(c.getName(), e.getKey())).collect(Collectors.toList()).forEach(e -> getEcManagedCfgs().remove(e));
            getEcNextEcs().keySet().stream().filter(e -> StringUtils.equalsIgnoreCase(c.getName(), e.getKey())).collect(Collectors.toList()).forEach(e -> getEcNextEcs().remove(e));
            getContextSources().keySet().stream().filter(e -> StringUtils.equalsIgnoreCase(c.getName(), e.getKey())).collect(Collectors.toList()).forEach(e -> getContextSources().remove(e));
            getContextSourcesSourceParent().keySet().stream().filter(e -> StringUtils.equalsIgnoreCase(c.getName(), e.getKey().getKey())).collect(Collectors.toList()).forEach(e -> getContextSourcesSourceParent().remove(e));
            getContextSourcesSourceSrc().keySet().stream().filter(e -> StringUtils.equalsIgnoreCase(c.getName(), e.getKey().getKey())).collect(Collectors.toList()).forEach(e -> getContextSourcesSourceSrc().remove(e));

            // Removes TextObjects keyed by the configuration itself, and context source statements
            // whose key entry starts with it.
            for (Iterator<TextObject> iterator = getParsedText().iterator(); iterator.hasNext(); ) {
                TextObject to = iterator.next();
                if ((to.key instanceof IModuleConfigurationBean && StringUtils.equals(c.getName(), ((IModuleConfigurationBean) to.key).getName()))
                        || (to.key instanceof Map.Entry && (((Map.Entry<?, ?>) to.key).getKey() instanceof IModuleConfigurationBean && StringUtils.equals(c.getName(), ((IModuleConfigurationBean) ((Map.Entry<?, ?>) to.key).getKey()).getName())))) {
                    iterator.remove();
                }
            }
        });

        // Each given configuration is checked through findAndCompare, and func decides whether it
        // stays in the returned list.
        return moduleConfigurationList.stream().filter(c -> {
            var result = findAndCompare(c);
            return func.apply(result, c);
        }).collect(Collectors.toList());
    }

    //parsed entries missing from the given ones are dropped, the given ones are then passed through func
    public Map<IModuleConfigurationBean, List<IModuleConfigurationSettingBean>> updateAndGetNewCfgSettings(Map<IModuleConfigurationBean, List<IModuleConfigurationSettingBean>> moduleConfigurationSettingBeanMap, BiFunction<Map.Entry<Optional<IModuleConfigurationBean>, List<Map.Entry<Optional<TextObject>, Boolean>>>, Map.Entry<IModuleConfigurationBean, List<IModuleConfigurationSettingBean>>, Map.Entry<IModuleConfigurationBean, List<IModuleConfigurationSettingBean>>> func) {
        // First pass finds stale settings. For a configuration absent from the given map every
        // parsed setting is stale; otherwise only those whose name no given setting carries.
        getSettings().entrySet().stream().map(e -> {
            var optionalExistElements = moduleConfigurationSettingBeanMap.entrySet().stream().filter(e2 -> StringUtils.equals(e2.getKey().getName(), e.getKey())).map(Map.Entry::getValue).findFirst();
            if (optionalExistElements.isEmpty()) {
                // A copy is needed because the second pass removes from the original list while
                // walking this one.
                return Map.entry(e.getKey(), new ArrayList<>(e.getValue()));
            }
            var existElements = optionalExistElements.get();
            List<Map.Entry<String, String>> notExistElements = e.getValue().stream().filter(s -> existElements.stream().noneMatch(s2 -> StringUtils.equals(s.getKey(), s2.getName()))).collect(Collectors.toList());
            // Configurations with nothing stale yield null and are filtered out.
            return !notExistElements.isEmpty() ? Map.entry(e.getKey(), notExistElements) : null;
        }).filter(Objects::nonNull).collect(Collectors.toList()).forEach(e -> {
            List<Map.Entry<String, String>> elementList = getSettings().get(e.getKey());
            e.getValue().forEach(s -> {
                // Removes only the first setting with that name, and below only the first
                // TextObject with it.
                for (Iterator<Map.Entry<String, String>> iterator = elementList.iterator(); iterator.hasNext(); ) {
                    Map.Entry<String, String> s2 = iterator.next();
                    if (StringUtils.equals(s.getKey(), s2.getKey())) {
                        iterator.remove();
                        break;
                    }
                }

                for (Iterator<TextObject> iterator2 = getParsedText().iterator(); iterator2.hasNext(); ) {
                    TextObject to = iterator2.next();
                    if (to.state == FsmState.STATE_MODULE_CONFIGURATION_SETTING && StringUtils.equals(e.getKey(), ((IModuleConfigurationBean) to.key).getName()) && StringUtils.equals(s.getKey(), (String) to.additionalKey)) {
                        iterator2.remove();
                        break;
                    }
                }
            });

            // A configuration left without settings loses its key entirely.
            if (elementList.isEmpty()) {
                getSettings().remove(e.getKey());
            }
        });

        // Third pass: builds the returned map from the given entries.
        return moduleConfigurationSettingBeanMap.entrySet().stream().map(e -> {
            var result = findAndCompareSettings(e.getKey(), e.getValue());
            // For a configuration that was not parsed the given entry is returned unchanged and
            // func is not called.
            if (result.getKey().isEmpty()) {
                return e;
            }

            // func sees the comparison result and the given entry; returning null drops the entry,
            // and the returned entry's key becomes the map key.
            return func.apply(result, e);
        }).filter(Objects::nonNull).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    //parsed entries missing from the given ones are dropped, the given ones are then passed through func
    public Map<IModuleConfigurationBean, List<IModuleConfigurationVariableBean>> updateAndGetNewCfgVariables(Map<IModuleConfigurationBean, List<IModuleConfigurationVariableBean>> moduleConfigurationVariableBeanMap, BiFunction<Map.Entry<Optional<IModuleConfigurationBean>, List<Map.Entry<Optional<TextObject>, Boolean>>>, Map.Entry<IModuleConfigurationBean, List<IModuleConfigurationVariableBean>>, Map.Entry<IModuleConfigurationBean, List<IModuleConfigurationVariableBean>>> func) {
        // Same three passes as updateAndGetNewCfgSettings, applied to variables matched by exact
        // name.
        getVariables().entrySet().stream().map(e -> {
            var optionalExistElements = moduleConfigurationVariableBeanMap.entrySet().stream().filter(e2 -> StringUtils.equals(e2.getKey().getName(), e.getKey())).map(Map.Entry::getValue).findFirst();
            if (optionalExistElements.isEmpty()) {
                return Map.entry(e.getKey(), new ArrayList<>(e.getValue()));
            }
            var existElements = optionalExistElements.get();
            List<IModuleConfigurationVariableBean> notExistElements = e.getValue().stream().filter(v -> existElements.stream().noneMatch(v2 -> StringUtils.equals(v.getName(), v2.getName()))).collect(Collectors.toList());
            return !notExistElements.isEmpty() ? Map.entry(e.getKey(), notExistElements) : null;
        }).filter(Objects::nonNull).collect(Collectors.toList()).forEach(e -> {
            List<IModuleConfigurationVariableBean> elementList = getVariables().get(e.getKey());
            e.getValue().forEach(v -> {
                for (Iterator<IModuleConfigurationVariableBean> iterator = elementList.iterator(); iterator.hasNext(); ) {
                    IModuleConfigurationVariableBean v2 = iterator.next();
                    if (StringUtils.equals(v.getName(), v2.getName())) {
                        iterator.remove();
                        break;
                    }
                }

                for (Iterator<TextObject> iterator2 = getParsedText().iterator(); iterator2.hasNext(); ) {
                    TextObject to = iterator2.next();
                    if (to.state == FsmState.STATE_MODULE_CONFIGURATION_VARIABLE && StringUtils.equals(e.getKey(), ((IModuleConfigurationBean) to.key).getName()) && StringUtils.equals(v.getName(), (String) to.additionalKey)) {
                        iterator2.remove();
                        break;
                    }
                }
            });

            if (elementList.isEmpty()) {
                getVariables().remove(e.getKey());
            }
        });

        return moduleConfigurationVariableBeanMap.entrySet().stream().map(e -> {
            var result = findAndCompareVariables(e.getKey(), e.getValue());
            if (result.getKey().isEmpty()) {
                return e;
            }

            return func.apply(result, e);
        }).filter(Objects::nonNull).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    //parsed entries missing from the given ones are dropped, the given ones are then passed through func
    public Map<IModuleConfigurationBean, List<IExecutionContextBean>> updateAndGetNewEC(Map<IModuleConfigurationBean, List<IExecutionContextBean>> executionContextMap, BiFunction<Map.Entry<Optional<IModuleConfigurationBean>, List<Map.Entry<Optional<TextObject>, Boolean>>>, Map.Entry<IModuleConfigurationBean, List<IExecutionContextBean>>, Map.Entry<IModuleConfigurationBean, List<IExecutionContextBean>>> func) {
        // First pass finds execution contexts per configuration that the given map no longer
        // lists, matching configurations and contexts by exact name.
        getExecutionContexts().entrySet().stream().map(e -> {
            List<IExecutionContextBean> executionContextBeanList = e.getValue();
            var optionalModuleConfigurationBean = executionContextMap.keySet().stream().filter(c -> StringUtils.equals(c.getName(), e.getKey())).findFirst();
            if (optionalModuleConfigurationBean.isEmpty()) {
                // Copied so the removal pass does not modify the list it walks.
                return Map.entry(e.getKey(), new ArrayList<>(executionContextBeanList));
            }
            List<IExecutionContextBean> executionContextBeanList2 = executionContextMap.get(optionalModuleConfigurationBean.get());
            List<IExecutionContextBean> executionContextBeansResult = executionContextBeanList.stream().filter(ec -> executionContextBeanList2.stream().noneMatch(ec2 -> StringUtils.equals(ec.getName(), ec2.getName()))).collect(Collectors.toList());
            return !executionContextBeansResult.isEmpty() ? Map.entry(e.getKey(), executionContextBeansResult) : null;
        }).filter(Objects::nonNull).collect(Collectors.toList()).forEach(e -> {
            List<IExecutionContextBean> executionContextBeanList = getExecutionContexts().get(e.getKey());
            e.getValue().forEach(ec -> {
                // The labelled block lets the search stop after removing the first context of that
                // name and its dependent maps, while still running the TextObject cleanup below.
                last_loop:
                {
                    for (Iterator<IExecutionContextBean> iterator = executionContextBeanList.iterator(); iterator.hasNext(); ) {
                        IExecutionContextBean ec2 = iterator.next();
                        if (StringUtils.equals(ec.getName(), ec2.getName())) {
                            iterator.remove();
                            getEcManagedCfgs().remove(Map.entry(e.getKey(), ec.getName()));
                            getEcManagedEcs().remove(Map.entry(e.getKey(), ec.getName()));
                            getEcNextEcs().remove(Map.entry(e.getKey(), ec.getName()));
                            getContextSources().remove(Map.entry(e.getKey(), ec.getName()));
                            // The two path-keyed maps are matched on configuration and context
                            // name ignoring case.
                            getContextSourcesSourceParent().keySet().stream().filter(e2 -> StringUtils.equalsIgnoreCase(e2.getKey().getKey(), e.getKey()) && StringUtils.equalsIgnoreCase(e2.getKey().getValue(), ec2.getName())).collect(Collectors.toList()).forEach(e2 -> getContextSourcesSourceParent().remove(e2));
                            getContextSourcesSourceSrc().keySet().stream().filter(e2 -> StringUtils.equalsIgnoreCase(e2.getKey().getKey(), e.getKey()) && StringUtils.equalsIgnoreCase(e2.getKey().getValue(), ec2.getName())).collect(Collectors.toList()).forEach(e2 -> getContextSourcesSourceSrc().remove(e2));
                            break last_loop;
                        }
                    }
                }

                // Removes every TextObject of this context, both the context statement and its
                // context source statements; there is no break, so all matches go.
                for (Iterator<TextObject> iterator2 = getParsedText().iterator(); iterator2.hasNext(); ) {
                    TextObject to = iterator2.next();
                    if ((to.key instanceof IModuleConfigurationBean && to.additionalKey instanceof IExecutionContextBean && StringUtils.equals(e.getKey(), ((IModuleConfigurationBean) to.key).getName()) && StringUtils.equals(ec.getName(), ((IExecutionContextBean) to.additionalKey).getName()))
                            || (to.key instanceof Map.Entry && ((Map.Entry<?, ?>) to.key).getKey() instanceof IModuleConfigurationBean && ((Map.Entry<?, ?>) to.key).getValue() instanceof IExecutionContextBean && StringUtils.equals(e.getKey(), ((IModuleConfigurationBean) ((Map.Entry<?, ?>) to.key).getKey()).getName()) && StringUtils.equals(ec.getName(), ((IExecutionContextBean) ((Map.Entry<?, ?>) to.key).getValue()).getName()))) {
                        iterator2.remove();
                    }
                }
            });

            // A configuration left without contexts loses its key.
            if (executionContextBeanList.isEmpty()) {
                getExecutionContexts().remove(e.getKey());
            }
        });

        // For a configuration that was not parsed the entry is returned unchanged, otherwise
        // func's result is used and null drops it.
        return executionContextMap.entrySet().stream().map(e -> {
            var result = findAndCompare(e.getKey(), e.getValue());
            if (result.getKey().isEmpty()) {
                return e;
            }

            return func.apply(result, e);
        }).filter(Objects::nonNull).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    //parsed entries missing from the given ones are dropped, the given ones are then passed through func
    public Map<IModuleConfigurationBean, Map<IExecutionContextBean, Map<IContextSourceBean, List<IContextSourceBean>>>> updateAndGetNewCS(Map<IModuleConfigurationBean, Map<IExecutionContextBean, Map<IContextSourceBean, List<IContextSourceBean>>>> contextSourceMap, Function<IContextSourceBean, String> funcGetPath, BiFunction<Map.Entry<Map.Entry<IModuleConfigurationBean, IExecutionContextBean>, List<Map.Entry<Optional<TextObject>, Boolean>>>, Map.Entry<IModuleConfigurationBean, Map.Entry<IExecutionContextBean, List<Map.Entry<String, IContextSourceBean>>>>, Map.Entry<IExecutionContextBean, List<IContextSourceBean>>> func) {
        // The given map nests configuration, context, parent context source and children, and
        // funcGetPath gives each source bean's path. For every parsed sibling group the matching
        // children list is found through that nesting. Parsed siblings whose path no given child
        // produces are stale.
        getContextSourcesSourceParent().entrySet().stream().map(e -> {
                    var lst = e.getValue();
                    // Configuration and context names are matched ignoring case, and the parent is
                    // found by comparing its computed path with the group's parent path.
                    var optionalList = contextSourceMap.entrySet().stream().filter(e2 -> StringUtils.equalsIgnoreCase(e2.getKey().getName(), e.getKey().getKey().getKey()))
                            .map(e2 -> e2.getValue().entrySet().stream().filter(e3 -> StringUtils.equalsIgnoreCase(e3.getKey().getName(), e.getKey().getKey().getValue()))
                                    .findFirst().map(Map.Entry::getValue).orElse(null))
                            .filter(Objects::nonNull)
                            .map(e2 -> e2.entrySet().stream().filter(e3 -> StringUtils.equalsIgnoreCase(funcGetPath.apply(e3.getKey()), e.getKey().getValue())).findFirst().map(Map.Entry::getValue).orElse(null))
                            .filter(Objects::nonNull)
                            .findFirst();

                    if (optionalList.isEmpty()) {
                        // Without a matching children list the whole sibling group is stale; the
                        // copy protects the group while removals run.
                        return Map.entry(e.getKey(), new ArrayList<>(lst));
                    }

                    var lst2 = optionalList.get();
                    List<Map.Entry<String, IContextSourceBean>> result = lst.stream().filter(e2 -> lst2.stream().noneMatch(cs -> StringUtils.equalsIgnoreCase(funcGetPath.apply(cs), e2.getKey()))).collect(Collectors.toList());
                    return !result.isEmpty() ? Map.entry(e.getKey(), result) : null;
                }).filter(Objects::nonNull).collect(Collectors.toList())
                .forEach(e -> e.getValue().forEach(e2 -> {
                    // Looks up the flat list of the context using the (configuration, context)
                    // half of the group key.
                    var list = getContextSources().get(e.getKey().getKey());
                    if (list != null) {
                        for (Iterator<Map.Entry<String, IContextSourceBean>> iterator = list.iterator(); iterator.hasNext(); ) {
                            Map.Entry<String, IContextSourceBean> to = iterator.next();
                            if (StringUtils.equalsIgnoreCase(to.getKey(), e2.getKey())) {
                                iterator.remove();
                                break;
                            }
                        }
                    }

                    // Removes the raw source string stored under the stale path.
                    getContextSourcesSourceSrc().remove(Map.entry(e.getKey(), e2.getKey()));

                    // Removes only the first context source TextObject with the same path,
                    // configuration and context.
                    for (Iterator<TextObject> iterator2 = getParsedText().iterator(); iterator2.hasNext(); ) {
                        TextObject to = iterator2.next();
                        if (to.state == FsmState.STATE_CONTEXT_SOURCE && Objects.equals(to.additionalKey, e2.getKey())
                                && to.key instanceof Map.Entry && ((Map.Entry<?, ?>) to.key).getKey() instanceof IModuleConfigurationBean && ((Map.Entry<?, ?>) to.key).getValue() instanceof IExecutionContextBean
                                && StringUtils.equalsIgnoreCase(e.getKey().getKey().getKey(), ((IModuleConfigurationBean) ((Map.Entry<?, ?>) to.key).getKey()).getName())
                                && StringUtils.equalsIgnoreCase(e.getKey().getKey().getValue(), ((IExecutionContextBean) ((Map.Entry<?, ?>) to.key).getValue()).getName())) {

                            iterator2.remove();
                            break;
                        }
                    }
                }));

        // Third pass rebuilds the nested map, running the comparison and func for every parent's
        // children list.
        return contextSourceMap.entrySet().stream().map(e -> Map.entry(e.getKey(),
                        e.getValue().entrySet().stream().map(e2 -> Map.entry(e2.getKey(),
                                        e2.getValue().entrySet().stream().map(e3 -> {
                                                    // Each child is paired with its path from
                                                    // funcGetPath, because parsed sources are matched by
                                                    // path.
                                                    var csWithPathLst = e3.getValue().stream().map(cs -> Map.entry(funcGetPath.apply(cs), cs)).collect(Collectors.toList());

                                                    var result = findAndCompare(e.getKey(), e2.getKey(), csWithPathLst);
                                                    // An unparsed configuration or context keeps the
                                                    // given entry as is.
                                                    if (result.getKey().getKey() == null || result.getKey().getValue() == null) {
                                                        return e3;
                                                    }

                                                    var apply = func.apply(result, Map.entry(e.getKey(), Map.entry(e2.getKey(), csWithPathLst)));
                                                    // A null from func drops the group; otherwise the
                                                    // original parent bean stays the key and func's list
                                                    // becomes the value.
                                                    return apply == null ? null : new AbstractMap.SimpleEntry<>(e3.getKey(), apply.getValue());
                                                }).filter(Objects::nonNull)
                                                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))))
                                .filter(e2 -> !e2.getValue().isEmpty())
                                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))))
                .filter(e -> !e.getValue().isEmpty())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    //parsed entries missing from the given ones are dropped, the given ones are then passed through func
    public Map<IModuleConfigurationBean, Map<IExecutionContextBean, Map<IContextSourceBean, List<ISourceFilterBean>>>> updateAndGetNewSF(Map<IModuleConfigurationBean, Map<IExecutionContextBean, Map<IContextSourceBean, List<ISourceFilterBean>>>> sourceFilterMap, Function<IContextSourceBean, String> funcGetPath, BiFunction<Map.Entry<Map.Entry<Map.Entry<IModuleConfigurationBean, IExecutionContextBean>, String>, List<Map.Entry<Optional<TextObject>, Boolean>>>, Map.Entry<IModuleConfigurationBean, Map.Entry<IExecutionContextBean, Map.Entry<IContextSourceBean, List<ISourceFilterBean>>>>, Map.Entry<IContextSourceBean, List<ISourceFilterBean>>> func) {
        // First pass finds stale filters per (configuration, context, path). Because filters are
        // paired by position, only parsed filters beyond the given count are stale.
        getSourceFilters().entrySet().stream().map(e -> {
                    var lst = e.getValue();
                    var optionalList = sourceFilterMap.entrySet().stream().filter(e2 -> StringUtils.equalsIgnoreCase(e2.getKey().getName(), e.getKey().getKey().getKey()))
                            .map(e2 -> e2.getValue().entrySet().stream().filter(e3 -> StringUtils.equalsIgnoreCase(e3.getKey().getName(), e.getKey().getKey().getValue()))
                                    .findFirst().map(Map.Entry::getValue).orElse(null))
                            .filter(Objects::nonNull)
                            .map(e2 -> e2.entrySet().stream().filter(e3 -> StringUtils.equalsIgnoreCase(funcGetPath.apply(e3.getKey()), e.getKey().getValue())).findFirst().map(Map.Entry::getValue).orElse(null))
                            .filter(Objects::nonNull)
                            .findFirst();

                    // Without any given list for that path, every parsed filter is stale; each is
                    // paired with its index.
                    if (optionalList.isEmpty()) {
                        return Map.entry(e.getKey(),
                                IntStream.range(0, e.getValue().size())
                                        .mapToObj(i -> Map.entry(i, e.getValue().get(i)))
                                        .collect(Collectors.toList()));
                    }
                    var lst2 = optionalList.get();


                    // For 5 parsed and 3 given filters, indices 3 and 4 are stale.
                    List<Map.Entry<Integer, ISourceFilterBean>> result = new ArrayList<>();
                    if (lst.size() > lst2.size()) {
                        for (int i = lst2.size(); i < lst.size(); i++) {
                            result.add(Map.entry(i, lst.get(i)));
                        }
                    }

                    return !result.isEmpty() ? Map.entry(e.getKey(), result) : null;
                }).filter(Objects::nonNull).collect(Collectors.toList())
                .forEach(e -> e.getValue().stream().sorted(Comparator.<Map.Entry<Integer, ISourceFilterBean>, Integer>comparing(e2 -> e2.getKey()).reversed().thenComparing(e2 -> e2.getKey())).forEach(e2 -> {
                    // Entries arrive highest index first, so each removal leaves the indexes still
                    // to be removed unchanged.
                    var list = getSourceFilters().get(e.getKey());
                    // The int cast selects List.remove(int index) rather than remove(Object).
                    list.remove((int) e2.getKey());

                    // Removes only the first matching filter TextObject for this index and path.
                    for (Iterator<TextObject> iterator2 = getParsedText().iterator(); iterator2.hasNext(); ) {
                        TextObject to = iterator2.next();
                        // A filter statement is keyed by ((cfg, ec), source path), with its index as additional key.
                        if (to.state == FsmState.STATE_SOURCE_FILTER && Objects.equals(to.additionalKey, e2.getKey())
                                && StringUtils.equalsIgnoreCase(e.getKey().getValue(), ((Map.Entry<Map.Entry<IModuleConfigurationBean, IExecutionContextBean>, String>) to.key).getValue())
                                && StringUtils.equalsIgnoreCase(e.getKey().getKey().getKey(), ((Map.Entry<Map.Entry<IModuleConfigurationBean, IExecutionContextBean>, String>) to.key).getKey().getKey().getName())
                                && StringUtils.equalsIgnoreCase(e.getKey().getKey().getValue(), ((Map.Entry<Map.Entry<IModuleConfigurationBean, IExecutionContextBean>, String>) to.key).getKey().getValue().getName())) {

                            iterator2.remove();
                            break;
                        }
                    }
                }));

        // Third pass: for each given configuration, context and source it compares the filter
        // lists and applies func.
        return sourceFilterMap.entrySet().stream().map(e -> Map.entry(e.getKey(),
                        e.getValue().entrySet().stream().map(e2 -> Map.entry(e2.getKey(),
                                        e2.getValue().entrySet().stream().map(e3 -> {
                                                    var result = findAndCompare(e.getKey(), e2.getKey(), funcGetPath.apply(e3.getKey()), e3.getValue());
                                                    // A missing configuration, context or path keeps the
                                                    // given entry unchanged.
                                                    if (result.getKey().getKey().getKey() == null || result.getKey().getKey().getValue() == null || result.getKey().getValue() == null) {
                                                        return e3;
                                                    }
                                                    // func returns the entry to keep, keyed by the
                                                    // context source, or null to drop it.
                                                    return func.apply(result, Map.entry(e.getKey(), Map.entry(e2.getKey(), e3)));
                                                }).filter(Objects::nonNull)
                                                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))))
                                .filter(e2 -> !e2.getValue().isEmpty())
                                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    //parsed entries missing from the given ones are dropped, the given ones are then passed through func
    public Map<ApplicationBean, List<ApplicationChangeElementBean>> updateAndGetNewAppCE(Map<ApplicationBean, List<ApplicationChangeElementBean>> applicationBeanListMap, BiFunction<Map.Entry<ApplicationBean, List<Map.Entry<Optional<TextObject>, Boolean>>>, Map.Entry<ApplicationBean, List<ApplicationChangeElementBean>>, Map.Entry<ApplicationBean, List<ApplicationChangeElementBean>>> func) {
        // Same positional pruning as for filters: application names are matched ignoring case, and
        // parsed elements beyond the given count are stale.
        getAppChangeElement().entrySet().stream().map(e -> {
                    var lst = e.getValue();
                    var optionalList = applicationBeanListMap.entrySet().stream().filter(e2 -> StringUtils.equalsIgnoreCase(e2.getKey().getName(), e.getKey()))
                            .map(Map.Entry::getValue)
                            .findFirst();

                    if (optionalList.isEmpty()) {
                        return Map.entry(e.getKey(),
                                IntStream.range(0, e.getValue().size())
                                        .mapToObj(i -> Map.entry(i, e.getValue().get(i)))
                                        .collect(Collectors.toList()));
                    }
                    var lst2 = optionalList.get();


                    List<Map.Entry<Integer, ApplicationChangeElementBean>> result = new ArrayList<>();
                    if (lst.size() > lst2.size()) {
                        for (int i = lst2.size(); i < lst.size(); i++) {
                            result.add(Map.entry(i, lst.get(i)));
                        }
                    }

                    return !result.isEmpty() ? Map.entry(e.getKey(), result) : null;
                }).filter(Objects::nonNull).collect(Collectors.toList())
                // remove from the highest index so the remaining indexes stay valid
                .forEach(e -> e.getValue().stream().sorted(Comparator.<Map.Entry<Integer, ApplicationChangeElementBean>, Integer>comparing(e2 -> e2.getKey()).reversed()).forEach(e2 -> {
                    // Removes by index; the (name, index) keys in the target-path and value maps
                    // are left as they are.
                    var list = getAppChangeElement().get(e.getKey());
                    list.remove((int) e2.getKey());

                    for (Iterator<TextObject> iterator2 = getParsedText().iterator(); iterator2.hasNext(); ) {
                        TextObject to = iterator2.next();
                        // Matches the change-element TextObject whose stored index equals the
                        // removed index.
                        if (to.state == FsmState.STATE_APPLICATION_CHANGE_ELEMENT && StringUtils.equalsIgnoreCase(((ApplicationBean) to.key).getName(), e.getKey())
                                && Objects.equals(((Map.Entry<Integer, ApplicationChangeElementBean>) to.additionalKey).getKey(), e2.getKey())) {

                            iterator2.remove();
                            break;
                        }
                    }
                }));

        // An application that was not parsed keeps the given entry unchanged.
        return applicationBeanListMap.entrySet().stream().map(e -> {
                    var result = findAndCompare(e.getKey(), e.getValue());
                    if (result.getKey().isEmpty()) {
                        return e;
                    }
                    // The Optional is unwrapped because the caller's func takes the application
                    // bean directly.
                    return func.apply(Map.entry(result.getKey().get(), result.getValue()), e);
                }).filter(Objects::nonNull)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    //parsed entries missing from the given ones are dropped, the given ones are then passed through func
    public Map<ApplicationBean, List<ApplicationSettingBean>> updateAndGetNewAppSetting(Map<ApplicationBean, List<ApplicationSettingBean>> applicationBeanListMap, BiFunction<Map.Entry<ApplicationBean, List<Map.Entry<Optional<TextObject>, Boolean>>>, Map.Entry<ApplicationBean, List<ApplicationSettingBean>>, Map.Entry<ApplicationBean, List<ApplicationSettingBean>>> func) {
        // Finds parsed settings per application, matched ignoring case on the application name,
        // whose names no given setting carries.
        getAppSetting().entrySet().stream().map(e -> {
                    var lst = e.getValue();
                    var optionalList = applicationBeanListMap.entrySet().stream().filter(e2 -> StringUtils.equalsIgnoreCase(e2.getKey().getName(), e.getKey()))
                            .map(Map.Entry::getValue)
                            .findFirst();

                    if (optionalList.isEmpty()) {
                        // Without given settings for the application, all parsed settings are
                        // stale; a copy is taken because the list is modified below.
                        return Map.entry(e.getKey(), new ArrayList<>(e.getValue()));
                    }
                    var lst2 = optionalList.get();

                    List<ApplicationSettingBean> result = lst.stream().filter(s -> lst2.stream().noneMatch(s2 -> StringUtils.equals(s.getName(), s2.getName()))).collect(Collectors.toList());
                    return !result.isEmpty() ? Map.entry(e.getKey(), result) : null;
                }).filter(Objects::nonNull).collect(Collectors.toList())
                .forEach(e -> e.getValue().forEach(e2 -> {
                    // For each stale setting the inner pass walks every stale setting of the
                    // application. It removes each one from the list and its path maps, where
                    // later passes find nothing left, and removes the first TextObject named after
                    // the outer setting.
                    var list = getAppSetting().get(e.getKey());
                    e.getValue().forEach(s -> {
                        if (list != null) {
                            for (Iterator<ApplicationSettingBean> iterator = list.iterator(); iterator.hasNext(); ) {
                                ApplicationSettingBean s2 = iterator.next();
                                if (StringUtils.equals(s.getName(), s2.getName())) {
                                    iterator.remove();

                                    // computeIfAbsent keeps the removal from failing when the
                                    // inner map is missing, and leaves an empty map behind.
                                    getAppSettingPath().computeIfAbsent(e.getKey(), k -> new HashMap<>()).remove(s.getName());
                                    getAppSettingEcForExecPath().computeIfAbsent(e.getKey(), k -> new HashMap<>()).remove(s.getName());
                                    break;
                                }
                            }
                        }

                        for (Iterator<TextObject> iterator2 = getParsedText().iterator(); iterator2.hasNext(); ) {
                            TextObject to = iterator2.next();
                            if (to.state == FsmState.STATE_APPLICATION_SETTING && StringUtils.equalsIgnoreCase(((ApplicationBean) to.key).getName(), e.getKey())
                                    && Objects.equals(((ApplicationSettingBean) to.getAdditionalKey()).getName(), e2.getName())) {

                                iterator2.remove();
                                break;
                            }
                        }
                    });

                    // The application key goes once its setting list is missing or empty.
                    if (list == null || list.isEmpty()) {
                        getAppSetting().remove(e.getKey());
                    }
                }));

        // An application that was not parsed keeps the given entry unchanged; otherwise func
        // decides.
        return applicationBeanListMap.entrySet().stream().map(e -> {
                    var result = findAndCompareSettings(e.getKey(), e.getValue());
                    if (result.getKey().isEmpty()) {
                        return e;
                    }
                    return func.apply(Map.entry(result.getKey().get(), result.getValue()), e);
                }).filter(Objects::nonNull)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    //parsed entries missing from the given ones are dropped, the given ones are then passed through func
    public Map<ApplicationBean, List<MessageBean>> updateAndGetNewAppDesc(Map<ApplicationBean, List<MessageBean>> map, BiFunction<Map.Entry<ApplicationBean, List<Map.Entry<Optional<TextObject>, Boolean>>>, Map.Entry<ApplicationBean, List<MessageBean>>, Map.Entry<ApplicationBean, List<MessageBean>>> func) {
        // Finds parsed description locales per application, matched ignoring case on the
        // application name, that no given message carries.
        getAppDesc().entrySet().stream().map(e -> {
                    var lst = e.getValue();
                    var optionalList = map.entrySet().stream().filter(e2 -> StringUtils.equalsIgnoreCase(e2.getKey().getName(), e.getKey()))
                            .map(Map.Entry::getValue)
                            .findFirst();

                    if (optionalList.isEmpty()) {
                        return Map.entry(e.getKey(), new HashMap<>(e.getValue()));
                    }
                    var lst2 = optionalList.get();

                    // Locales are compared ignoring case, while removal from the map below uses
                    // the exact parsed key.
                    var result = lst.entrySet().stream().filter(e2 -> lst2.stream().noneMatch(m -> StringUtils.equalsIgnoreCase(m.getLocale(), e2.getKey()))).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
                    return !result.isEmpty() ? Map.entry(e.getKey(), result) : null;
                }).filter(Objects::nonNull).collect(Collectors.toList())
                .forEach(e -> {
                    var list = getAppDesc().get(e.getKey());
                    e.getValue().forEach((key, value) -> {
                        list.remove(key);

                        // Removes the first description TextObject for this application and
                        // locale.
                        for (Iterator<TextObject> iterator2 = getParsedText().iterator(); iterator2.hasNext(); ) {
                            TextObject to = iterator2.next();
                            if (to.state == FsmState.STATE_MESSAGE && Objects.equals(to.key, MsgType.APPLICATION_DESCRIPTION)
                                    && StringUtils.equals(((ApplicationBean) ((List<Object>) to.getAdditionalKey()).get(0)).getName(), e.getKey())
                                    && StringUtils.equalsIgnoreCase((String) ((List<Object>) to.getAdditionalKey()).get(1), key)) {

                                iterator2.remove();
                                break;
                            }
                        }
                    });
                });

        // findAndCompareAppDesc always returns the given application as key, so every entry goes
        // through func.
        return map.entrySet().stream().map(e -> {
                    var result = findAndCompareAppDesc(e.getKey(), e.getValue());
                    if (result.getKey() == null) {
                        return e;
                    }
                    return func.apply(result, e);
                }).filter(Objects::nonNull)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    //parsed entries missing from the given ones are dropped, the given ones are then passed through func
    public Map<ApplicationBean, List<MessageBean>> updateAndGetNewAppCopyright(Map<ApplicationBean, List<MessageBean>> map, BiFunction<Map.Entry<ApplicationBean, List<Map.Entry<Optional<TextObject>, Boolean>>>, Map.Entry<ApplicationBean, List<MessageBean>>, Map.Entry<ApplicationBean, List<MessageBean>>> func) {
        // Same pruning and comparison as updateAndGetNewAppDesc, applied to licence texts.
        getAppCopyright().entrySet().stream().map(e -> {
                    var lst = e.getValue();
                    var optionalList = map.entrySet().stream().filter(e2 -> StringUtils.equalsIgnoreCase(e2.getKey().getName(), e.getKey()))
                            .map(Map.Entry::getValue)
                            .findFirst();

                    if (optionalList.isEmpty()) {
                        return Map.entry(e.getKey(), new HashMap<>(e.getValue()));
                    }
                    var lst2 = optionalList.get();

                    var result = lst.entrySet().stream().filter(e2 -> lst2.stream().noneMatch(m -> StringUtils.equalsIgnoreCase(m.getLocale(), e2.getKey()))).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
                    return !result.isEmpty() ? Map.entry(e.getKey(), result) : null;
                }).filter(Objects::nonNull).collect(Collectors.toList())
                .forEach(e -> {
                    var list = getAppCopyright().get(e.getKey());
                    e.getValue().forEach((key, value) -> {
                        list.remove(key);

                        for (Iterator<TextObject> iterator2 = getParsedText().iterator(); iterator2.hasNext(); ) {
                            TextObject to = iterator2.next();
                            if (to.state == FsmState.STATE_MESSAGE && Objects.equals(to.key, MsgType.APPLICATION_LICENSE)
                                    && StringUtils.equals(((ApplicationBean) ((List<Object>) to.getAdditionalKey()).get(0)).getName(), e.getKey())
                                    && StringUtils.equalsIgnoreCase((String) ((List<Object>) to.getAdditionalKey()).get(1), key)) {

                                iterator2.remove();
                                break;
                            }
                        }
                    });
                });

        return map.entrySet().stream().map(e -> {
                    var result = findAndCompareAppCopyright(e.getKey(), e.getValue());
                    if (result.getKey() == null) {
                        return e;
                    }
                    return func.apply(result, e);
                }).filter(Objects::nonNull)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    //parsed entries missing from the given ones are dropped, the given ones are then passed through func
    public Map<ApplicationBean, Map<ApplicationSettingBean, List<MessageBean>>> updateAndGetNewAppSettingDesc(Map<ApplicationBean, Map<ApplicationSettingBean, List<MessageBean>>> map, BiFunction<Map.Entry<Map.Entry<ApplicationBean, ApplicationSettingBean>, List<Map.Entry<Optional<TextObject>, Boolean>>>, Map.Entry<Map.Entry<ApplicationBean, ApplicationSettingBean>, List<MessageBean>>, Map.Entry<Map.Entry<ApplicationBean, ApplicationSettingBean>, List<MessageBean>>> func) {
        // Finds stale locales per (application, setting); the application is matched ignoring case
        // and the setting by exact name.
        getAppSettingDesc().entrySet().stream().map(e -> {
                    var lst = e.getValue();
                    var optionalList = map.entrySet().stream().filter(e2 -> StringUtils.equalsIgnoreCase(e2.getKey().getName(), e.getKey().getKey()))
                            .map(e2 -> e2.getValue().entrySet().stream().filter(e3 -> Objects.equals(e3.getKey().getName(), e.getKey().getValue())).findFirst().map(Map.Entry::getValue).orElse(null))
                            .filter(Objects::nonNull)
                            .findFirst();

                    if (optionalList.isEmpty()) {
                        return Map.entry(e.getKey(), new HashMap<>(e.getValue()));
                    }
                    var lst2 = optionalList.get();

                    var result = lst.entrySet().stream().filter(e2 -> lst2.stream().noneMatch(m -> StringUtils.equalsIgnoreCase(m.getLocale(), e2.getKey()))).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
                    return !result.isEmpty() ? Map.entry(e.getKey(), result) : null;
                }).filter(Objects::nonNull).collect(Collectors.toList())
                .forEach(e -> {
                    var list = getAppSettingDesc().get(e.getKey());
                    e.getValue().forEach((key, value) -> {
                        list.remove(key);

                        for (Iterator<TextObject> iterator2 = getParsedText().iterator(); iterator2.hasNext(); ) {
                            TextObject to = iterator2.next();
                            // The TextObject list carries [application, setting, locale], so all
                            // three positions must match.
                            if (to.state == FsmState.STATE_MESSAGE && Objects.equals(to.key, MsgType.APPLICATION_SETTING_DESCRIPTION)
                                    && StringUtils.equals(((ApplicationBean) ((List<Object>) to.getAdditionalKey()).get(0)).getName(), e.getKey().getKey())
                                    && StringUtils.equals(((ApplicationSettingBean) ((List<Object>) to.getAdditionalKey()).get(1)).getName(), e.getKey().getValue())
                                    && StringUtils.equalsIgnoreCase((String) ((List<Object>) to.getAdditionalKey()).get(2), key)) {

                                iterator2.remove();
                                break;
                            }
                        }
                    });
                });

        // Each given application is rebuilt by compareAndApplyAppSettingDesc; applications are
        // kept even when their setting map ends up empty.
        return map.entrySet().stream().map(e -> compareAndApplyAppSettingDesc(e, func))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Compares the messages of each setting of one application and applies func. A null from func
     * drops that setting, and the remaining results are keyed by the setting bean carried in
     * func's returned key.
     */
    private Map.Entry<ApplicationBean, Map<ApplicationSettingBean, List<MessageBean>>> compareAndApplyAppSettingDesc(Map.Entry<ApplicationBean, Map<ApplicationSettingBean, List<MessageBean>>> e, BiFunction<Map.Entry<Map.Entry<ApplicationBean, ApplicationSettingBean>, List<Map.Entry<Optional<TextObject>, Boolean>>>, Map.Entry<Map.Entry<ApplicationBean, ApplicationSettingBean>, List<MessageBean>>, Map.Entry<Map.Entry<ApplicationBean, ApplicationSettingBean>, List<MessageBean>>> func) {
        return Map.entry(e.getKey(), e.getValue().entrySet().stream().map(e2 -> {
                            var result = findAndCompareAppSettingDesc(e.getKey(), e2.getKey(), e2.getValue());
                            if (result.getKey() == null) {
                                return Map.entry(Map.entry(e.getKey(), e2.getKey()), e2.getValue());
                            }
                            return func.apply(result, Map.entry(Map.entry(e.getKey(), e2.getKey()), e2.getValue()));
                        }).filter(Objects::nonNull)
                        .collect(Collectors.toMap(e2 -> e2.getKey().getValue(), Map.Entry::getValue)));
    }

    /**
     * parse stores errors here instead of throwing; null after parse means every statement was
     * read, and clean resets it.
     */
    public LanguageException getLastException() {
        return lastException;
    }

    /**
     * parse uses this to record the first failure of a run.
     */
    public void setLastException(LanguageException lastException) {
        this.lastException = lastException;
    }
}
