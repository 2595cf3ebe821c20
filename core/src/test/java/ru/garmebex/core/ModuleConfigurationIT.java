/*
 * Integration tests that drive a running program through its remote facade to check module
 * configurations end to end: creating them from a module definition, finding them by id, name and
 * dotted path, renaming, moving, copying and deleting them, changing typed settings and variables,
 * and handling files inside each configuration's work directory. One program is started for the
 * whole class, with the store module written into its smcm folder beforehand, and every test
 * shares that program and its facade. Each test therefore makes its own container under a distinct
 * name, so the configurations of one test never show up in another's listings.
 */
package ru.garmebex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.core.other.exceptions.TypeException;
import ru.garmebex.processor.other.exceptions.ArgumentException;
import ru.garmebex.processor.other.exceptions.NotFindException;
import ru.garmebex.remote.api.dto.ContainerDTO;
import ru.garmebex.remote.api.dto.FileDTO;
import ru.garmebex.remote.api.dto.app.ApplicationDTO;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationDTO;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationSettingDTO;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationVariableDTO;
import ru.garmebex.remote.api.dto.enumeration.ArchType;
import ru.garmebex.remote.api.dto.enumeration.LoggerType;
import ru.garmebex.remote.api.dto.enumeration.OsType;
import ru.garmebex.remote.api.dto.module.ModuleDefinitionDTO;
import ru.garmebex.remote.api.facade.RmiFacade;

/**
 * Module configurations, their settings and variables, and the files of their
 * work directories, through the remote client.
 */
class ModuleConfigurationIT {
    /**
     * A module with two settings and a work directory of its own.
     */
    static final String STORE = """
            <uuid>store</uuid><provider>java</provider><ver>1.0</ver>
            <useStorage>true</useStorage><useVariables>true</useVariables>
            <defaultSettings>
              <value><name>step</name><type>INTEGER</type><value>1</value></value>
              <value><name>title</name><type>STRING</type><value>none</value></value>
            </defaultSettings>
            """;

    /**
     * Set once in start and shared by every test; no test stops the program, so the same facade
     * stays valid until stop closes the program.
     */
    private static TestProgram program;
    private static RmiFacade facade;

    @BeforeAll
    static void start() throws Exception {
        program = new TestProgram();
        // The store package must be on disk before program.start, because every configuration in
        // these tests names the store module and none of them uploads it.
        Files.write(program.dir.resolve("smcm").resolve("store.smcm"), TestProgram.module(STORE));
        program.start();
        facade = program.client();
    }

    @AfterAll
    static void stop() throws Exception {
        program.close();
    }

    /**
     * Returns the DTO the facade sends back rather than the one passed in, since later calls such
     * as moduleConfigurationFacadeFind(container, name) need the container as the program knows
     * it.
     */
    static ContainerDTO container(RmiFacade facade, String name) {
        return facade.containerFacadeCreate(new ContainerDTO(null, null, name, true, null));
    }

    /**
     * Builds a configuration of the given module without an application (the third argument is
     * null here, where the first test passes one), with the same fixed numbers, logger type and
     * flags for every test that uses it.
     */
    static ModuleConfigurationDTO configuration(RmiFacade facade, ContainerDTO container, String module, String name) {
        return facade.moduleConfigurationFacadeCreate(new ModuleConfigurationDTO(null, container, null,
                new ModuleDefinitionDTO(module), name, "", 0L, 100L, 100L, false, LoggerType.INHERITED, false, true,
                null, null, null));
    }

    private static List<String> names(List<ModuleConfigurationDTO> configurations) {
        return configurations.stream().map(ModuleConfigurationDTO::getName).collect(Collectors.toList());
    }

    /**
     * Collectors.toMap throws on a repeated setting name or a null value, so such a result fails
     * the test here rather than in the assertion.
     */
    private static Map<String, Object> values(List<ModuleConfigurationSettingDTO> settings) {
        return settings.stream().collect(Collectors.toMap(ModuleConfigurationSettingDTO::getName, ModuleConfigurationSettingDTO::getValue));
    }

