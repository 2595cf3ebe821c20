/*
 * Integration test of the two command-line run modes. @BeforeAll starts a resident TestProgram,
 * defines the Summer application over RMI, exports it as .smca bytes and stops. Each test then
 * runs the program once with arguments and checks its exit code and log. The second test uses a
 * fresh program without the sum module, so the application can run only with the module that
 * withModule packs into the archive.
 */
package ru.garmebex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.garmebex.remote.api.dto.ContainerDTO;
import ru.garmebex.remote.api.facade.RmiFacade;

/**
 * --executeApp runs a stored application and --executeAppFile an application file,
 * each until its instance ends, and then the program ends.
 */
class ApplicationCommandLineIT {

    /**
     * Command text for codeFacadeExecuteCommands: Summer's start context adder::add has one static
     * LONG 5 setting, and the tests look for "add sum = 5" in the log.
     */
    private static final String PROGRAM = "app name=\"Summer\" ver=\"1.0.0\" ecsStart=\"{adder::add}\";\n"
            + "cfg module=\"sum\" name=\"adder\" app=\"Summer\";\n"
            + "ec name=\"add\";\n"
            + "cs srcType=\"STATIC_VALUE\" type=\"LONG\" value=\"5\";\n";

    private static TestProgram program;
    /**
     * The exported archive, shared by both tests and only read after define().
     */
    private static byte[] smca;

    /**
     * A resident run defines the application, exports it and stops, which stores it.
     */
    @BeforeAll
    static void define() throws Exception {
        program = new TestProgram("app.update.period=100");
        RmiFacade facade = program.start().client();
        ContainerDTO container = facade.containerFacadeCreate(new ContainerDTO(null, null, "apps", true, null));
        facade.codeFacadeExecuteCommands(PROGRAM, container);
        // The export gives a file id on the server; download reads its bytes while the program
        // still runs.
        smca = ApplicationIT.download(facade, facade.applicationFacadeExportApplication(facade.applicationFacadeFindByName("Summer")));
        program.stop();
    }

    @AfterAll
    static void close() throws Exception {
        program.close();
    }

    @Test
    void executeAppRunsTheStoredApplicationUntilItEnds() throws Exception {
        // Exit code 0 and the stop message show that the run ended by itself once the instance
        // finished.
        assertEquals(0, program.run("--executeApp", "Summer"));
        assertTrue(program.log().contains("add sum = 5"), program.log());
        assertTrue(program.log().contains("Application stopped Summer"));
    }

    @Test
    void executeAppFileInstallsTheModuleItCarriesAndRunsTheApplication() throws Exception {
        try (TestProgram fresh = new TestProgram("app.update.period=100")) {
            // The module comes with the file only.
            Files.delete(fresh.dir.resolve("smcm").resolve("sum.smcm"));
            // Written into the fresh program's directory under the name that the run argument
            // gives.
            Files.write(fresh.dir.resolve("app.smca"), withModule(smca));
            assertEquals(0, fresh.run("--executeAppFile", "app.smca"));
            assertTrue(fresh.log().contains("add sum = 5"), fresh.log());
        }
    }

    /**
     * The exported file with the sample module added at its root.
     */
    private static byte[] withModule(byte[] archive) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(archive)); ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // New entries carry only the name, so ZipOutputStream computes sizes and checksums
                // itself instead of taking them from the input.
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(in.readAllBytes());
            }
            // Added after the copied entries, at the root of the archive.
            out.putNextEntry(new ZipEntry("sum.smcm"));
            out.write(Files.readAllBytes(TestProgram.SUM_MODULE));
        }
        return bytes.toByteArray();
    }
}
