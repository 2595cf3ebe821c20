/*
 * Integration tests that drive execution contexts of a running test program through its remote
 * facade. One test takes contexts through create, find by id, name, configuration, container and
 * path, callers, update, copy, move and delete. The other checks that the module's type limits
 * turn away a context with an unknown type, too many called contexts or a wrong number of managed
 * configurations. Both tests share one program and facade, started once with the "manager" module
 * in place and closed after all tests. Each test works in its own container ("contexts" or
 * "limits") so their contexts never mix.
 */
package ru.garmebex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.garmebex.core.other.exceptions.ValidationException;
import ru.garmebex.processor.other.exceptions.NotFindException;
import ru.garmebex.remote.api.dto.ContainerDTO;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationDTO;
import ru.garmebex.remote.api.dto.enumeration.LoggerType;
import ru.garmebex.remote.api.dto.enumeration.TriggerType;
import ru.garmebex.remote.api.dto.execution.ExecutionContextDTO;
import ru.garmebex.remote.api.facade.RmiFacade;

/**
 * Execution contexts through the remote client.
 */
class ExecutionContextIT {
    /**
     * A module whose "single" contexts call at most one context and manage no configuration, and
     * whose "managing" contexts manage exactly one configuration.
     */
    static final String MANAGER = """
            <uuid>manager</uuid><provider>java</provider><ver>1.0</ver>
            <types>
              <type t="single" minS="0" maxS="-1" minEC="0" maxEC="1" minC="0" maxC="0"/>
              <type t="managing" minS="0" maxS="-1" minEC="0" maxEC="0" minC="1" maxC="1"/>
            </types>
            """;

    /**
     * Shared by every test: set in start() and closed in stop(), so tests must not stop the
     * program themselves.
     */
    private static TestProgram program;
    private static RmiFacade facade;

    @BeforeAll
    static void start() throws Exception {
        program = new TestProgram();
        // The module text is written into the program's smcm folder before start(), so the
        // "manager" module with its "single" and "managing" types is there when the tests make
        // configurations of it.
        Files.write(program.dir.resolve("smcm").resolve("manager.smcm"), TestProgram.module(MANAGER));
        program.start();
        facade = program.client();
    }

    @AfterAll
    static void stop() throws Exception {
        program.close();
    }

    private static ExecutionContextDTO context(ModuleConfigurationDTO cfg, String name, String type, List<ExecutionContextDTO> calls,
                                               List<ModuleConfigurationDTO> managed) {
        // Id is null so the program assigns one on create; only configuration, name, type, called
        // contexts and managed configurations vary, and every other argument is the same for all
        // contexts made here.
        return new ExecutionContextDTO(null, cfg, name, type, calls, managed, List.of(), -1, TriggerType.ON_DEMAND, 1,
                LoggerType.INHERITED, true, null, null);
    }

    private static List<String> names(List<ExecutionContextDTO> contexts) {
        // Names are sorted so the assertions don't depend on the order the facade returns contexts
        // in.
        return contexts.stream().map(ExecutionContextDTO::getName).sorted().collect(Collectors.toList());
    }