    @Test
    void configurationIsCreatedFoundChangedMovedCopiedAndDeleted() throws Exception {
        ContainerDTO first = container(facade, "first");
        ContainerDTO second = container(facade, "second");
        // The application is created in the first container so that cfg can be attached to it and
        // then listed by application below.
        ApplicationDTO application = facade.applicationFacadeCreate(new ApplicationDTO(null, first, null, "app", "1.0",
                OsType.ANY, ArchType.ANY, "author", null, null, null, null, null, null, null, null, null, null, null,
                true, false, null, true, null, null));
        ModuleConfigurationDTO cfg = facade.moduleConfigurationFacadeCreate(new ModuleConfigurationDTO(null, first, application,
                new ModuleDefinitionDTO("store"), "cfg", "", 0L, 100L, 100L, false, LoggerType.INHERITED, false, true,
                null, null, null));
        assertEquals("store", cfg.getModuleDefinition().getName());
        assertEquals(List.of("cfg"), names(facade.moduleConfigurationFacadeFind(application)));
        // Map.of("step", 1, ...) holds an Integer, so the INTEGER default "1" from STORE must come
        // back as the number 1 and not as the string.
        assertEquals(Map.of("step", 1, "title", "none"), values(facade.moduleConfigurationSettingFacadeFind(cfg)),
                "a new configuration has the module's default settings");
        assertEquals("cfg", facade.moduleConfigurationFacadeFind(cfg.getId()).getName());
        assertEquals(cfg.getId(), facade.moduleConfigurationFacadeFind(first, "cfg").getId());
        // The path name joins container and configuration names with a dot, "first" + "." + "cfg";
        // passing that same string to FindByPath with a null base leads back to cfg.
        assertEquals("first.cfg", facade.moduleConfigurationFacadeGetPathName(cfg, null));
        assertEquals(cfg.getId(), facade.moduleConfigurationFacadeFindByPath(null, "first.cfg").getId());

        // The file is uploaded before the rename so that the check after the update shows the work
        // directory was carried over to the new name.
        facade.moduleConfigurationFacadeUploadFileInWorkDirectory(cfg, null, "kept.txt",
                TestProgram.upload(facade, "kept".getBytes(StandardCharsets.UTF_8)));
        // The DTO is changed locally and only takes effect when sent whole through
        // moduleConfigurationFacadeUpdate; the lookup after that uses the new name "renamed".
        cfg.setName("renamed");
        cfg.setDescription("changed");
        facade.moduleConfigurationFacadeUpdate(cfg);
        assertEquals("changed", facade.moduleConfigurationFacadeFind(first, "renamed").getDescription());
        assertTrue(facade.moduleConfigurationFacadeIsFileExist(cfg, "kept.txt"), "the work directory follows the name");

        // From here on the test uses the returned DTO, moved, for the configuration in its new
        // container, not the older cfg.
        ModuleConfigurationDTO moved = facade.moduleConfigurationFacadeMove(cfg, second);
        assertEquals(List.of(), names(facade.moduleConfigurationFacadeFind(first)));
        assertEquals(List.of("renamed"), names(facade.moduleConfigurationFacadeFind(second)));

        // Changing step from its default 1 to 7 before copying lets the check on the copy tell
        // copied settings from freshly defaulted ones.
        ModuleConfigurationSettingDTO step = facade.moduleConfigurationSettingFacadeFind(moved, "step");
        step.setValue(7);
        facade.moduleConfigurationSettingFacadeChange(step);
        // The copy goes back into first, where the name "renamed" is free again after the move,
        // and keeps that name.
        ModuleConfigurationDTO copy = facade.moduleConfigurationFacadeCopy(moved, first);
        assertEquals(List.of("renamed"), names(facade.moduleConfigurationFacadeFind(first)));
        assertEquals(7, facade.moduleConfigurationSettingFacadeFind(copy, "step").getValue(), "a copy keeps the changed settings");
        assertTrue(facade.moduleConfigurationFacadeIsFileExist(copy, "kept.txt"), "a copy takes the work directory's files");

        // Deleting the moved original must leave the copy alone: second ends up empty while first
        // still lists "renamed".
        facade.moduleConfigurationFacadeDelete(moved);
        assertThrows(NotFindException.class, () -> facade.moduleConfigurationFacadeFind(moved.getId()));
        assertEquals(List.of(), names(facade.moduleConfigurationFacadeFind(second)));
        assertEquals(List.of("renamed"), names(facade.moduleConfigurationFacadeFind(first)));
    }

