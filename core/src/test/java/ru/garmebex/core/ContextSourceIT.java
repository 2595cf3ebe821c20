/*
 * Integration tests of context sources and source filters: each test works on its own context in
 * one shared "main" container set up from PROGRAM, builds or changes sources through the remote
 * facade, runs the context with EXECUTE and checks the sum the sample sum module outputs. They
 * cover create, update, copy, move and delete of sources and filters, every filter kind, sources
 * that read the output of a configuration, a context or the caller, updates that take the children
 * and filters of the DTO as sent, and cascades on delete. The worked sums in the tests show which
 * values each filter or move lets through.
 */
package ru.garmebex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.garmebex.api.enumeration.CommandType;
import ru.garmebex.api.enumeration.SourceFilterType;
import ru.garmebex.api.enumeration.SourceType;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.processor.other.exceptions.ArgumentException;
import ru.garmebex.processor.other.exceptions.NotFindException;
import ru.garmebex.remote.api.dto.ContainerDTO;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationDTO;
import ru.garmebex.remote.api.dto.execution.CommandDTO;
import ru.garmebex.remote.api.dto.execution.ContextSourceDTO;
import ru.garmebex.remote.api.dto.execution.ExecutionContextDTO;
import ru.garmebex.remote.api.dto.execution.filter.SourceFilterDTO;
import ru.garmebex.remote.api.dto.execution.filter.SourceFilterNumberDTO;
import ru.garmebex.remote.api.dto.execution.filter.SourceFilterObjectPathsDTO;
import ru.garmebex.remote.api.dto.execution.filter.SourceFilterPositionDTO;
import ru.garmebex.remote.api.dto.execution.filter.SourceFilterStringContainDTO;
import ru.garmebex.remote.api.dto.execution.filter.SourceFilterStringEqualsDTO;
import ru.garmebex.remote.api.facade.RmiFacade;

/**
 * Context sources and source filters made, changed, copied, moved and removed through the
 * remote client, each feeding the next run of its context with the sample sum module.
 */
class ContextSourceIT {

    /**
     * Each test has a context of its own under adder so sources do not mix; give has a static
     * source of 5, so every run of give outputs 5 for the reader tests to read.
     */
    private static final String PROGRAM = """
            app name="Demo";
            cfg module="sum" name="adder" app="Demo";
            ec name="job";
            ec name="other";
            ec name="filters";
            ec name="tree";
            ec name="removed";
            ec name="moves";
            ec name="spare";
            cfg module="sum" name="feeder" app="Demo" bufferSize=5;
            ec name="give";
            cs srcType="STATIC_VALUE" value="5";
            cfg module="sum" name="reader" app="Demo";
            ec name="read";
            """;

    private static TestProgram program;
    private static RmiFacade facade;
    /**
     * Made once in start and used by every test; the contexts of PROGRAM are found inside it by
     * path.
     */
    private static ContainerDTO container;

    @BeforeAll
    static void start() throws Exception {
        program = new TestProgram();
        program.start();
        facade = program.client();
        container = facade.containerFacadeCreate(new ContainerDTO(null, null, "main", true, null));
        facade.codeFacadeExecuteCommands(PROGRAM, container);
    }

    @AfterAll
    static void stop() throws Exception {
        program.close();
    }

    /**
     * The path has the form "configuration::context", read relative to the shared container.
     */
    private static ExecutionContextDTO context(String path) {
        return facade.executionContextFacadeFindByPath(container, path);
    }

    /**
     * Runs the context from its sources and returns the sum it outputs.
     */
    private static Object run(ExecutionContextDTO context) {
        // The configuration is read again by id, so the execute call gets the current one rather
        // than the copy held inside the context DTO.
        ModuleConfigurationDTO cfg = facade.moduleConfigurationFacadeFind(context.getConfiguration().getId());
        // A null reject text means the command was accepted; the sum is the value of the first
        // message of the first process action.
        CommandDTO command = facade.systemFacadeExecute(cfg, context, CommandType.EXECUTE, null);
        assertNull(command.getRejectText());
        return command.getProcessActions().get(0).getMessages().get(0).getValue();
    }

    private static ContextSourceDTO source(ExecutionContextDTO context, SourceType sourceType, ValueType type, Object value) {
        // Only value type, value, context and source type are set; ids, parent and the other links
        // stay null, so the create call makes a new top-level source unless the caller sets more.
        return new ContextSourceDTO(type, value, null, context, null, sourceType, null, null, null, false, null, null, null,
                null, null, null, null);
    }

