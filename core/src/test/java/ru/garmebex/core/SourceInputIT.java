/*
 * Checks how an execution context gathers its inputs by running contexts of the sample sum module
 * and comparing the sum each returns. The PROGRAM script is executed once into a new container
 * named main before any test. Each test then calls run with a configuration::context path, and
 * each expected number is the sum of the values that the tested source or filter lets through.
 * Only the NEW and LAST test depends on state kept between runs: the outputs that feeder::give has
 * already produced.
 */
package ru.garmebex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.garmebex.api.enumeration.CommandType;
import ru.garmebex.remote.api.dto.ContainerDTO;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationDTO;
import ru.garmebex.remote.api.dto.execution.CommandDTO;
import ru.garmebex.remote.api.facade.RmiFacade;

/**
 * The inputs of an execution context: context sources of each kind and get
 * type, and the five source filters, each feeding the sample sum module run over RMI.
 */
class SourceInputIT {

    /**
     * In each ec block, cs lines add sources to that context and an sf line sets a filter on the
     * source just before it; parent="0" or parent="1" puts a static value under the first or
     * second source of the context.
     */
    private static final String PROGRAM = """
            app name="Demo";
            cfg module="sum" name="producer" app="Demo";
            ec name="five";
            cs srcType="STATIC_VALUE" type="INTEGER" value="5";
            cs srcType="STATIC_VALUE" type="STRING" value="37";
            cfg module="sum" name="feeder" app="Demo" bufferSize=5;
            ec name="give";
            cs srcType="STATIC_VALUE" value="5";
            cfg module="sum" name="consumer" app="Demo";
            ec name="new";
            cs srcType="EXECUTION_CONTEXT" src="feeder::give";
            cs srcType="EXECUTION_CONTEXT" src="feeder::give" getType="LAST" countLast=1;
            ec name="position";
            cs srcType="MULTIPART";
            sf type="POSITION" ranges="{0,0,-1}" period=3 countPeriods=2 startOffset=1;
            cs parent="0" srcType="STATIC_VALUE" value="1";
            cs parent="0" srcType="STATIC_VALUE" value="2";
            cs parent="0" srcType="STATIC_VALUE" value="4";
            cs parent="0" srcType="STATIC_VALUE" value="8";
            cs parent="0" srcType="STATIC_VALUE" value="16";
            cs parent="0" srcType="STATIC_VALUE" value="32";
            cs parent="0" srcType="STATIC_VALUE" value="64";
            cs parent="0" srcType="STATIC_VALUE" value="128";
            ec name="number";
            cs srcType="MULTIPART";
            sf type="NUMBER" min=2.0 max=9.0;
            cs parent="0" srcType="STATIC_VALUE" value="1";
            cs parent="0" srcType="STATIC_VALUE" type="DOUBLE" value="2.5";
            cs parent="0" srcType="STATIC_VALUE" type="STRING" value="3";
            cs parent="0" srcType="STATIC_VALUE" value="9";
            cs parent="0" srcType="STATIC_VALUE" value="10";
            ec name="equal";
            cs srcType="MULTIPART";
            sf type="STRING_EQUAL" value="7";
            cs parent="0" srcType="STATIC_VALUE" type="STRING" value="7";
            cs parent="0" srcType="STATIC_VALUE" value="7";
            cs parent="0" srcType="STATIC_VALUE" type="STRING" value="70";
            cs srcType="MULTIPART";
            sf type="STRING_EQUAL" needEquals=false value="1";
            cs parent="1" srcType="STATIC_VALUE" type="STRING" value="1";
            cs parent="1" srcType="STATIC_VALUE" type="STRING" value="2";
            ec name="contain";
            cs srcType="MULTIPART";
            sf type="STRING_CONTAIN" value="5";
            cs parent="0" srcType="STATIC_VALUE" type="STRING" value="15";
            cs parent="0" srcType="STATIC_VALUE" value="25";
            cs parent="0" srcType="STATIC_VALUE" type="STRING" value="33";
            cs srcType="MULTIPART";
            sf type="STRING_CONTAIN" needContain=false value="5";
            cs parent="1" srcType="STATIC_VALUE" type="STRING" value="15";
            cs parent="1" srcType="STATIC_VALUE" type="STRING" value="30";
            ec name="paths";
            cs srcType="OBJECT_ARRAY" value="[{\\"a\\":1,\\"b\\":{\\"c\\":10}},{\\"a\\":2,\\"b\\":{\\"c\\":20}},{\\"a\\":4}]";
            sf type="OBJECT_PATHS" paths="{b.c,a}";
            cs srcType="OBJECT_ARRAY" value="[]" additionalParam="{x,y}";
            sf type="OBJECT_PATHS" paths="{y}";
            cs parent="1" srcType="STATIC_VALUE" value="100";
            cs parent="1" srcType="STATIC_VALUE" value="3";
            """;

