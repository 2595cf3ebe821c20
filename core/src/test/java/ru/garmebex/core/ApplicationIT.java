/*
 * Integration tests of the application facade against one TestProgram shared by the whole class.
 * @BeforeAll adds a store module file, starts the program and runs APPS in container "apps"; the
 * tests then look up Summer, Looper and Twins by name. Because the program and its catalogue are
 * shared, each test stops any instance it starts. What it adds it either removes or keeps in its
 * own container. Checks such as applicationFacadeIsWorkAll listing only Looper thus hold in any
 * test order. Helpers build one-entry archives, move files through the facade and poll with
 * waitFor.
 */
package ru.garmebex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.garmebex.processor.other.exceptions.ArgumentException;
import ru.garmebex.remote.api.dto.ContainerDTO;
import ru.garmebex.remote.api.dto.app.ApplicationDTO;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationDTO;
import ru.garmebex.remote.api.dto.enumeration.ArchType;
import ru.garmebex.remote.api.dto.enumeration.OsType;
import ru.garmebex.remote.api.facade.RmiFacade;

/**
 * The application catalogue, .smca export, check and import, and starting,
 * watching and stopping application instances, over RMI.
 */
class ApplicationIT {

    /**
     * Summer adds 5 once and ends. Looper's start context is its own next context, so an instance
     * works until it is stopped; its SYSTEM context tick is enabled only meanwhile. Twins runs the
     * same loop but is thread-safe.
     */
    private static final String APPS = "app name=\"Summer\" ver=\"1.0.0\" ecsStart=\"{adder::add}\";\n"
            + "app name=\"Looper\" ver=\"1.0.0\" ecsStart=\"{looper::loop}\" ecsSystem=\"{ticker::tick}\";\n"
            + "app name=\"Twins\" ver=\"1.0.0\" ecsStart=\"{looper::loop}\" threadSafe=true;\n"
            + "cfg module=\"sum\" name=\"adder\" app=\"Summer\";\n"
            + "ec name=\"add\";\n"
            + "cs srcType=\"STATIC_VALUE\" type=\"LONG\" value=\"5\";\n"
            + "ec name=\"farewell\";\n"
            + "cs srcType=\"STATIC_VALUE\" type=\"LONG\" value=\"42\";\n"
            + "cfg module=\"sum\" name=\"looper\" app=\"Looper\";\n"
            + "ec name=\"loop\" loggerType=\"OFF\" nECs=\"{looper::loop}\";\n"
            + "cfg module=\"sum\" name=\"ticker\" app=\"Looper\";\n"
            + "ec name=\"tick\" triggerType=\"SYSTEM\" enable=false;\n";

    /**
     * Keeper's configuration uses a module with storage; it runs post at install and starts with
     * the system.
     */
    private static final String KEEPER = "app name=\"Keeper\" ver=\"1.0.0\" autoStartUp=true"
            + " ecsPostInstall=\"{keeper::post}\" ecsStart=\"{keeper::run}\";\n"
            + "cfg module=\"store\" name=\"keeper\" app=\"Keeper\";\n"
            + "ec name=\"post\";\n"
            + "cs srcType=\"STATIC_VALUE\" type=\"LONG\" value=\"8\";\n"
            + "ec name=\"run\";\n"
            + "cs srcType=\"STATIC_VALUE\" type=\"LONG\" value=\"7\";\n";

    /**
     * Module descriptor that TestProgram.module turns into store.smcm: a module with storage
     * enabled, named by KEEPER's configuration.
     */
    private static final String STORE = "<uuid>store</uuid><provider>java</provider><ver>1.0.0</ver><useStorage>true</useStorage>";

    /**
     * Shared by all tests: the running program, its RMI client and the container that holds APPS.
     */
    private static TestProgram program;
    private static RmiFacade facade;
    private static ContainerDTO apps;

    @BeforeAll
    static void start() throws Exception {
        program = new TestProgram("app.update.period=100");
        // The store module file joins the program's module directory before the program starts.
        Files.write(program.dir.resolve("smcm").resolve("store.smcm"), TestProgram.module(STORE));
        facade = program.start().client();
        apps = facade.containerFacadeCreate(new ContainerDTO(null, null, "apps", true, null));
        facade.codeFacadeExecuteCommands(APPS, apps);
    }

    @AfterAll
    static void stop() throws Exception {
        program.close();
    }