    @Test
    void settingValueIsChangedOnlyWithItsType() {
        ModuleConfigurationDTO cfg = configuration(facade, container(facade, "settings"), "store", "cfg");
        ModuleConfigurationSettingDTO step = facade.moduleConfigurationSettingFacadeFind(cfg, "step");
        step.setValue(5);
        assertEquals(5, facade.moduleConfigurationSettingFacadeChange(step).getValue());
        assertEquals(5, facade.moduleConfigurationSettingFacadeFindOne(step.getId()).getValue());
        // A setting's path is its configuration's path, "settings.cfg", then "::" and the setting
        // name.
        assertEquals("settings.cfg::step", facade.moduleConfigurationSettingFacadeGetPathName(step, null));
        assertEquals(step.getId(), facade.moduleConfigurationSettingFacadeFindByPath("settings.cfg::step", null).getId());
        // Finding by module definition is expected to give exactly one entry per setting that
        // store declares, however many store configurations the shared program holds; the names
        // are sorted because no order is asserted.
        assertEquals(List.of("step", "title"), facade.moduleConfigurationSettingFacadeFind(new ModuleDefinitionDTO("store")).stream()
                .map(ModuleConfigurationSettingDTO::getName).sorted().collect(Collectors.toList()));

        // A String for an INTEGER setting must be refused with TypeException, and the read-back of
        // 5 shows the failed change stored nothing.
        step.setValue("six");
        assertThrows(TypeException.class, () -> facade.moduleConfigurationSettingFacadeChange(step));
        assertEquals(5, facade.moduleConfigurationSettingFacadeFindOne(step.getId()).getValue());
    }

    @Test
    void variableIsCreatedChangedFoundAndRemoved() {
        ModuleConfigurationDTO cfg = configuration(facade, container(facade, "variables"), "store", "cfg");
        // A null first argument makes CreateOrChange create the variable, given here as LONG with
        // the value 3L.
        ModuleConfigurationVariableDTO count = facade.moduleConfigurationVariableFacadeCreateOrChange(
                new ModuleConfigurationVariableDTO(null, cfg, "count", ValueType.LONG, 3L, null));
        assertEquals(ValueType.LONG, count.getType());
        // Only the value becomes a String while the DTO still says LONG; the same id coming back
        // shows an update, and the STRING type shows the server takes the type from the value.
        count.setValue("three");
        ModuleConfigurationVariableDTO changed = facade.moduleConfigurationVariableFacadeCreateOrChange(count);
        assertEquals(count.getId(), changed.getId());
        assertEquals(ValueType.STRING, changed.getType(), "a variable takes the type of its value");
        assertEquals("three", facade.moduleConfigurationVariableFacadeFind(cfg, "count").getValue());
        // Variables use the same "container.configuration::name" path form as settings.
        assertEquals("variables.cfg::count", facade.moduleConfigurationVariableFacadeGetPathName(count, null));
        assertEquals(count.getId(), facade.moduleConfigurationVariableFacadeFindByPath("variables.cfg::count", null).getId());

        facade.moduleConfigurationVariableFacadeRemove(count);
        assertEquals(List.of(), facade.moduleConfigurationVariableFacadeFind(cfg));
        // count still holds its old id after removal, so finding by that id must now throw
        // NotFindException.
        assertThrows(NotFindException.class, () -> facade.moduleConfigurationVariableFacadeFindOne(count.getId()));
    }

    @Test
    void workDirectoryFilesAreUploadedListedRenamedDownloadedUnzippedAndRemoved() throws Exception {
        ModuleConfigurationDTO cfg = configuration(facade, container(facade, "files"), "store", "cfg");
        // Uploading into folder "in" of an empty work directory creates that folder too, which is
        // why the listing holds both "in" and "in/a.txt".
        facade.moduleConfigurationFacadeUploadFileInWorkDirectory(cfg, "in", "a.txt",
                TestProgram.upload(facade, "text".getBytes(StandardCharsets.UTF_8)));
        // Names are relative to the work directory with "/" between parts, and sorted so that the
        // result does not depend on listing order.
        assertEquals(List.of("in", "in/a.txt"), facade.moduleConfigurationFacadeGetFileNamesInWorkDirectory(cfg, null).stream()
                .sorted().collect(Collectors.toList()));
        assertTrue(facade.moduleConfigurationFacadeIsFileExist(cfg, "in/a.txt"));
        // The returned path is checked directly on the test's file system, showing that the file
        // really sits at in/a.txt under the work directory.
        Path workDirectory = Path.of(facade.moduleConfigurationGetWorkDirectory(cfg, null));
        assertTrue(Files.exists(workDirectory.resolve("in").resolve("a.txt")));

        assertTrue(facade.moduleConfigurationFacadeRenameFileInWorkDirectory(cfg, "in/a.txt", "in/b.txt"));
        List<FileDTO> files = facade.moduleConfigurationFacadeDirFolder(cfg, "in");
        assertEquals(List.of("b.txt"), files.stream().map(FileDTO::getName).collect(Collectors.toList()));
        // Download returns the id of a processing file; reading from offset 0 with length 100 asks
        // for more than the 4 bytes of "text", and the whole content comes back.
        long download = facade.moduleConfigurationFacadeDownloadFileInWorkDirectory(cfg, "in/b.txt");
        assertEquals("text", new String(facade.systemFacadeProcessingFileRead(download, 0, 100), StandardCharsets.UTF_8));

        // The zip is built in memory, and closing the ZipOutputStream at the end of the try block
        // writes its closing data before toByteArray is called.
        ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
            zip.putNextEntry(new ZipEntry("out/c.txt"));
            zip.write("zipped".getBytes(StandardCharsets.UTF_8));
        }
        facade.moduleConfigurationFacadeUploadFileInWorkDirectory(cfg, "in", "c.zip", TestProgram.upload(facade, zipBytes.toByteArray()));
        // The archive lies in "in", yet its entry "out/c.txt" is expected at the root of the work
        // directory, so entry paths are taken relative to the work directory and not to the
        // archive's folder.
        assertTrue(facade.moduleConfigurationFacadeUnzipFileInWorkDirectory(cfg, "in/c.zip", true));
        assertEquals("zipped", Files.readString(workDirectory.resolve("out").resolve("c.txt")), "unzipped into the work directory");