    private static TestProgram program;
    private static RmiFacade facade;

    @BeforeAll
    static void start() throws Exception {
        program = new TestProgram();
        program.start();
        facade = program.client();
        // The script runs in a new container main, which run looks up by name on every call.
        facade.codeFacadeExecuteCommands(PROGRAM, facade.containerFacadeCreate(new ContainerDTO(null, null, "main", true, null)));
    }

    @AfterAll
    static void stop() throws Exception {
        program.close();
    }

    /**
     * Runs the context from its sources and returns the sum it outputs.
     */
    private static Object run(String path) {
        ContainerDTO container = facade.containerFacadeFind("main");
        // The configuration name is the part of path before "::", so path must contain "::"; the
        // full path then selects the context inside that configuration.
        ModuleConfigurationDTO cfg = facade.moduleConfigurationFacadeFind(container, path.substring(0, path.indexOf("::")));
        // A rejected command carries a reject text, so the null check makes a failed run fail here
        // rather than at the value read.
        CommandDTO command = facade.systemFacadeExecute(cfg, facade.executionContextFacadeFindByPath(container, path), CommandType.EXECUTE, null);
        assertNull(command.getRejectText());
        // The sum is the value of the first message of the first process action.
        return command.getProcessActions().get(0).getMessages().get(0).getValue();
    }

    @Test
    void staticSourcesFeedTheirContext() {
        // 5 plus the STRING "37" gives 42, so the string is expected to be added as a number, and
        // the result comes back as a Long.
        assertEquals(42L, run("producer::five"));
    }

    @Test
    void newSourceReadsEachOutputOnceWhileLastSourceRereadsTheLatest() {
        // Each run of feeder::give outputs 5, the sum of its single static value, so two runs
        // leave two outputs for consumer to read.
        run("feeder::give");
        run("feeder::give");
        // NEW: 5 + 5, LAST 1: 5.
        assertEquals(15L, run("consumer::new"));
        // Second run: the NEW source has nothing unread, so only the 5 from LAST remains.
        assertEquals(5L, run("consumer::new"));
        run("feeder::give");
        // One more output from feeder: NEW gives 5 and LAST again gives 5.
        assertEquals(10L, run("consumer::new"));
    }

    /**
     * 2 + 8 from the first period and 16 + 64 from the second make 90; 128 falls in a third
     * period, which is not taken.
     */
    @Test
    void positionFilterKeepsRangesOfPeriodsAfterTheOffset() {
        // After offset 1: [2 4 8] [16 32 64] [128]; first and last of two periods.
        assertEquals(90L, run("consumer::position"));
    }

    @Test
    void numberFilterKeepsNumbersWithinBothBounds() {
        // 11.5 is 2.5 + 9: 1 and 10 lie outside, 9 on the bound is kept and the STRING "3" is not
        // counted; the 2.5 makes the result a Double.
        assertEquals(11.5, run("consumer::number"));
    }

    /**
     * 7 + 7 from the first source and 2 from the second make 16.
     */
    @Test
    void stringEqualFilterKeepsEqualOrDifferentTexts() {
        // "7" and 7 equal "7"; "2" differs from "1".
        assertEquals(16L, run("consumer::equal"));
    }

    /**
     * 15 + 25 from the first source and 30 from the second make 70.
     */
    @Test
    void stringContainFilterKeepsContainingOrOtherTexts() {
        // "15" and 25 contain "5"; "30" does not.
        assertEquals(70L, run("consumer::contain"));
    }

    /**
     * The records give 10 + 1 + 20 + 2 + 4 = 37, since the third has no b.c; y of the second
     * source must resolve to 3, not 100, to reach 40.
     */
    @Test
    void objectPathsFilterTakesValuesOutOfObjects() {
        // 10 + 1 + 20 + 2 + 4 from the records, and the child value named y of the built array.
        assertEquals(40L, run("consumer::paths"));
    }
}