    /**
     * A MULTIPART or OBJECT_ARRAY source with one static child per value.
     */
    private static ContextSourceDTO parts(ExecutionContextDTO context, SourceType sourceType, Long... values) {
        // The children are added to the DTO before it is sent, so one create call stores the whole
        // tree, as the values check after the multipart create shows.
        ContextSourceDTO parent = source(context, sourceType, null, null);
        for (Long value : values) {
            parent.getChilds().add(source(context, SourceType.STATIC_VALUE, ValueType.LONG, value));
        }
        return parent;
    }

    private static List<Long> ids(List<ContextSourceDTO> sources) {
        return sources.stream().map(ContextSourceDTO::getId).collect(Collectors.toList());
    }

    private static List<Object> values(List<ContextSourceDTO> sources) {
        return sources.stream().map(ContextSourceDTO::getValue).collect(Collectors.toList());
    }

    @Test
    void sourcesAndFiltersChangedRemotelyFeedTheNextRun() {
        ExecutionContextDTO job = context("adder::job");
        ExecutionContextDTO other = context("adder::other");
        ContextSourceDTO single = facade.contextSourceFacadeCreate(source(job, SourceType.STATIC_VALUE, ValueType.LONG, 5L));
        // Job has only the static 5, so the sum is 5.
        assertEquals(5L, run(job));

        ContextSourceDTO multipart = facade.contextSourceFacadeCreate(parts(job, SourceType.MULTIPART, 3L, 4L));
        assertEquals(List.of(3L, 4L), values(multipart.getChilds()));
        // Adding the multipart with 3 and 4 gives 5 + 3 + 4 = 12.
        assertEquals(12L, run(job));

        SourceFilterNumberDTO filter = (SourceFilterNumberDTO) facade.sourceFilterCreate(
                new SourceFilterNumberDTO(null, multipart, null, null, 4.0, 10.0));
        // The filter keeps values from 4 to 10, so 3 is dropped: 5 + 4 = 9.
        assertEquals(9L, run(job));
        // A null parent puts the copy at the top level of other; it brings its own copy of the
        // filter, so other sums to 4.
        ContextSourceDTO copy = facade.contextSourceCopy(multipart, other, null);
        assertEquals(4L, run(other));

        single.setValue(7L);
        facade.contextSourceFacadeUpdate(single);
        filter.setMin(0.0);
        facade.sourceFilterUpdate(filter);
        // With min lowered to 0 and single set to 7, job gives 7 + 3 + 4 = 14, while the copy
        // keeps min 4.
        assertEquals(14L, run(job));
        assertEquals(4L, run(other), "a copy has filters of its own");

        facade.contextSourceMove(single, other, null);
        // After the move job has only 3 + 4 = 7, and other gets 7 + 4 = 11.
        assertEquals(7L, run(job));
        assertEquals(11L, run(other));

        facade.sourceFilterDelete(facade.sourceFilterFind(copy).get(0));
        facade.contextSourceFacadeDelete(multipart);
        assertEquals(0L, run(job));
        // With the copy's filter gone, other sums 7 + 3 + 4 = 14; job has no sources left, and an
        // empty run gives 0.
        assertEquals(14L, run(other));
        assertThrows(NotFindException.class, () -> facade.contextSourceFacadeFindOne(multipart.getId()));
    }

    @Test
    void filterOfEachKindIsMadeThroughTheCreateCall() {
        ExecutionContextDTO filters = context("adder::filters");
        ContextSourceDTO numbers = facade.contextSourceFacadeCreate(parts(filters, SourceType.MULTIPART, 12L, 5L, 15L, 25L, 35L, 52L));
        ContextSourceDTO row = parts(filters, SourceType.OBJECT_ARRAY, 100L, 3L);
        // The extra parameter names the fields of the row built from the children, x = 100 and y =
        // 3, which is what the path filter selects from.
        row.setAdditionalParam(List.of("x", "y"));
        // A filter may come inside the new source.
        row.getFilters().add(new SourceFilterObjectPathsDTO(null, row, null, List.of("y")));
        ContextSourceDTO objects = facade.contextSourceFacadeCreate(row);
        // The four filters act together on the numbers and only 25 passes all of them; with y = 3
        // from the row the run gives 25 + 3 = 28.
        facade.sourceFilterCreate(new SourceFilterPositionDTO(null, numbers, null, false, List.of(1, -1), 0, 0, 0));
        facade.sourceFilterCreate(new SourceFilterNumberDTO(null, numbers, null, null, 10.0, 40.0));
        facade.sourceFilterCreate(new SourceFilterStringContainDTO(null, numbers, null, null, false, "3"));
        facade.sourceFilterCreate(new SourceFilterStringEqualsDTO(null, numbers, null, null, false, "15"));
        // Position drops 12, number 5 and 52, "3" 35, "15" 15; the path takes y of the built row.
        assertEquals(28L, run(filters));
        // Filters are returned in the order they were made.
        assertEquals(List.of(SourceFilterType.POSITION, SourceFilterType.NUMBER, SourceFilterType.STRING_CONTAIN, SourceFilterType.STRING_EQUAL),
                facade.sourceFilterFind(numbers).stream().map(SourceFilterDTO::getType).collect(Collectors.toList()));
        SourceFilterDTO paths = facade.sourceFilterFind(objects).get(0);
        // Finding one filter by id returns it as its own subclass with its paths.
        assertEquals(List.of("y"), ((SourceFilterObjectPathsDTO) facade.sourceFilterFindOne(paths.getId())).getPaths());
        // The path is container.configuration::context::source index::filter index: objects is the
        // second source of the context (index 1) and its filter the first (index 0).
        assertEquals("main.adder::filters::1::0", facade.sourceFilterGetPathName(paths, null));
    }