    @Test
    void contextIsCreatedFoundChangedCopiedMovedAndDeleted() {
        ContainerDTO container = ModuleConfigurationIT.container(facade, "contexts");
        ModuleConfigurationDTO cfg = ModuleConfigurationIT.configuration(facade, container, "manager", "cfg");
        ModuleConfigurationDTO other = ModuleConfigurationIT.configuration(facade, container, "manager", "other");
        ExecutionContextDTO callee = facade.executionContextFacadeCreate(context(cfg, "callee", "single", List.of(), List.of()));
        // The caller calls exactly one context, which "single" allows (maxEC="1"), and the
        // returned DTO already lists "callee".
        ExecutionContextDTO caller = facade.executionContextFacadeCreate(context(cfg, "caller", "single", List.of(callee), List.of()));
        assertEquals(List.of("callee"), names(caller.getExecutionContextList()));
        assertEquals(List.of("callee", "caller"), names(facade.executionContextFacadeFind(cfg)));
        // Container-wide find maps each configuration id to its contexts; "other" has none yet, so
        // it maps to an empty list, and mapping values to names makes the map comparable with
        // Map.of.
        assertEquals(Map.of(cfg.getId(), List.of("callee", "caller"), other.getId(), List.of()), facade.executionContextFacadeFind(container)
                .entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> names(e.getValue()))));
        assertEquals("caller", facade.executionContextFacadeFind(caller.getId()).getName());
        assertEquals(caller.getId(), facade.executionContextFacadeFind(cfg, "caller").getId());
        // The path name joins container and configuration with a dot and the context after "::",
        // here "contexts.cfg::caller"; findByPath resolves that same text back to the caller's id.
        assertEquals("contexts.cfg::caller", facade.executionContextFacadeGetPathName(caller, null));
        assertEquals(caller.getId(), facade.executionContextFacadeFindByPath(null, "contexts.cfg::caller").getId());
        assertEquals(List.of("caller"), names(facade.executionContextGetCallers(callee)));

        caller.setName("renamed");
        // Clearing the call list in the update removes the link, so afterwards callee has no
        // callers.
        caller.setExecutionContextList(List.of());
        facade.executionContextFacadeUpdate(caller);
        assertEquals(List.of("callee", "renamed"), names(facade.executionContextFacadeFind(cfg)));
        assertEquals(List.of(), facade.executionContextGetCallers(callee));

        // The copy is a new context in "other" while callee stays in cfg, as the next find on cfg
        // shows.
        ExecutionContextDTO copy = facade.executionContextCopy(callee, other);
        assertEquals(other.getId(), copy.getConfiguration().getId());
        // Moving takes "renamed" out of cfg, so cfg keeps only callee and other holds the copied
        // "callee" plus "renamed".
        facade.executionContextMove(caller, other);
        assertEquals(List.of("callee"), names(facade.executionContextFacadeFind(cfg)));
        assertEquals(List.of("callee", "renamed"), names(facade.executionContextFacadeFind(other)));

        // Deleting callee leaves cfg with no contexts at all, since "renamed" has already moved
        // away.
        facade.executionContextFacadeDelete(callee);
        assertThrows(NotFindException.class, () -> facade.executionContextFacadeFind(callee.getId()));
        assertEquals(List.of(), facade.executionContextFacadeFind(cfg));

        facade.moduleConfigurationFacadeDelete(other);
        // Deleting the configuration also removes the copy that lived in it, so its id can no
        // longer be found.
        assertThrows(NotFindException.class, () -> facade.executionContextFacadeFind(copy.getId()), "contexts go with their configuration");
    }

    @Test
    void typeAndManagedCountsAreCheckedAgainstTheModule() {
        ContainerDTO container = ModuleConfigurationIT.container(facade, "limits");
        ModuleConfigurationDTO cfg = ModuleConfigurationIT.configuration(facade, container, "manager", "cfg");
        ModuleConfigurationDTO managed = ModuleConfigurationIT.configuration(facade, container, "manager", "managed");
        // Two contexts are stored first so a third "single" context can try to call both of them.
        ExecutionContextDTO one = facade.executionContextFacadeCreate(context(cfg, "one", "single", List.of(), List.of()));
        ExecutionContextDTO two = facade.executionContextFacadeCreate(context(cfg, "two", "single", List.of(), List.of()));

        assertThrows(ValidationException.class, () -> facade.executionContextFacadeCreate(context(cfg, "x", "unknown", List.of(), List.of())));
        // Calling two contexts exceeds maxEC="1" of "single", so the create is rejected.
        assertThrows(ValidationException.class, () -> facade.executionContextFacadeCreate(context(cfg, "x", "single", List.of(one, two), List.of())));
        // "managing" needs at least one managed configuration (minC="1"); an empty list is
        // rejected.
        assertThrows(ValidationException.class, () -> facade.executionContextFacadeCreate(context(cfg, "x", "managing", List.of(), List.of())));
        // Exactly one managed configuration meets minC="1" and maxC="1", so this create succeeds.
        ExecutionContextDTO managing = facade.executionContextFacadeCreate(context(cfg, "managing", "managing", List.of(), List.of(managed)));
        assertEquals(List.of(managed.getId()), managing.getManagedConfigurationList().stream().map(ModuleConfigurationDTO::getId)
                .collect(Collectors.toList()));

        // Two managed configurations exceed maxC="1"; the update is rejected and the stored
        // context still manages just one.
        managing.setManagedConfigurationList(List.of(managed, cfg));
        assertThrows(ValidationException.class, () -> facade.executionContextFacadeUpdate(managing));
        assertEquals(1, facade.executionContextFacadeFind(managing.getId()).getManagedConfigurationList().size());
        // None of the rejected "x" contexts were stored: cfg holds only the three that were
        // accepted.
        assertEquals(List.of("managing", "one", "two"), names(facade.executionContextFacadeFind(cfg)));
    }
}
