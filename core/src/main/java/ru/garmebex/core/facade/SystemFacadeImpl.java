/*
 * Exposes system-level operations to remote callers: version and load statistics, shutdown,
 * running one command through the processor, applying an update archive, tailing the server log,
 * and a registry of temporary "processing files" addressed by numeric ids. Processing files are
 * registered by processingFileCreate or processingFilePut, filled with processingFileAppend, read
 * back or measured by id, and released by processingFileDelete. update consumes one such file as a
 * zip archive, prunes older jar versions and rewrites the two delete lists. The id counter and the
 * file map are the only mutable shared state besides core. init must run before stop, which
 * dereferences core.
 */
package ru.garmebex.core.facade;

import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.garmebex.api.dto.IValue;
import ru.garmebex.api.enumeration.CommandType;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.core.Core;
import ru.garmebex.core.other.utils.FileUtils;
import ru.garmebex.core.other.utils.ValueUtils;
import ru.garmebex.core.service.app.ApplicationService;
import ru.garmebex.core.service.graphics.ShapeService;
import ru.garmebex.core.service.utils.ValidateUtilsServiceImpl;
import ru.garmebex.processor.Processor;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.command.ICommandBean;
import ru.garmebex.processor.enumeration.ArchType;
import ru.garmebex.processor.enumeration.OsType;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationDTO;
import ru.garmebex.remote.api.dto.execution.CommandDTO;
import ru.garmebex.remote.api.dto.execution.ExecutionContextDTO;

public class SystemFacadeImpl implements SystemFacade {

    private final Logger logger = LogManager.getLogger(getClass());

    private final ConverterFacade converterFacade;
    private final ApplicationService applicationService;
    private final Processor processor;
    private final String systemVersion;
    private final String apiVersion;
    private final ThreadPoolExecutor mainAsyncExecutor;
    private final ThreadPoolExecutor threadAsyncExecutor;
    private final ShapeService shapeService;
    private final String directoryUpdates;
    private final OsType os;
    private final ArchType arch;
    /**
     * Starts at 0 and is read with incrementAndGet, so the first id is 1 and ids are not reused
     * while the process runs.
     */
    private final AtomicLong fileIdGenerator;
    /**
     * Concurrent map, so uploads on different threads can register, look up and remove files
     * without extra locking.
     */
    private final Map<Long, File> processingFiles;

    /**
     * Assigned by init rather than the constructor; stop calls core.stop() on its own thread, so
     * it must be set first.
     */
    private Core core;

    public SystemFacadeImpl(ConverterFacade converterFacade, ApplicationService applicationService, Processor processor, String systemVersion, String apiVersion,
                            ThreadPoolExecutor mainAsyncExecutor, ThreadPoolExecutor threadAsyncExecutor, ShapeService shapeService, String directoryUpdates, OsType os, ArchType arch) {
        this.converterFacade = converterFacade;
        this.applicationService = applicationService;
        this.processor = processor;
        this.systemVersion = systemVersion;
        this.apiVersion = apiVersion;
        this.mainAsyncExecutor = mainAsyncExecutor;
        this.threadAsyncExecutor = threadAsyncExecutor;
        this.shapeService = shapeService;
        this.directoryUpdates = directoryUpdates;
        this.os = os;
        this.arch = arch;
        this.fileIdGenerator = new AtomicLong(0);
        this.processingFiles = new ConcurrentHashMap<>();
    }

    public void init(Core core) {
        this.core = core;
    }

    @Override
    public String getSystemVersion() {
        return systemVersion;
    }

    @Override
    public String getApiVersion() {
        return apiVersion;
    }

    @Override
    public Long currentTactCounter() {
        return processor.getStatisticsService().getTriggerSchedulerCounter();
    }