    @Test
    void sourceReadsTheNewOutputOfAConfigurationOrAContext() {
        ExecutionContextDTO give = context("feeder::give");
        ExecutionContextDTO read = context("reader::read");
        ModuleConfigurationDTO feeder = give.getConfiguration();
        // This run happens before any source reads give, so its output is not counted below.
        run(give);
        ContextSourceDTO byConfiguration = source(read, SourceType.MODULE_CONFIGURATION, null, null);
        byConfiguration.setSource(feeder);
        byConfiguration = facade.contextSourceFacadeCreate(byConfiguration);
        ContextSourceDTO byContext = source(read, SourceType.EXECUTION_CONTEXT, null, null);
        byContext.setExecutionContextSource(give);
        ContextSourceDTO created = facade.contextSourceFacadeCreate(byContext);
        run(give);
        run(give);
        // Each source reads the two runs made after it, once.
        assertEquals(20L, run(read));
        assertEquals(0L, run(read));
        assertEquals(feeder.getId(), ((ModuleConfigurationDTO) facade.contextSourceGetSource(byConfiguration, null)).getId());
        assertEquals(give.getId(), ((ExecutionContextDTO) facade.contextSourceGetSource(created, null)).getId());
        assertEquals(List.of(byConfiguration.getId()), ids(facade.contextSourceFindBySource(feeder)));
        assertEquals(List.of(created.getId()), ids(facade.contextSourceFindBySource(give)));
        ContextSourceDTO caller = facade.contextSourceFacadeCreate(source(read, SourceType.CALLER, null, null));
        // A CALLER source resolves to whatever context is passed as the second argument.
        assertEquals(give.getId(), ((ExecutionContextDTO) facade.contextSourceGetSource(caller, give)).getId());

        created.setExecutionContextSource(null);
        // Clearing the linked context of an EXECUTION_CONTEXT source makes the update fail with
        // ArgumentException.
        assertThrows(ArgumentException.class, () -> facade.contextSourceFacadeUpdate(created), "a context source needs its context");
        // Changed to a configuration source, the update is accepted and the source now reads
        // feeder.
        created.setSourceType(SourceType.MODULE_CONFIGURATION);
        created.setSource(feeder);
        facade.contextSourceFacadeUpdate(created);
        assertEquals(feeder.getId(), ((ModuleConfigurationDTO) facade.contextSourceGetSource(created, null)).getId());
        run(give);
        // One new run of give is read by both configuration sources: 5 + 5 = 10.
        assertEquals(10L, run(read));

        ContextSourceDTO gone = source(read, SourceType.EXECUTION_CONTEXT, null, null);
        gone.setExecutionContextSource(context("feeder::give"));
        // The id is one no context made in the test, so creating the source fails with
        // NotFindException.
        gone.getExecutionContextSource().setId(999_999L);
        assertThrows(NotFindException.class, () -> facade.contextSourceFacadeCreate(gone));
    }

