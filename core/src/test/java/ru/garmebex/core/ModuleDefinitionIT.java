/*
 * Integration tests for installing, reading and removing module packages over the remote facade.
 * Each test builds package bytes with TestProgram.module, uploads them to get a file id, and
 * passes that id to the check or load calls. All tests share one started program without modules
 * of their own, and they rely on a module named sum already installed with a type named default.
 */
package ru.garmebex.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.garmebex.processor.other.exceptions.MainException;
import ru.garmebex.processor.other.exceptions.NotFindException;
import ru.garmebex.remote.api.dto.module.ModuleDefinitionDTO;
import ru.garmebex.remote.api.dto.module.ModuleDefinitionExampleDTO;
import ru.garmebex.remote.api.dto.module.ModuleDefinitionTypeDTO;
import ru.garmebex.remote.api.facade.RmiFacade;

/**
 * Installing, reading and removing .smcm modules through the remote client.
 */
class ModuleDefinitionIT {
    private static TestProgram program;
    private static RmiFacade facade;

    @BeforeAll
    static void start() throws Exception {
        program = new TestProgram().start();
        facade = program.client();
    }

    @AfterAll
    static void stop() throws Exception {
        program.close();
    }

    @Test
    void moduleIsInstalledReadAndRemoved() throws Exception {
        // adder requires sum, declares one type "add" with a single source whose c is 2, and one
        // example for that type that sets step to 3.
        byte[] data = TestProgram.module("""
                <uuid>adder</uuid><provider>java</provider><ver>1.0</ver>
                <requiredModules><module>sum</module></requiredModules>
                <defaultSettings><value><name>step</name><type>INTEGER</type><value>1</value></value></defaultSettings>
                <types><type t="add" minS="1" maxS="2">
                  <sources><source c="2"><elements><element t="VALUE" vt="INTEGER"/></elements></source></sources>
                  <output><element t="VALUE" vt="INTEGER"/></output>
                </type></types>
                <examples><example t="add">
                  <settings><setting><name>step</name><value>3</value></setting></settings>
                  <sources><source><actions><action><messages>
                    <message><type>INTEGER</type><value>2</value></message>
                  </messages></action></actions></source></sources>
                  <output><message><type>INTEGER</type><value>2</value></message></output>
                </example></examples>
                """);
        long fileId = TestProgram.upload(facade, data);
        // A null result means nothing stands in the way of installing; the codes returned
        // otherwise are covered in checkForImportNamesWhatStandsInTheWay.
        assertNull(facade.moduleDefinitionFacadeCheckForImport(fileId));

        ModuleDefinitionDTO adder = facade.moduleDefinitionFacadeLoad("adder", fileId, false);
        assertEquals("1.0", adder.getVer());
        // A successful load consumes the upload, so its size query afterwards gives -1; a failed
        // load keeps the upload, as the orphan test shows.
        assertEquals(-1, facade.systemFacadeProcessingFileSize(fileId), "the uploaded file is used up");
        assertTrue(Files.exists(program.dir.resolve("smcm").resolve("adder.smcm")));
        assertTrue(names(facade.moduleDefinitionFacadeFindAll()).contains("adder"));
        assertEquals("adder", facade.moduleDefinitionFacadeFind("adder").getName());
        // Finding by a list of names returns only those installed; "absent" is left out without an
        // error.
        assertEquals(List.of("sum"), names(facade.moduleDefinitionFacadeFind(List.of("sum", "absent"))));
        assertEquals(List.of("sum"), names(facade.moduleDefinitionFacadeGetDependency(adder)));
        assertEquals("smcm", facade.moduleDefinitionFacadeGetExtension());

        long dataId = facade.moduleDefinitionGetData(adder);
        // Reading one byte more than was uploaded would let any extra stored bytes show, so the
        // array comparison proves the stored package is byte for byte what was sent.
        assertArrayEquals(data, facade.systemFacadeProcessingFileRead(dataId, 0, data.length + 1));

        List<ModuleDefinitionTypeDTO> types = facade.moduleDefinitionTypeFacadeFind(adder);
        assertEquals(List.of("add"), types.stream().map(ModuleDefinitionTypeDTO::getType).collect(Collectors.toList()));
        assertEquals(2, types.get(0).getSources().get(0).getCount());
        assertEquals(List.of("default"), facade.moduleDefinitionTypeFacadeFindAll().get("sum").stream()
                .map(ModuleDefinitionTypeDTO::getType).collect(Collectors.toList()));

        List<ModuleDefinitionExampleDTO> examples = facade.moduleDefinitionExampleFacadeFind(adder);
        assertEquals(1, examples.size());
        assertEquals("add", examples.get(0).getType());
        // The example's setting and message values come back as Integers, so a comparison with the
        // int 2 or 3 would fail on a String.
        assertEquals(3, examples.get(0).getSettings().get(0).getValue());
        assertEquals(2, examples.get(0).getSources().get(0).get(0).getMessages().get(0).getValue());
        assertEquals(2, examples.get(0).getOutput().get(0).getValue());

        // Removing the module also deletes adder.smcm from the smcm folder, as the last check
        // shows.
        facade.moduleDefinitionFacadeRemove(adder);
        assertThrows(NotFindException.class, () -> facade.moduleDefinitionFacadeFind("adder"));
        assertFalse(names(facade.moduleDefinitionFacadeFindAll()).contains("adder"));
        assertFalse(Files.exists(program.dir.resolve("smcm").resolve("adder.smcm")));
    }