    @Override
    public void stop(int code) {
        // The stop work runs on a separate daemon thread, so the caller returns at once; that
        // thread calls core.stop, waits one second, then exits the JVM with the given code.
        Thread thread = new Thread(() -> {
            logger.info("Stopping system code={}.", code);
            core.stop();
            try {
                // An interrupt only shortens the pause; System.exit still runs.
                Thread.sleep(1000);
            } catch (InterruptedException ignore) {
            }
            System.exit(code);
        });
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public Integer countActiveThreads() {
        // ThreadPoolExecutor.getActiveCount is an approximate count of threads busy with tasks at
        // this moment.
        return threadAsyncExecutor.getActiveCount();
    }

    @Override
    public Integer countOtherActiveThreads() {
        return mainAsyncExecutor.getActiveCount();
    }

    @Override
    public CommandDTO execute(ModuleConfigurationDTO moduleConfigurationDTO, ExecutionContextDTO executionContextDTO, CommandType commandType, List<Object> values) {
        // Only the module configuration is required; the execution context may be null.
        ValidateUtilsServiceImpl.checkObject(moduleConfigurationDTO, "executionContextDTO");
        // Beans are looked up by the DTO ids; Optional.get throws NoSuchElementException when an
        // id is unknown.
        ICommandBean command = processor.getCommandService().build(
                (IModuleConfigurationBean) processor.getModuleConfigurationService().findOne(moduleConfigurationDTO.getId()).get(),
                commandType,
                executionContextDTO != null ? (IExecutionContextBean) processor.getExecutionContextService().findOne(executionContextDTO.getId()).get() : null);
        // Caller values are attached only when there is a context, the values are non-null and the
        // type is EXECUTE; other command types run without them.
        if (executionContextDTO != null && values != null && CommandType.EXECUTE.equals(commandType)) {
            command.setAsDummy(command.getConfiguration(), null, null, values);
        }
        // The command runs as a one-element list under the module's application id, and the result
        // is converted after this call returns.
        processor.getExecutionThreadService().executeSync(List.of(command), null, moduleConfigurationDTO.getApplication().getId(), null);
        // The full form carries the output messages, which are the result of the run.
        return converterFacade.convertFull(command);
    }

    @Override
    public Boolean update(long fileId) throws IOException {
        File directoryUpdatesFile = new File(directoryUpdates);
        // Read before unzipping: pruning of old jars happens only when the directory existed,
        // since a fresh directory holds only the archive's contents.
        boolean needUpdateDir = directoryUpdatesFile.exists();

        // Throws NoSuchElementException if the id was never registered or was already deleted.
        File tmpFile = processingFileGet(fileId).get();
        FileUtils.unzip(tmpFile.getAbsolutePath(), directoryUpdates, true);
        // The uploaded archive is removed once extracted.
        org.apache.commons.io.FileUtils.deleteQuietly(tmpFile);
        // group 1 is the jar name without its version suffix
        Pattern pattern = Pattern.compile("(.*?-)[.\\d]*\\.jar");
        // Example: "/upd/lib/foo-bar-1.2.jar" makes the lazy group stop at the last '-' that is
        // followed only by digits and dots, giving key "/upd/lib/foo-bar-".
        if (needUpdateDir) {
            logger.debug("update need sync dir");
            // Groups every jar by that key, so all versions of one artifact share a list.
            Map<String, List<Path>> paths = new HashMap<>();
            try (Stream<Path> s = Files.walk(directoryUpdatesFile.toPath())) {
                s.filter(path -> !Files.isDirectory(path))
                        .forEach(path -> {
                            Matcher matcher = pattern.matcher(path.toString());
                            if (matcher.find()) {
                                paths.computeIfAbsent(matcher.group(1), k -> new ArrayList<>()).add(path);
                            }
                        });
            }
            // Only keys with two or more files are pruned; after an ascending sort every entry but
            // the last, the newest version, is deleted.
            paths.values().stream()
                    .filter(pathList -> pathList.size()>1)
                    .forEach(l-> {
                        l.sort(SystemFacadeImpl::compareJarVersions);
                        for (int i=0;i<l.size()-1;i++){
                            try {
                                Path path = l.get(i);
                                logger.debug("delete oldest file {}", path.toString());
                                Files.delete(path);
                            }catch (Exception e){
                                logger.warn("error", e);
                            }
                        }
                    });
        }

        // Lists each jar prefix relative to the update directory with backslashes and a "*.jar"
        // wildcard, e.g. "/upd/lib/foo-1.2.jar" gives "lib\foo-*.jar".
        File file1 = new File(directoryUpdatesFile, "delete.txt");
        String parentPathString = file1.getParentFile().toPath().toString();
        createDeleteFile(file1, pattern, path -> {
            // The +1 drops the separator after the directory path.
            path = path.substring(parentPathString.length()+1);
            return path.replace(File.separator, "\\") + "*.jar";
        });


        // Same list with forward slashes and ".*.jar", e.g. "lib/foo-.*.jar".
        File file2 = new File(directoryUpdatesFile, "delete2.txt");
        String parentPathString2 = file2.getParentFile().toPath().toString();
        createDeleteFile(file2, pattern, path -> {
            path = path.substring(parentPathString2.length()+1);
            return path.replace(File.separator, "/") + ".*.jar";
        });

        return true;
    }

    /**
     * Takes the text after the last '-', drops ".jar" and splits on dots: "foo-1.10.2.jar" gives
     * ["1", "10", "2"].
     */
    private static String[] jarVersion(Path path) {
        String name = path.getFileName().toString();
        return name.substring(name.lastIndexOf('-') + 1).replaceFirst("\\.jar$", "").split("\\.");
    }

    /**
     * Compares numeric components as strings without parsing, so long numbers cannot overflow.
     * Leading zeros are stripped, a longer digit string is larger and equal lengths compare
     * lexically: "1.10" is newer than "1.9" because "10" is longer than "9". A missing component
     * and "0" both become "", so 1.2 and 1.2.0 tie.
     */
    private static int compareJarVersions(Path a, Path b) {
        String[] va = jarVersion(a);
        String[] vb = jarVersion(b);
        for (int i = 0; i < Math.max(va.length, vb.length); i++) {
            String sa = i < va.length ? va[i].replaceFirst("^0+", "") : "";
            String sb = i < vb.length ? vb[i].replaceFirst("^0+", "") : "";
            int c = sa.length() != sb.length() ? Integer.compare(sa.length(), sb.length()) : sa.compareTo(sb);
            if (c != 0) {
                return c;
            }
        }
        // Ties fall back to file name, which keeps the order deterministic.
        return a.getFileName().toString().compareTo(b.getFileName().toString());
    }

    /**
     * Merges the lines already in the file with one transformed prefix per jar now in its
     * directory. The old file is deleted before the walk, and previous entries keep their place at
     * the front. With no prior file and no jars, the file gets just a newline.
     */
    private void createDeleteFile(File file, Pattern pattern, Function<String, String> transformer) throws IOException {
        List<String> paths = new LinkedList<>();
        if (file.exists()) {
            paths.addAll(Files.readAllLines(file.toPath()));
            org.apache.commons.io.FileUtils.deleteQuietly(file);
        }

        try (Stream<Path> s = Files.walk(file.getParentFile().toPath())) {
            s.filter(path -> !Files.isDirectory(path))
                    .map(path -> {
                        Matcher matcher = pattern.matcher(path.toString());
                        if (matcher.find()) {
                            return matcher.group(1);
                        }
                        return null;
                    })
                    .filter(Objects::nonNull)
                    .map(transformer)
                    .forEach(paths::add);
        }
        // distinct keeps the first occurrence, so repeated prefixes from several versions appear
        // once.
        Files.writeString(file.toPath(), paths.stream().distinct().collect(Collectors.joining(System.lineSeparator())) + "\n");
    }


    @Override
    public Long getUsedMemory() {
        // Heap currently allocated minus its free part, not the maximum heap size.
        return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
    }

    @Override
    public void freeMemory() {
        // The command cache is cleared only when no application work is executing and the
        // execution thread service holds no work; the shape cache is always cleared.
        if (applicationService.getAllWork().stream().noneMatch(applicationService::isExecute)
                && processor.getExecutionThreadService().getAllWorks().isEmpty()) {
            processor.getCommandService().cleanCache();
        }
        shapeService.cleanCache();
        // System.gc is only a request to the JVM.
        System.gc();
    }

    @Override
    public Map<String, Long> readLog(Long position) throws IOException {
        // Resolved against the process working directory.
        File file = new File("server.log");
        StringBuilder sb = new StringBuilder();
        try (FileInputStream fis = new FileInputStream(file)) {
            try (InputStreamReader isr = new InputStreamReader(fis)) {
                try (BufferedReader br = new BufferedReader(isr)) {

                    // A position past the end (a new log file) reads from the start; the end
                    // itself gives no text.
                    if (position != null && position <= file.length()) {
                        fis.getChannel().position(position);
                    }

                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                        sb.append('\n');
                    }

                    // Single-entry map from the text read to the channel offset after it; the
                    // caller passes that offset back as the next position to receive only new
                    // lines.
                    return Map.of(sb.toString(), fis.getChannel().position());
                }
            }
        }
    }

