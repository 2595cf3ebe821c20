/*
 * Integration tests that start one TestProgram with an extra calc module, connect through the
 * remote facade, and check what the configuration language does to a container. A run makes the
 * container's contents match the program. A failing program reports its statement and line and
 * changes nothing. Printed code that is run again prints back unchanged. The stored program keeps
 * its comments and layout while following later remote edits. All tests share the program and
 * facade set up once in start and closed in stop, so each test works in a root container of its
 * own name to keep its objects apart.
 */
package ru.garmebex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.garmebex.core.other.exceptions.LanguageException;
import ru.garmebex.remote.api.dto.ContainerDTO;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationDTO;
import ru.garmebex.remote.api.dto.execution.ContextSourceDTO;
import ru.garmebex.remote.api.dto.execution.ExecutionContextDTO;
import ru.garmebex.remote.api.facade.RmiFacade;

/**
 * Configuration-language code run in a container, and a container printed as code,
 * through the remote client.
 */
class CodeIT {
    /**
     * A module with one setting, so that programs can change it.
     */
    static final String CALC = """
            <uuid>calc</uuid><provider>java</provider><ver>1.0</ver>
            <defaultSettings><value><name>step</name><type>INTEGER</type><value>1</value></value></defaultSettings>
            """;

    /**
     * Shared by every test in the class and closed only after the last one, so objects made by one
     * test stay visible to the others.
     */
    private static TestProgram program;
    private static RmiFacade facade;

    @BeforeAll
    static void start() throws Exception {
        program = new TestProgram();
        // The calc module file is written into the smcm directory before start is called, so it is
        // present when the program starts; every cfg module="calc" line in these tests relies on
        // it.
        Files.write(program.dir.resolve("smcm").resolve("calc.smcm"), TestProgram.module(CALC));
        program.start();
        // The client can only be taken after start has run.
        facade = program.client();
    }

    @AfterAll
    static void stop() throws Exception {
        program.close();
    }

    /**
     * Makes an enabled root container, since the parent argument is null; the names used by the
     * tests differ, so creation does not fail on a duplicate root name.
     */
    private static ContainerDTO container(String name) {
        return facade.containerFacadeCreate(new ContainerDTO(null, null, name, true, null));
    }

    private static List<String> children(ContainerDTO container) {
        // Disabled containers get " off" after their name, so one list comparison checks both
        // names and enable flags; sorting keeps the result independent of the order the facade
        // returns.
        return facade.containerFacadeFindChilds(container).stream().map(c -> c.getName() + (c.getEnable() ? "" : " off"))
                .sorted().collect(Collectors.toList());
    }

    private static List<String> contexts(ModuleConfigurationDTO cfg) {
        // Sorted names of the execution contexts of one configuration, for order-free comparison.
        return facade.executionContextFacadeFind(cfg).stream().map(ExecutionContextDTO::getName).sorted().collect(Collectors.toList());
    }

