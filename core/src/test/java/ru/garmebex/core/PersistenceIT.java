/*
 * Every test drives one program process through RMI calls on the static facade, and stops, kills
 * or restarts it between steps. restart swaps facade for a client of the new process, so each call
 * after a restart goes through the new client. The program is never reset between tests, so each
 * test uses its own container and configuration names. data takes digests of the stored files.
 * shapes, settings and positions turn RMI results into plain values that can be compared with
 * assertEquals across a restart.
 */
package ru.garmebex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Point;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.garmebex.api.enumeration.CommandType;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.remote.api.dto.ContainerDTO;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationDTO;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationSettingDTO;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationVariableDTO;
import ru.garmebex.remote.api.dto.execution.CommandDTO;
import ru.garmebex.remote.api.dto.graphics.RectangleShapeDTO;
import ru.garmebex.remote.api.dto.utils.MessageDTO;
import ru.garmebex.remote.api.enumeration.MsgType;
import ru.garmebex.remote.api.facade.RmiFacade;

/**
 * What is made over RMI is stored under Data/ and back after a stop and a start,
 * the scheduler's timers write and clean without a stop, commands whose write failed are written
 * by a later sync, and --disableDB writes nothing. One working folder serves all tests, with sync
 * every 500 ms and clean every 300 ms.
 */
class PersistenceIT {

    /**
     * A module with a setting that has a default value and one that has none.
     */
    private static final String KEEPER = """
            <uuid>keeper</uuid><provider>java</provider><ver>1.0</ver><useVariables>true</useVariables>
            <defaultSettings>
              <value><name>step</name><type>INTEGER</type><value>1</value></value>
              <value><name>title</name><type>STRING</type></value>
            </defaultSettings>
            """;

    /**
     * Run under the root container. The stored code must begin with exactly this text, comment
     * line included, so a change here changes what the first test expects. It refers to
     * store::counter and store::add, which it defines itself.
     */
    private static final String PROGRAM = """
            ; kept as written, comments included
            container name="child" enable=false;
            app name="Keep" ver="1.2.0" author="me";
            msg type="APPLICATION_DESCRIPTION" locale="en" value="kept app";
            appSetting name="limit" type="VARIABLE" path="store::counter";
            cfg module="keeper" name="store" app="Keep" desc="kept" bufferSize=5;
            setting name="step" value="5";
            var name="counter" type="INTEGER" value="5";
            ec name="add" maxWorkInterval=60;
            cs srcType="STATIC_VALUE" type="STRING" value="ping";
            sf type="NUMBER" fieldName="value" min=0.0 max=100.0;
            cs parent="0" srcType="STATIC_VALUE" type="LONG" value="7";
            ec name="next" nECs="{store::add}";
            """;

    /**
     * Shared by every test. A test may leave it stopped or killed.
     */
    private static TestProgram program;
    /**
     * Set only by restart and replaced on each one.
     */
    private static RmiFacade facade;

    @BeforeAll
    static void create() throws Exception {
        // The waits and sleeps in the tests are sized against these two periods.
        program = new TestProgram("sync.period=500", "clean.period=300");
    }

    @AfterAll
    static void close() throws Exception {
        program.close();
    }

    @BeforeEach
    void running() throws Exception {
        // facade is null until the first restart, and a test may leave the process down. A test
        // runs on the program that is listening, or on a fresh start without options.
        if (!program.listening()) {
            restart();
        }
    }