    @Test
    void catalogueFindsWhatWasCreated() {
        ApplicationDTO summer = facade.applicationFacadeFindByName("Summer");
        assertTrue(names(facade.applicationFacadeGetAllRoot()).containsAll(List.of("Looper", "Summer", "Twins")));

        // Child is made under Summer in the same container and has no start contexts, which the
        // executable checks below rely on.
        ApplicationDTO child = facade.applicationFacadeCreate(new ApplicationDTO(null, apps, summer, "Child", "2.0.0",
                OsType.ANY, ArchType.ANY, "me", null, null, null, new Date(), null, null, null, null, null, null, null,
                false, false, null, true, null, null));
        assertEquals(List.of("Child"), names(facade.applicationFacadeFindChilds(summer)));
        ContainerDTO other = facade.containerFacadeCreate(new ContainerDTO(null, null, "other", true, null));
        // A second root named Summer is refused even in another container.
        assertThrows(ArgumentException.class, () -> facade.applicationFacadeCreate(new ApplicationDTO(null, other, null, "Summer",
                "2.0.0", OsType.ANY, ArchType.ANY, "me", null, null, null, new Date(), null, null, null, null, null, null, null,
                false, false, null, true, null, null)), "root application names are unique");
        // Finding by container lists Child too, since it lives in apps.
        assertEquals(List.of("Child", "Looper", "Summer", "Twins"), names(facade.applicationFacadeFind(apps)));
        // A path joins the parent and child names with a dot.
        assertEquals(child.getId(), facade.applicationFacadeFindByPath("Summer.Child").getId());
        assertEquals("Summer.Child", facade.applicationFacadeGetPathName(child));
        assertFalse(names(facade.applicationFacadeGetAllRoot()).contains("Child"));
        assertTrue(names(facade.applicationFacadeGetAll()).contains("Child"));
        // An unknown path gives null rather than an exception.
        assertNull(facade.applicationFacadeFindByPath("Summer.Nobody"));

        // Only applications with start contexts are executable.
        assertTrue(facade.applicationFacadeIsExecutable(summer));
        assertFalse(facade.applicationFacadeIsExecutable(child));
        assertFalse(names(facade.applicationFacadeGetAllExecutable()).contains("Child"));
        // Summer may execute because no instance of it runs now.
        assertTrue(facade.applicationFacadeMayExecute(summer));

        child.setVer("2.1.0");
        facade.applicationFacadeUpdate(child);
        assertEquals("2.1.0", facade.applicationFacadeFindOne(child.getId()).getVer());

        // The nick name is one value for the program, read back without naming an application.
        facade.applicationFacadeSetNickName("bench");
        assertEquals("bench", facade.applicationFacadeGetNickName());

        // Removing Child leaves Summer's child list empty and the catalogue the other tests see
        // unchanged.
        facade.applicationFacadeRemove(child);
        assertTrue(facade.applicationFacadeFindChilds(summer).isEmpty());
        assertNull(facade.applicationFacadeFindByPath("Summer.Child"));
    }

    @Test
    void removeRunsPreRemoveContextsStopsInstancesAndDropsEmptiedContainer() throws Exception {
        // A container of its own, so that its removal can be seen without touching apps.
        ContainerDTO solo = facade.containerFacadeCreate(new ContainerDTO(null, null, "solo", true, null));
        // Reuses contexts from apps: looper::loop never ends on its own, and adder::farewell logs
        // "farewell sum = 42".
        ApplicationDTO app = facade.applicationFacadeCreate(new ApplicationDTO(null, solo, null, "Solo", "1.0.0",
                OsType.ANY, ArchType.ANY, null, null, null, null, new Date(), null,
                List.of(facade.executionContextFacadeFindByPath(apps, "looper::loop")), null,
                List.of(facade.executionContextFacadeFindByPath(apps, "adder::farewell")), null, null, null,
                false, false, null, true, null, null));
        facade.applicationFacadeStart(app);

        // The assertions follow without waiting, so removal has to run farewell, stop the running
        // loop and drop the emptied container before it returns.
        facade.applicationFacadeRemove(app);
        assertTrue(program.log().contains("farewell sum = 42"));
        assertTrue(facade.executionFacadeGetAllExecutionThreadWorks().stream().noneMatch(t -> app.getId().equals(t.getApplicationId())));
        assertFalse(names(facade.applicationFacadeGetAll()).contains("Solo"));
        assertTrue(facade.containerFacadeGetAllRoot().stream().noneMatch(c -> c.getName().equals("solo")));
    }