    /**
     * Each call uploads a fresh package that is only checked, never loaded; the expected results
     * are "1" for a version that is not newer, "2" and the missing required modules joined by
     * commas in declared order (sum is installed so it is skipped), "3" for an unknown provider,
     * and null otherwise.
     */
    @Test
    void checkForImportNamesWhatStandsInTheWay() throws Exception {
        assertEquals("1", check("<uuid>sum</uuid><provider>java</provider><ver>1.0.0</ver>"), "not newer");
        assertEquals("2 first,second", check("<uuid>needy</uuid><provider>java</provider><ver>1.0</ver>"
                + "<requiredModules><module>first</module><module>sum</module><module>second</module></requiredModules>"));
        assertEquals("3", check("<uuid>native</uuid><provider>python</provider><ver>1.0</ver>"), "no provider");
        assertNull(check("<uuid>sum</uuid><provider>java</provider><ver>1.0.1</ver>"), "newer");
    }

    @Test
    void onlyANewerVersionOrForceReplacesAnInstalledModule() throws Exception {
        // The calls build on one another: 1.0 installs, 0.9 is refused and the installed 1.0 comes
        // back, 1.1 replaces it, and force installs 0.9 over the newer 1.1.
        assertEquals("1.0", load("1.0", false).getVer());
        assertEquals("1.0", load("0.9", false).getVer(), "an older version is not installed");
        assertEquals("1.1", load("1.1", false).getVer());
        assertEquals("1.1", facade.moduleDefinitionFacadeFind("counter").getVer());
        assertEquals("0.9", load("0.9", true).getVer());
        // Only files whose names start with "counter" are kept, and exactly one counter.smcm must
        // remain after four loads; the try block closes the directory stream.
        try (var files = Files.list(program.dir.resolve("smcm"))) {
            assertEquals(List.of("counter.smcm"), files.map(f -> f.getFileName().toString()).filter(f -> f.startsWith("counter"))
                    .collect(Collectors.toList()), "replaced and refused packages leave no files behind");
        }
    }

    @Test
    void moduleWhoseRequiredModuleIsMissingIsRefused() throws Exception {
        long fileId = TestProgram.upload(facade, TestProgram.module("<uuid>orphan</uuid><provider>java</provider><ver>1.0</ver>"
                + "<requiredModules><module>absent</module></requiredModules>"));
        // The required module "absent" is not installed, so loading fails with MainException and
        // orphan is never registered.
        assertThrows(MainException.class, () -> facade.moduleDefinitionFacadeLoad("orphan", fileId, false));
        assertTrue(facade.systemFacadeProcessingFileSize(fileId) > 0, "the upload stays after a failure");
        assertThrows(NotFindException.class, () -> facade.moduleDefinitionFacadeFind("orphan"));
    }

    private static String check(String elements) throws Exception {
        return facade.moduleDefinitionFacadeCheckForImport(TestProgram.upload(facade, TestProgram.module(elements)));
    }

    /**
     * Every call uploads a new counter package with the given version, since a load uses up its
     * upload.
     */
    private static ModuleDefinitionDTO load(String ver, boolean force) throws Exception {
        long fileId = TestProgram.upload(facade, TestProgram.module("<uuid>counter</uuid><provider>java</provider><ver>" + ver + "</ver>"));
        return facade.moduleDefinitionFacadeLoad("counter", fileId, force);
    }

    /**
     * Sorted, so that lists of names can be compared without depending on the order the facade
     * returns.
     */
    private static List<String> names(List<ModuleDefinitionDTO> modules) {
        return modules.stream().map(ModuleDefinitionDTO::getName).sorted().collect(Collectors.toList());
    }
}