    @Test
    void everythingMadeOverRmiIsBackAfterStopAndStart() throws Exception {
        // Uploads a module built from KEEPER so that cfg module="keeper" in PROGRAM can find it.
        long fileId = TestProgram.upload(facade, TestProgram.module(KEEPER));
        assertEquals("keeper", facade.moduleDefinitionFacadeLoad("keeper", fileId, false).getName());
        ContainerDTO root = facade.containerFacadeCreate(new ContainerDTO(null, null, "kept", true, null));
        facade.codeFacadeExecuteCommands(PROGRAM, root);
        facade.shapeFacadeCreate(new RectangleShapeDTO(null, "box", root, null, new Point(1, 2), new Point(30, 40),
                new Point(0, 0), Color.RED, 1.5, "a box", null, null, "text", true, null));
        facade.messageFacadeCreate(MsgType.APPLICATION_LICENSE, facade.applicationFacadeFindByName("Keep").getId(),
                new MessageDTO(null, null, "en", "MIT", null));
        // Taken before the stop: the stored text (false), the printed form (true) and the shapes,
        // to compare once the program is back.
        String stored = facade.codeFacadeGetCode(root, false);
        String printed = facade.codeFacadeGetCode(root, true);
        List<String> shapes = shapes(facade, root);

        // A normal stop, unlike the forced kill in timersWriteAndCleanWithoutAStop.
        program.stop();
        restart();

        root = facade.containerFacadeFind("kept");
        assertNotNull(root);
        assertNotNull(facade.moduleDefinitionFacadeFind("keeper"));
        // The stored program comes back as written; the printed form covers every object it made.
        assertEquals(stored, facade.codeFacadeGetCode(root, false));
        // startsWith rather than equals, since the stored code can hold more text after PROGRAM.
        assertTrue(stored.startsWith(PROGRAM), stored);
        assertEquals(printed, facade.codeFacadeGetCode(root, true));
        assertEquals(shapes, shapes(facade, root));
        assertEquals(List.of("MIT"), facade.messageFacadeGetAllApplicationCopyrightAndLicense(
                facade.applicationFacadeFindByName("Keep")).stream().map(MessageDTO::getValue).toList());
        ModuleConfigurationDTO cfg = facade.moduleConfigurationFacadeFind(root, "store");
        // A setting without a value is stored too.
        assertEquals(Map.of("step", "5", "title", "null"), settings(facade, cfg));

        // Values changed later over RMI mark their stored configuration changed.
        ModuleConfigurationSettingDTO step = facade.moduleConfigurationSettingFacadeFind(cfg, "step");
        // step goes from 5 to 9 and title from none to "named". Then counter goes from 5 to 6.
        step.setValue(9);
        facade.moduleConfigurationSettingFacadeChange(step);
        ModuleConfigurationSettingDTO title = facade.moduleConfigurationSettingFacadeFind(cfg, "title");
        title.setValue("named");
        facade.moduleConfigurationSettingFacadeChange(title);
        facade.moduleConfigurationVariableFacadeCreateOrChange(
                new ModuleConfigurationVariableDTO(null, cfg, "counter", ValueType.INTEGER, 6, null));
        program.stop();
        restart();

        cfg = facade.moduleConfigurationFacadeFind(facade.containerFacadeFind("kept"), "store");
        // The changed values come back after a second stop and start.
        assertEquals(Map.of("step", "9", "title", "named"), settings(facade, cfg));
        assertEquals(6, facade.moduleConfigurationVariableFacadeFind(cfg, "counter").getValue());

        // A shape made after the start joins the stored ones in the container's list.
        root = facade.containerFacadeFind("kept");
        facade.shapeFacadeCreate(new RectangleShapeDTO(null, "later", root, null, new Point(1, 2), new Point(3, 4),
                new Point(0, 0), Color.RED, 1.0, null, null, null, "text", true, null));
        // Exactly one more than before the stop, so the stored shapes were loaded and kept next to
        // the new one.
        assertEquals(shapes.size() + 1, shapes(facade, root).size());
    }

    @Test
    void timersWriteAndCleanWithoutAStop() throws Exception {
        ContainerDTO root = facade.containerFacadeCreate(new ContainerDTO(null, null, "timers", true, null));
        // A dataSavePeriod other than 0 has finished commands stored.
        facade.codeFacadeExecuteCommands("app name=\"Tick\";\n"
                + "cfg module=\"sum\" name=\"tick\" app=\"Tick\" dataSavePeriod=-1;\n"
                + "ec name=\"add\";\n", root);
        // Restarting before the commands run means the configuration they use is the one read back
        // from storage.
        program.stop();
        restart();

        ModuleConfigurationDTO tick = facade.moduleConfigurationFacadeFind(facade.containerFacadeFind("timers"), "tick");
        for (int i = 1; i <= 4; i++) {
            // Arguments 1 to 4. On a fresh configuration these become positions 1 to 4.
            facade.systemFacadeExecute(tick, facade.executionContextFacadeFind(tick, "add"), CommandType.EXECUTE, List.of(i));
        }
        // sync writes the commands and clean keeps the last one and the one before it.
        waitFor(() -> positions(facade, tick).equals(List.of(3L, 4L)));

        // A store reopened by clean hands out no id twice.
        ContainerDTO first = facade.containerFacadeCreate(new ContainerDTO(null, null, "first", true, null));
        // 1000 ms spans more than three clean periods of 300 ms, so clean runs at least once
        // between the two creates.
        Thread.sleep(1000);
        ContainerDTO second = facade.containerFacadeCreate(new ContainerDTO(null, null, "second", true, null));
        assertNotEquals(first.getId(), second.getId());
        assertNotNull(facade.containerFacadeFind("first"));

        // Killed, so only what the timers wrote is there after the start.
        program.resident().destroyForcibly().waitFor(30, TimeUnit.SECONDS);
        // After a forced kill, no shutdown sync runs. Positions 3 and 4 can only have come from
        // timer writes.
        restart();
        ModuleConfigurationDTO stored = facade.moduleConfigurationFacadeFind(facade.containerFacadeFind("timers"), "tick");
        assertEquals(List.of(3L, 4L), positions(facade, stored));
    }