        // Removing the folder "in" also removes b.txt and c.zip inside it.
        assertTrue(facade.moduleConfigurationFacadeRemoveFileInWorkDirectory(cfg, "in"));
        assertFalse(facade.moduleConfigurationFacadeIsFileExist(cfg, "in/b.txt"));
    }

    @Test
    void pathOutsideTheWorkDirectoryIsRefused() throws Exception {
        ModuleConfigurationDTO cfg = configuration(facade, container(facade, "escape"), "store", "cfg");
        ModuleConfigurationDTO neighbour = configuration(facade, container(facade, "neighbour"), "store", "cfg");
        facade.moduleConfigurationFacadeUploadFileInWorkDirectory(neighbour, null, "secret.txt",
                TestProgram.upload(facade, "secret".getBytes(StandardCharsets.UTF_8)));
        facade.moduleConfigurationFacadeUploadFileInWorkDirectory(cfg, null, "own.txt",
                TestProgram.upload(facade, "own".getBytes(StandardCharsets.UTF_8)));
        // escape steps up from cfg's work directory and into the neighbour's by its last path
        // element, so it reaches the neighbour's files only when both work directories share one
        // parent folder.
        String escape = "../" + Path.of(facade.moduleConfigurationGetWorkDirectory(neighbour, null)).getFileName();

        // Every call that reads, removes, renames into or uploads into a path through escape must
        // throw ArgumentException before touching the neighbour's files.
        assertThrows(ArgumentException.class, () -> facade.moduleConfigurationFacadeDownloadFileInWorkDirectory(cfg, escape + "/secret.txt"));
        assertThrows(ArgumentException.class, () -> facade.moduleConfigurationFacadeIsFileExist(cfg, escape + "/secret.txt"));
        assertThrows(ArgumentException.class, () -> facade.moduleConfigurationFacadeRemoveFileInWorkDirectory(cfg, escape));
        assertThrows(ArgumentException.class, () -> facade.moduleConfigurationFacadeRenameFileInWorkDirectory(cfg, "own.txt", escape + "/own.txt"));
        // The upload is made outside the lambda so that only the upload into the work directory is
        // the call expected to throw.
        long upload = TestProgram.upload(facade, "x".getBytes(StandardCharsets.UTF_8));
        assertThrows(ArgumentException.class, () -> facade.moduleConfigurationFacadeUploadFileInWorkDirectory(cfg, escape, "x.txt", upload));
        // Here the refusal is an IllegalArgumentException, while the two listings below give an
        // empty list instead of throwing.
        assertThrows(IllegalArgumentException.class, () -> facade.moduleConfigurationGetWorkDirectory(cfg, escape));
        assertEquals(List.of(), facade.moduleConfigurationFacadeGetFileNamesInWorkDirectory(cfg, escape));
        assertEquals(List.of(), facade.moduleConfigurationFacadeDirFolder(cfg, escape));
        // The neighbour's directory still holds only secret.txt and cfg still has own.txt, so none
        // of the refused calls changed either side.
        assertEquals(List.of("secret.txt"), facade.moduleConfigurationFacadeGetFileNamesInWorkDirectory(neighbour, null));
        assertTrue(facade.moduleConfigurationFacadeIsFileExist(cfg, "own.txt"));
    }
}