    @Test
    void updateKeepsTheChildrenAndFiltersOfItsDtoOnly() {
        ExecutionContextDTO tree = context("adder::tree");
        ContextSourceDTO created = facade.contextSourceFacadeCreate(parts(tree, SourceType.MULTIPART, 1L, 2L, 4L));
        facade.sourceFilterCreate(new SourceFilterNumberDTO(null, created, null, null, 2.0, 100.0));
        ContextSourceDTO multipart = facade.contextSourceFacadeFindOne(created.getId());
        // The filter keeps 2 to 100, so of 1, 2 and 4 the sum is 2 + 4 = 6.
        assertEquals(6L, run(tree));

        // The DTO is edited in place: child 1 removed, 2 changed to 20, a child 300 added, and the
        // filter replaced by one that keeps 0 to 100.
        multipart.getChilds().remove(0);
        multipart.getChilds().get(0).setValue(20L);
        multipart.getChilds().add(source(tree, SourceType.STATIC_VALUE, ValueType.LONG, 300L));
        multipart.getFilters().set(0, new SourceFilterNumberDTO(null, multipart, null, null, 0.0, 100.0));
        facade.contextSourceFacadeUpdate(multipart);
        assertEquals(List.of(20L, 4L, 300L), values(facade.contextSourceFacadeFindOne(multipart.getId()).getChilds()));
        // The new filter drops 300 as above 100, so 20 + 4 = 24; the old filter was replaced along
        // with the list.
        assertEquals(24L, run(tree));
    }

    @Test
    void removeTakesChildrenAndFiltersAlong() {
        ExecutionContextDTO removed = context("adder::removed");
        ContextSourceDTO kept = facade.contextSourceFacadeCreate(source(removed, SourceType.STATIC_VALUE, ValueType.LONG, 1L));
        ContextSourceDTO multipart = facade.contextSourceFacadeCreate(parts(removed, SourceType.MULTIPART, 2L));
        SourceFilterDTO filter = facade.sourceFilterCreate(new SourceFilterNumberDTO(null, multipart, null, null, 0.0, 9.0));
        ContextSourceDTO reading = source(removed, SourceType.EXECUTION_CONTEXT, null, null);
        reading.setExecutionContextSource(context("adder::spare"));
        facade.contextSourceFacadeCreate(reading);
        // kept gives 1, multipart gives 2 within its filter, and the reading source adds nothing
        // as spare never ran: 1 + 2 = 3.
        assertEquals(3L, run(removed));

        facade.executionContextFacadeDelete(reading.getExecutionContextSource());
        facade.contextSourceFacadeDelete(multipart);
        assertThrows(NotFindException.class, () -> facade.contextSourceFacadeFindOne(multipart.getChilds().get(0).getId()));
        assertThrows(NotFindException.class, () -> facade.sourceFilterFindOne(filter.getId()));
        // contextSourceFacadeFind on the container returns the sources grouped by context id.
        assertEquals(List.of(kept.getId()), ids(facade.contextSourceFacadeFind(container).get(removed.getId())),
                "the source reading a removed context goes with it");
        assertEquals(1L, run(removed));
    }

    @Test
    void sourcesMoveAndCopyWithinTheTreeOfTheirContext() {
        ExecutionContextDTO moves = context("adder::moves");
        ContextSourceDTO single = facade.contextSourceFacadeCreate(source(moves, SourceType.STATIC_VALUE, ValueType.LONG, 1L));
        ContextSourceDTO multipart = facade.contextSourceFacadeCreate(parts(moves, SourceType.MULTIPART, 2L));
        // The third argument is the new parent, so single moves under multipart inside the same
        // context.
        facade.contextSourceMove(single, moves, multipart);
        assertEquals(List.of(multipart.getId()), ids(facade.contextSourceFacadeFind(moves)));
        // Index 0 is multipart at the top level and .1 its second child, the moved single.
        assertEquals("main.adder::moves::0.1", facade.contextSourceGetPathName(single, null));
        // A copy under the source itself takes the children it had before.
        ContextSourceDTO copy = facade.contextSourceCopy(multipart, moves, multipart);
        // Children 2 and 1 plus the copy holding 2 and 1 give 2 + 1 + 2 + 1 = 6 for the context.
        assertEquals(List.of(2L, 1L), values(copy.getChilds()));
        assertEquals(6L, run(moves));

        assertThrows(ArgumentException.class, () -> facade.contextSourceMove(multipart, moves, copy), "not under itself");
        assertThrows(ArgumentException.class, () -> facade.contextSourceMove(single, context("adder::job"), multipart),
                "not under a parent of another context");
        // The failed moves changed nothing, so the sum is still 6.
        assertEquals(6L, run(moves));

        // A copy under the first copy, a descendant of the source, ends and copies the tree as it was.
        ContextSourceDTO nested = facade.contextSourceCopy(multipart, moves, copy);
        // The nested copy holds 2, 1 and the first copy, whose own children are 2 and 1 again, and
        // does not include itself.
        assertEquals(3, nested.getChilds().size());
        assertEquals(List.of(2L, 1L), values(nested.getChilds().get(2).getChilds()));
    }
}