    @Test
    void commandsWhoseWriteFailedAreWrittenByALaterSync() throws Exception {
        ContainerDTO root = facade.containerFacadeCreate(new ContainerDTO(null, null, "held", true, null));
        // The period is negative, so like -1 it is not 0 and the commands are stored.
        facade.codeFacadeExecuteCommands("app name=\"Held\";\n"
                + "cfg module=\"sum\" name=\"held\" app=\"Held\" dataSavePeriod=-10;\n"
                + "ec name=\"add\";\n", root);
        ModuleConfigurationDTO held = facade.moduleConfigurationFacadeFind(root, "held");
        // The empty store is opened first; a folder in place of its file then makes every write
        // fail until it is gone.
        assertEquals(List.of(), positions(facade, held));
        // The folder takes the path of the store's file, Data/Command/<configuration id>.dat.
        Path block = Files.createDirectories(program.dir.resolve("Data/Command/" + held.getId() + ".dat"));
        // Positions 1 and 2, both finished while writes still fail.
        for (int i = 1; i <= 2; i++) {
            facade.systemFacadeExecute(held, facade.executionContextFacadeFind(held, "add"), CommandType.EXECUTE, List.of(i));
        }
        // 1500 ms covers three sync periods of 500 ms, all of them while the folder still stands.
        Thread.sleep(1500);
        Files.delete(block);
        // Once the folder is gone, either a timer sync or the stop can write the held commands.
        program.stop();
        restart();
        // Both commands are there, so failed writes were retried and not dropped.
        assertEquals(List.of(1L, 2L), positions(facade, facade.moduleConfigurationFacadeFind(facade.containerFacadeFind("held"), "held")));
    }

    @Test
    void disableDbWritesNothing() throws Exception {
        // Stopped first, so the files are read while no process is writing them.
        program.stop();
        Map<Path, String> before = data();
        // This start is the only one in the tests that gets the option. The next restart drops it
        // again.
        restart("--disableDB");
        ContainerDTO root = facade.containerFacadeCreate(new ContainerDTO(null, null, "passing", true, null));
        facade.codeFacadeExecuteCommands("app name=\"Pass\";\n"
                + "cfg module=\"sum\" name=\"pass\" app=\"Pass\" dataSavePeriod=-1;\n"
                + "ec name=\"add\";\n", root);
        facade.shapeFacadeCreate(new RectangleShapeDTO(null, "gone", root, null, new Point(1, 2), new Point(3, 4),
                new Point(0, 0), Color.BLUE, 1.0, null, null, null, "text", false, null));
        ModuleConfigurationDTO pass = facade.moduleConfigurationFacadeFind(root, "pass");
        facade.systemFacadeExecute(pass, facade.executionContextFacadeFind(pass, "add"), CommandType.EXECUTE, List.of(1));
        // 1000 ms spans two sync periods and three clean periods, so any write would already have
        // been made.
        Thread.sleep(1000);
        program.stop();

        // Same paths and digests: no stored file was added, removed or changed.
        assertEquals(before, data());
        restart();
        // Restarted without the option, and the container from the run with the option is not
        // there.
        assertTrue(facade.containerFacadeGetAllRoot().stream().noneMatch(c -> c.getName().equals("passing")));
    }

    private static void restart(String... options) throws Exception {
        // The options go only to this start. Each later restart without them starts the program
        // normally.
        facade = program.start(options).client();
    }

    /**
     * Every file under Data/ but the lock files, with a digest of its bytes.
     */
    private static Map<Path, String> data() throws Exception {
        Path data = program.dir.resolve("Data");
        try (Stream<Path> files = Files.walk(data)) {
            Map<Path, String> result = new TreeMap<>();
            // Lock files are skipped. They belong to the process and may differ from one start to
            // the next.
            for (Path file : files.filter(Files::isRegularFile).filter(f -> !f.toString().endsWith(".lck")).toList()) {
                // Keys are relative to Data/ and the TreeMap keeps them sorted, so two snapshots
                // compare entry by entry.
                result.put(data.relativize(file),
                        HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file))));
            }
            return result;
        }
    }

    private static List<String> shapes(RmiFacade facade, ContainerDTO root) {
        // Sorting makes the list independent of the order in which the facade returns shapes.
        // Every shape under root must be a RectangleShapeDTO, or the cast throws.
        return facade.shapeFacadeFind(root).stream()
                .map(s -> s.getName() + " " + s.getPoint() + " " + s.getSize() + " " + s.getColor() + " "
                        + ((RectangleShapeDTO) s).getText())
                .sorted().toList();
    }

    private static Map<String, String> settings(RmiFacade facade, ModuleConfigurationDTO cfg) {
        // String.valueOf turns a missing value into "null", which is the value the first test
        // expects for title. toMap throws if two settings share a name.
        return facade.moduleConfigurationSettingFacadeFind(cfg).stream()
                .collect(Collectors.toMap(ModuleConfigurationSettingDTO::getName, s -> String.valueOf(s.getValue())));
    }

    private static List<Long> positions(RmiFacade facade, ModuleConfigurationDTO cfg) {
        // Up to the last 10 commands, as positions in ascending order. Any test that expects more
        // must raise the count.
        return facade.commandFacadeFindLast(cfg, 10).stream().map(CommandDTO::getPosition).sorted().toList();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 200 ms for up to 20 s. A condition still false after that fails the test,
        // and one that is true at once costs no sleep.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "condition not met in time");
            Thread.sleep(200);
        }
    }
}