    @Test
    void exportedApplicationImportsOnAnEmptyStoreAndRuns() throws Exception {
        ContainerDTO keep = facade.containerFacadeCreate(new ContainerDTO(null, null, "keep", true, null));
        facade.codeFacadeExecuteCommands(KEEPER, keep);
        ModuleConfigurationDTO keeper = facade.moduleConfigurationFacadeFindByPath(keep, "keeper");
        // A file in keeper's work directory, which the import on the other program must bring
        // back.
        facade.moduleConfigurationFacadeUploadFileInWorkDirectory(keeper, "data", "note.txt",
                TestProgram.upload(facade, "kept".getBytes(StandardCharsets.UTF_8)));
        byte[] smca = download(facade, facade.applicationFacadeExportApplication(facade.applicationFacadeFindByName("Keeper")));

        // A second, empty program in its own directory, closed at the end of the block.
        try (TestProgram other = new TestProgram("app.update.period=100")) {
            // The second program gets the store module file as well.
            Files.write(other.dir.resolve("smcm").resolve("store.smcm"), TestProgram.module(STORE));
            RmiFacade remote = other.start().client();
            long fileId = TestProgram.upload(remote, smca);
            // Null from the check means nothing stops the import.
            assertNull(remote.applicationFacadeCheckForImport(fileId, false));
            ApplicationDTO imported = remote.applicationFacadeImportApplication(fileId, false, null);

            ContainerDTO container = remote.containerFacadeFind("keep");
            // The code of the container on both programs is compared as text, so the import must
            // have recreated every definition.
            assertEquals(facade.codeFacadeGetCode(keep, true), remote.codeFacadeGetCode(container, true));
            // The listing holds both the directory and the file.
            assertEquals(List.of("data", "data/note.txt"), remote.moduleConfigurationFacadeGetFileNamesInWorkDirectory(
                    remote.moduleConfigurationFacadeFindByPath(container, "keeper"), null));
            // Installing ran the post-install context and started the application.
            waitFor(() -> other.log().contains("post sum = 8") && other.log().contains("run sum = 7"));
            // Keeper's run context ends by itself, so the instance stops working without a stop
            // call.
            waitFor(() -> !remote.applicationFacadeIsWork(imported));
        }
    }

    @Test
    void checkForImportNamesWhatStopsAnImport() throws Exception {
        // Summer's exported application.xml is edited as text for each case.
        String xml = applicationXml(download(facade, facade.applicationFacadeExportApplication(facade.applicationFacadeFindByName("Summer"))));
        // The same version is installed already, unless forced.
        assertEquals("1", check(xml, false));
        assertNull(check(xml, true));

        // Each replace below needs the exported text to contain "<path>", "<requiredApps/>" or
        // "sum , 1.0.0" literally; otherwise the text stays unchanged and the expected answer does
        // not come.
        String renamed = xml.replace("<name>Summer</name>", "<name>Winter</name>");
        assertNull(check(renamed, false));
        // An unknown parent application gives code 2 with its name.
        assertEquals("2 Nobody", check(renamed.replace("<path>", "<parent>Nobody</parent><path>"), false));
        // An unknown required application gives code 4 with its name.
        assertEquals("4 Nobody", check(renamed.replace("<requiredApps/>", "<requiredApps><app>Nobody , 1.0.0</app></requiredApps>"), false));
        // A module version that is not present, and a module that is not present at all, both give
        // code 3 with the module name.
        assertEquals("3 sum", check(renamed.replace("sum , 1.0.0", "sum , 9.0.0"), false));
        assertEquals("3 nosuch", check(renamed.replace("sum , 1.0.0", "nosuch , 1.0.0"), false));
    }

    @Test
    void archiveWithoutApplicationXmlIsRefused() throws Exception {
        // A valid zip whose only entry is container.xml.
        long fileId = TestProgram.upload(facade, zip("container.xml", "<container/>"));
        Exception refused = assertThrows(Exception.class, () -> facade.applicationFacadeImportApplication(fileId, false, null));
        // The message is compared exactly.
        assertEquals("wrong format", refused.getMessage());
    }