    @Test
    void containerContentsAreMadeToMatchTheProgram() {
        ContainerDTO container = container("match");
        // Statements after a cfg line belong to that configuration, and the cs line belongs to the
        // last ec before it, so the source "x" lands in "spare" and not in "run", as checked
        // below.
        facade.codeFacadeExecuteCommands("""
                app name="Match";
                container name="kept";
                container name="dropped";
                cfg module="calc" name="adder" app="Match";
                setting name="step" value="2";
                var name="count" type="LONG" value="1";
                ec name="run";
                ec name="spare";
                cs srcType="STATIC_VALUE" type="STRING" value="x";
                """, container);
        // Both objects are read now so their ids can be compared after the second run.
        ModuleConfigurationDTO adder = facade.moduleConfigurationFacadeFind(container, "adder");
        ExecutionContextDTO run = facade.executionContextFacadeFind(adder, "run");
        assertEquals(List.of("dropped", "kept"), children(container));
        assertEquals(List.of("run", "spare"), contexts(adder));
        // The INTEGER setting comes back as an Integer and the LONG variable as a Long, so the
        // literals 2 and 1L must match those boxed types for assertEquals to pass.
        assertEquals(2, facade.moduleConfigurationSettingFacadeFind(adder, "step").getValue());
        assertEquals(1L, facade.moduleConfigurationVariableFacadeFind(adder, "count").getValue());
        assertEquals(List.of("x"), facade.contextSourceFacadeFind(facade.executionContextFacadeFind(adder, "spare")).stream()
                .map(ContextSourceDTO::getValue).collect(Collectors.toList()));
        assertEquals("Match", adder.getApplication().getName());

        // The second run leaves out container "dropped", context "spare" and the step setting,
        // disables "kept", changes count from 1 to 5 and adds configuration "second".
        facade.codeFacadeExecuteCommands("""
                app name="Match";
                container name="kept" enable=false;
                cfg module="calc" name="adder" app="Match";
                var name="count" type="LONG" value="5";
                ec name="run";
                cfg module="calc" name="second" app="Match";
                """, container);
        assertEquals(List.of("kept off"), children(container), "a container the program no longer names is removed");
        assertEquals(List.of("adder", "second"), facade.moduleConfigurationFacadeFind(container).stream()
                .map(ModuleConfigurationDTO::getName).sorted().collect(Collectors.toList()));
        assertEquals(adder.getId(), facade.moduleConfigurationFacadeFind(container, "adder").getId(), "a named configuration is updated, not made again");
        // "spare" is gone because the program no longer names it, while "run" is kept with its old
        // id.
        assertEquals(List.of("run"), contexts(adder));
        assertEquals(run.getId(), facade.executionContextFacadeFind(adder, "run").getId());
        assertEquals(5L, facade.moduleConfigurationVariableFacadeFind(adder, "count").getValue());
        assertEquals(2, facade.moduleConfigurationSettingFacadeFind(adder, "step").getValue(), "a setting the program leaves out keeps its value");
    }

    @Test
    void errorInTheProgramIsReportedWithItsLineAndChangesNothing() {
        ContainerDTO container = container("errors");
        // The stored text starts with a comment line, so the check at the end also shows that
        // comments survive a failed run.
        String stored = "; kept\ncontainer name=\"first\";\n";
        facade.codeFacadeExecuteCommands(stored, container);

        // A value the field does not take, and a word the language does not know.
        LanguageException badValue = assertThrows(LanguageException.class, () -> facade.codeFacadeExecuteCommands(
                "container name=\"second\";\ncfg module=\"calc\" name=\"c\";\nec name=\"x\" triggerType=\"SOMETIMES\";\n", container));
        assertTrue(badValue.getMessage().contains("ec name=\"x\" triggerType=\"SOMETIMES\";, line 2"), badValue.getMessage());
        LanguageException unknownWord = assertThrows(LanguageException.class, () -> facade.codeFacadeExecuteCommands(
                "container name=\"second\";\nfolder name=\"x\";\n", container));
        assertTrue(unknownWord.getMessage().contains("folder name=\"x\";, line 1"), unknownWord.getMessage());

        // Both failing programs began with container "second", yet it was not kept, so no
        // statement of a failing program takes effect.
        assertEquals(List.of("first"), children(container));
        assertTrue(facade.moduleConfigurationFacadeFind(container).isEmpty());
        // With false the call returns the stored program text, which must equal the last program
        // that ran without error, byte for byte.
        assertEquals(stored, facade.codeFacadeGetCode(container, false), "the stored program stays");
    }