    @Override
    public double getProcessCpuLoad() {
        OperatingSystemMXBean osBean = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);
        // Falls back to 0 when the platform bean is unavailable.
        return osBean != null ? osBean.getProcessCpuLoad() : 0;
    }

    @Override
    public double getSystemCpuLoad() {
        OperatingSystemMXBean osBean = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);
        return osBean != null ? osBean.getSystemCpuLoad() : 0;
    }

    @Override
    public ru.garmebex.remote.api.dto.enumeration.OsType getOs() {
        // Maps by constant name; valueOf throws IllegalArgumentException if the remote enum lacks
        // that name.
        return ru.garmebex.remote.api.dto.enumeration.OsType.valueOf(os.name());
    }

    @Override
    public ru.garmebex.remote.api.dto.enumeration.ArchType getArch() {
        return ru.garmebex.remote.api.dto.enumeration.ArchType.valueOf(arch.name());
    }

    @Override
    public Long processingFileCreate(String prefix, String suffix) {
        try {
            // Created in the default temporary directory; any failure is logged and null returned
            // instead of an id.
            File tempFile = File.createTempFile(prefix, suffix);
            return processingFilePut(tempFile);
        } catch (Exception e) {
            logger.warn("error", e);
            return null;
        }
    }

    @Override
    public Long processingFilePut(File file) {
        if (file == null) {
            return null;
        }
        try {
            // Registered for deletion at normal JVM exit, so files never deleted explicitly do not
            // outlive the process.
            file.deleteOnExit();
            long fileId = fileIdGenerator.incrementAndGet();
            processingFiles.put(fileId, file);
            return fileId;
        } catch (Exception e) {
            logger.warn("error", e);
            return null;
        }
    }

    @Override
    public boolean processingFileAppend(long id, byte[] part) {
        try {
            File file = processingFiles.get(id);
            if (file == null || !file.exists()) {
                return false;
            }
            // Opens in append mode, so each part lands after the previous one and chunks must be
            // sent in order.
            try (FileOutputStream fos = new FileOutputStream(file, true)) {
                fos.write(part);
                return true;
            }
        } catch (Exception e) {
            logger.warn("error", e);
            return false;
        }
    }

    @Override
    public byte[] processingFileRead(long id, long start, int count) {
        try {
            File file = processingFiles.get(id);
            if (file == null || !file.exists()) {
                return null;
            }
            try (FileInputStream fis = new FileInputStream(file)) {
                // readNBytes returns fewer than count bytes near the end of the file and an empty
                // array when start is at or past it.
                fis.skip(start);
                return fis.readNBytes(count);
            }
        } catch (Exception e) {
            logger.warn("error", e);
            return null;
        }
    }

    @Override
    public long processingFileSize(long id) {
        try {
            File file = processingFiles.get(id);
            if (file == null || !file.exists()) {
                // -1 distinguishes an unknown or vanished file from an empty one, which returns 0.
                return -1;
            }
            return file.length();
        } catch (Exception e) {
            logger.warn("error", e);
            return -1;
        }
    }

    @Override
    public boolean processingFileDelete(long id) {
        try {
            // The id is dropped from the map even when the file is already gone from disk, so
            // later calls with it fail.
            File file = processingFiles.remove(id);
            if (file == null || !file.exists()) {
                return false;
            }
            return file.delete();
        } catch (Exception e) {
            logger.warn("error", e);
            return false;
        }
    }

    @Override
    public Optional<File> processingFileGet(long id) {
        // Empty for unknown or deleted ids; a present file may still be missing on disk.
        return Optional.ofNullable(processingFiles.get(id));
    }

    @Override
    public Object valueUtilsCreateObjectVariableFromString(ValueType type, String str) {
        return ValueUtils.createObjectVariableFromString(type, str);
    }

    @Override
    public String valueUtilsToString(IValue value) {
        return ValueUtils.toString(value);
    }
}