    @Test
    void runningInstanceIsWatchedAndStopped() throws Exception {
        ApplicationDTO summer = facade.applicationFacadeFindByName("Summer");
        Long summerId = facade.applicationFacadeStart(summer);
        // Summer ends by itself; waitFor polls until its instance no longer executes, and only
        // then is its log line checked.
        waitFor(() -> !facade.applicationFacadeIsExecute(summer, summerId));
        assertTrue(program.log().contains("add sum = 5"));

        ApplicationDTO looper = facade.applicationFacadeFindByName("Looper");
        // Looper's loop keeps the instance running, so the checks right after start see it
        // executing.
        Long id = facade.applicationFacadeStart(looper);
        assertTrue(facade.applicationFacadeIsExecute(looper, id));
        assertTrue(facade.applicationFacadeIsWork(looper));
        // Only Looper's id, which holds only while every other test has stopped its instances.
        assertEquals(List.of(looper.getId()), facade.applicationFacadeIsWorkAll());
        // The SYSTEM tick context, disabled in APPS, is enabled while Looper runs.
        assertTrue(facade.executionContextFacadeFindByPath(apps, "ticker::tick").getEnable());

        // The checks follow without waiting, so the stop must take effect before it returns.
        facade.applicationFacadeStop(looper, id, false);
        assertFalse(facade.applicationFacadeIsExecute(looper, id));
        assertFalse(facade.applicationFacadeIsWork(looper));
        assertFalse(facade.executionContextFacadeFindByPath(apps, "ticker::tick").getEnable());
    }

    @Test
    void onlyThreadSafeApplicationsRunTwiceAtOnce() throws Exception {
        ApplicationDTO looper = facade.applicationFacadeFindByName("Looper");
        Long id = facade.applicationFacadeStart(looper);
        // While one instance runs, a non-thread-safe application may not start another, and a
        // second start throws with this exact message.
        assertFalse(facade.applicationFacadeMayExecute(looper));
        Exception refused = assertThrows(Exception.class, () -> facade.applicationFacadeStart(looper));
        assertEquals("Application already execute", refused.getMessage());
        // Stopped here so later tests start with no Looper running.
        facade.applicationFacadeStop(looper, id, false);

        ApplicationDTO twins = facade.applicationFacadeFindByName("Twins");
        // threadSafe=true lets Twins run two instances with distinct ids at once.
        Long first = facade.applicationFacadeStart(twins);
        Long second = facade.applicationFacadeStart(twins);
        assertTrue(facade.applicationFacadeMayExecute(twins));
        assertTrue(facade.applicationFacadeIsExecute(twins, first) && facade.applicationFacadeIsExecute(twins, second));
        // Stops every Twins instance; waitFor then polls until none still works.
        facade.applicationFacadeStopAll(twins, true);
        waitFor(() -> !facade.applicationFacadeIsWork(twins));
    }

    private static String check(String applicationXml, boolean force) throws Exception {
        // Uploads application.xml alone as an archive and returns the check's answer: null when
        // the import may go ahead, otherwise a code and a name.
        return facade.applicationFacadeCheckForImport(TestProgram.upload(facade, zip("application.xml", applicationXml)), force);
    }

    private static List<String> names(List<ApplicationDTO> applications) {
        // Sorted, so lists compare without depending on the facade's order.
        return applications.stream().map(ApplicationDTO::getName).sorted().toList();
    }

    static byte[] download(RmiFacade facade, long fileId) {
        // Also used by ApplicationCommandLineIT. Reads the whole file in one call from offset 0;
        // the size is cast to int, so this covers files below 2 GiB.
        return facade.systemFacadeProcessingFileRead(fileId, 0, (int) facade.systemFacadeProcessingFileSize(fileId));
    }

    private static String applicationXml(byte[] smca) throws IOException {
        // Returns the first application.xml entry as UTF-8 text; an archive without one throws
        // IllegalStateException.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(smca))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.getName().equals("application.xml")) {
                    return new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        throw new IllegalStateException("no application.xml");
    }

    private static byte[] zip(String name, String text) throws IOException {
        // An archive with one entry holding the given name and UTF-8 text.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /**
     * Like a boolean supplier but allowed to throw, so facade calls can be polled directly.
     */
    private interface Condition {
        boolean met() throws Exception;
    }

    /**
     * Checks the condition every 100 ms for up to 20 s and fails the test once the deadline passes
     * with the condition still false. A condition that already holds returns at once without
     * sleeping.
     */
    private static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.met()) {
            assertTrue(System.currentTimeMillis() < end, "condition not reached in time");
            Thread.sleep(100);
        }
    }
}