    @Test
    void printedCodeRunAgainGivesTheSameObjects() {
        ContainerDTO origin = container("origin");
        // Covers most statements and attributes of the language: application messages, settings
        // and change elements, a disabled container, configuration options, variables of several
        // types including an array holding an escaped string, trigger options, nested sources with
        // every filter kind (parent="0" puts a source under the first one), and an ec that names
        // its configuration with cfg=.
        facade.codeFacadeExecuteCommands("""
                app name="Pipe" ver="1.2.0" author="me" threadSafe=true ecsStart="{producer::generate, consumer::collect}";
                msg type="APPLICATION_LICENSE" locale="en" value="MIT";
                appSetting name="greeting" type="SETTING" path="producer::step" visible=false;
                msg type="APPLICATION_SETTING_DESCRIPTION" locale="en" value="The step";
                appChangeElement type="MANAGED_CONFIGURATIONS" target="consumer::collect" value="producer";
                container name="storage" enable=false;
                cfg module="calc" name="producer" app="Pipe" desc="makes" bufferSize=100 loggerType="DEBUG";
                setting name="step" value="3";
                var name="limit" type="LONG" value="10";
                var name="rate" type="DOUBLE" value="1.5";
                var name="list" type="OBJECT_ARRAY" value="[1,\\"x\\"]";
                ec name="generate" maxWorkInterval=60 triggerType="SYSTEM" systemTriggerInterval=5;
                cfg module="sum" name="consumer" app="Pipe";
                ec name="collect" mECs="{producer::generate}" nECs="{consumer::report}";
                cs srcType="STATIC_VALUE" type="LONG" value="5" getType="LAST" countLast=2;
                sf type="NUMBER" fieldName="value" min=0.0 max=100.0;
                sf ranges="{1,2}" period=2;
                cs parent="0" srcType="STATIC_VALUE" type="STRING" value="a \\"quoted\\" text";
                sf type="STRING_EQUAL" fieldName="f" needEquals=false value="x";
                cs srcType="STATIC_VALUE" type="BOOLEAN" value="true";
                sf type="STRING_CONTAIN" fieldName="g" value="y";
                sf type="OBJECT_PATHS" paths="{a,b}";
                ec cfg="consumer" name="report" enable=false;
                """, origin);
        // With true the code is printed from the objects in the container rather than taken from
        // the stored text.
        String printed = facade.codeFacadeGetCode(origin, true);

        // The same program in another container, with an application of its own.
        String again = printed.replace("\"Pipe\"", "\"Pipe2\"");
        ContainerDTO copy = container("again");
        facade.codeFacadeExecuteCommands(again, copy);
        // Running printed code and printing again must give exactly the same text, so any
        // attribute the printer writes must also be read back by the run.
        assertEquals(again, facade.codeFacadeGetCode(copy, true));
        // Quotes inside a value are printed with a backslash before them, the same way the program
        // wrote them.
        assertTrue(printed.contains("value=\"a \\\"quoted\\\" text\""), printed);
    }

    @Test
    void storedProgramKeepsItsCommentsAndLayout() {
        ContainerDTO container = container("layout");
        // The program has comment lines, a blank line and a cfg statement split over two lines;
        // remote edits made afterwards must be folded into this stored text.
        facade.codeFacadeExecuteCommands("""
                ; containers
                container name="box";

                ; the adder
                cfg module="calc" name="adder"
                    desc="adds";
                var name="kept" value="1";
                var name="gone" value="2";
                ec name="run";
                cs srcType="STATIC_VALUE" value="3";
                sf type="NUMBER" fieldName="n" min=1.0;
                sf ranges="{1}";
                app name="Gone";
                msg type="APPLICATION_DESCRIPTION" locale="en" value="gone";
                appSetting name="limit" type="VARIABLE" path="adder::kept";
                ; end
                """, container);
        // Removing the application drops its app, msg and appSetting lines from the stored text,
        // as the expected text below shows.
        facade.applicationFacadeRemove(facade.applicationFacadeFindByName("Gone"));
        ContainerDTO box = facade.containerFacadeFindChilds(container).get(0);
        box.setEnable(false);
        facade.containerFacadeUpdate(box);
        // A container made outside the program is added to the stored text as a statement of its
        // own.
        facade.containerFacadeCreate(new ContainerDTO(null, container, "added", true, null));
        ModuleConfigurationDTO adder = facade.moduleConfigurationFacadeFind(container, "adder");
        adder.setDescription("changed");
        facade.moduleConfigurationFacadeUpdate(adder);
        facade.moduleConfigurationVariableFacadeRemove(facade.moduleConfigurationVariableFacadeFind(adder, "gone"));
        ContextSourceDTO source = facade.contextSourceFacadeFind(facade.executionContextFacadeFind(adder, "run")).get(0);
        // Index 1 is the sf ranges filter, the second one made on the source, as sourceFilterFind
        // keeps creation order.
        facade.sourceFilterDelete(facade.sourceFilterFind(source).get(1));

        // The new container comes first, followed by a blank line; the two-line cfg is rewritten
        // on one line with the new description; removed objects lose their lines while the
        // comments and the blank line stay in place.
        assertEquals("""
                container name="added";

                ; containers
                container name="box" enable=false;

                ; the adder
                cfg module="calc" name="adder" desc="changed";
                var name="kept" value="1";
                ec name="run";
                cs srcType="STATIC_VALUE" value="3";
                sf type="NUMBER" fieldName="n" min=1.0;
                ; end
                """, facade.codeFacadeGetCode(container, false));
    }
}
