/*
 * Checks the system calls of the remote client against one program started for the whole class.
 * They cover version and host readings, reading the log from a position, processing files kept by
 * id, value parsing and printing, update bundles unpacked into Updates, and the engine's tick
 * counter. The log test removes the sample module definition only to make the program write new
 * lines. The update test writes into the program's own folder, so these tests share state without
 * using each other's results.
 */
package ru.garmebex.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.garmebex.api.dto.ObjectArray;
import ru.garmebex.api.enumeration.ObjectType;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.processor.enumeration.ArchType;
import ru.garmebex.processor.enumeration.OsType;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationVariableDTO;
import ru.garmebex.remote.api.facade.RmiFacade;

/**
 * The system calls of the remote client.
 */
class SystemIT {
    private static TestProgram program;
    private static RmiFacade facade;

    @BeforeAll
    static void start() throws Exception {
        // start returns the same TestProgram after the RMI port answers, so the client is made
        // only once the program is reachable.
        program = new TestProgram().start();
        facade = program.client();
    }

    @AfterAll
    static void stop() throws Exception {
        program.close();
    }

    @Test
    void systemIsDescribedAndMeasured() throws Exception {
        assertEquals("1.0.0", facade.systemFacadeGetSystemVersion());
        assertEquals("1.0", facade.systemFacadeGetApiVersion());
        // The program runs on the machine of the test.
        assertEquals(OsType.getCurrent().name(), facade.systemFacadeGetOs().name());
        // Client and program run on the same machine, so both must report the same OS and
        // architecture; the enum names are compared.
        assertEquals(ArchType.getCurrent().name(), facade.systemFacadeGetArch().name());
        // Only ranges are checked because the readings change between calls; freeing memory is
        // only called to show that it succeeds.
        assertTrue(facade.systemFacadeGetUsedMemory() > 0);
        facade.systemFacadeFreeMemory();
        assertTrue(facade.systemFacadeCountActiveThreads() >= 0);
        assertTrue(facade.systemFacadeCountOtherActiveThreads() >= 0);
        assertTrue(facade.systemFacadeGetProcessCpuLoad() <= 1);
        assertTrue(facade.systemFacadeGetSystemCpuLoad() <= 1);

        // With a null start the whole log comes back as one entry, the text as key and the
        // position after it as value, which equals the size of server.log.
        Map.Entry<String, Long> log = facade.systemFacadeReadLog(null).entrySet().iterator().next();
        assertTrue(log.getKey().contains("Initialisation finished"));
        assertEquals(Files.size(program.dir.resolve("server.log")), log.getValue());
    }

    @Test
    void readLogFromAPositionGivesOnlyTheNewLines() throws Exception {
        // Where the log ends now; removing the module below must write lines after this position.
        long end = facade.systemFacadeReadLog(null).values().iterator().next();
        facade.moduleDefinitionFacadeRemove(facade.moduleDefinitionFacadeFind("sum"));
        Map.Entry<String, Long> log = facade.systemFacadeReadLog(end).entrySet().iterator().next();
        // The new text must begin with the ten characters found at offset end of the file as read
        // here, so the position serves as an index into the log text.
        assertTrue(log.getKey().startsWith(program.log().substring((int) end, (int) end + 10)), log.getKey());
        assertFalse(log.getKey().contains("Initialisation finished"));
        assertTrue(log.getValue() > end);

        // Reading from the current end gives one entry with an empty text and the same position,
        // so a caller can keep polling with the value it got last.
        assertEquals(Map.of("", log.getValue()), facade.systemFacadeReadLog(log.getValue()), "nothing new");
    }

    @Test
    void processingFileIsWrittenReadAndDeleted() {
        // The returned id names the file in every later call; the name and suffix are given only
        // on creation.
        long id = facade.systemFacadeProcessingFileCreate("part", ".bin");
        assertTrue(facade.systemFacadeProcessingFileAppend(id, new byte[]{1, 2, 3}));
        assertTrue(facade.systemFacadeProcessingFileAppend(id, new byte[]{4, 5}));
        // 3 + 2 appended bytes make 5.
        assertEquals(5, facade.systemFacadeProcessingFileSize(id));
        // Read takes an offset and a length: three bytes from offset 1 are 2, 3 and 4.
        assertArrayEquals(new byte[]{2, 3, 4}, facade.systemFacadeProcessingFileRead(id, 1, 3));
        // A length past the end is cut short: from offset 4 only the byte 5 remains.
        assertArrayEquals(new byte[]{5}, facade.systemFacadeProcessingFileRead(id, 4, 10));

        // After deletion each call marks the unknown id its own way: size -1, read null, append
        // and delete false.
        assertTrue(facade.systemFacadeProcessingFileDelete(id));
        assertEquals(-1, facade.systemFacadeProcessingFileSize(id));
        assertNull(facade.systemFacadeProcessingFileRead(id, 0, 1));
        assertFalse(facade.systemFacadeProcessingFileAppend(id, new byte[]{1}));
        assertFalse(facade.systemFacadeProcessingFileDelete(id));
    }

    @Test
    void valuesAreParsedAndPrintedByType() {
        // Spaces around the number are dropped, and the boolean text is read regardless of case.
        assertEquals(5, facade.systemFacadeValueUtilsCreateObjectVariableFromString(ValueType.INTEGER, " 5 "));
        assertEquals(true, facade.systemFacadeValueUtilsCreateObjectVariableFromString(ValueType.BOOLEAN, "TRUE"));
        ObjectArray array = (ObjectArray) facade.systemFacadeValueUtilsCreateObjectVariableFromString(ValueType.OBJECT_ARRAY, "[1,2]");
        assertEquals(2, array.size());
        // Printing runs the other way, from a configuration variable of type OBJECT_ARRAY to the
        // text [1,2] without spaces.
        assertEquals("[1,2]", facade.systemFacadeValueUtilsToString(new ModuleConfigurationVariableDTO(null, null, "v",
                ValueType.OBJECT_ARRAY, new ObjectArray(List.of(1, 2), ObjectType.INTEGER), null)));
    }

    @Test
    void updateUnpacksIntoUpdatesAndKeepsOnlyTheNewestJar() throws Exception {
        // Each update uploads a zip holding one jar path and passes its processing file id; a
        // second version of the same tool replaces the first in Updates.
        assertTrue(facade.systemFacadeUpdate(TestProgram.upload(facade, zip("lib/tool-1.0.jar"))));
        assertTrue(facade.systemFacadeUpdate(TestProgram.upload(facade, zip("lib/tool-1.1.jar"))));
        Path updates = program.dir.resolve("Updates");
        assertFalse(Files.exists(updates.resolve("lib/tool-1.0.jar")));
        assertTrue(Files.exists(updates.resolve("lib/tool-1.1.jar")));
        // Both delete lists hold the tool name with its version turned into a pattern: a wildcard
        // with a backslash separator in delete.txt and a regular expression with a slash in
        // delete2.txt.
        assertEquals(List.of("lib\\tool-*.jar"), Files.readAllLines(updates.resolve("delete.txt")));
        assertEquals(List.of("lib/tool-.*.jar"), Files.readAllLines(updates.resolve("delete2.txt")));

        // Versions compare by number, so 1.10 is newer than 1.9.
        assertTrue(facade.systemFacadeUpdate(TestProgram.upload(facade, zip("lib/tool-1.9.jar"))));
        // After 1.9, the 1.10 jar must win, which plain text ordering would get wrong because
        // "1.1" sorts before "1.9".
        assertTrue(facade.systemFacadeUpdate(TestProgram.upload(facade, zip("lib/tool-1.10.jar"))));
        assertFalse(Files.exists(updates.resolve("lib/tool-1.9.jar")));
        assertTrue(Files.exists(updates.resolve("lib/tool-1.10.jar")));
    }

    @Test
    void tactCounterCountsTheEnginesTicks() throws Exception {
        // The counter is polled every 200 ms for up to 10 s, so a slow engine has time to tick
        // before the final check.
        long first = facade.systemFacadeCurrentTactCounter();
        long end = System.currentTimeMillis() + 10_000;
        while (facade.systemFacadeCurrentTactCounter() <= first && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertTrue(facade.systemFacadeCurrentTactCounter() > first);
    }

    /**
     * Builds a zip in memory with one entry whose content is its own name in UTF-8; closing the
     * stream finishes the archive before its bytes are taken.
     */
    private static byte[] zip(String name) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(name.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }
}
