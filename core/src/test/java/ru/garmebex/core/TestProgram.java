/*
 * Runs the program under test as a separate java process and gives tests the tools around it. A
 * constructor prepares the working folder. start launches the resident program and waits for its
 * RMI port, and client hands out remote facades. close ends those clients, then stops the process
 * and kills it if needed. launch and run also serve one-shot runs with options such as --stop,
 * whose output joins the same console.txt, while module and upload build and send the byte
 * packages the program accepts.
 */
package ru.garmebex.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.garmebex.remote.api.facade.RmiFacade;
import ru.garmebex.remote.api.myrmi.RmiClientServiceImpl;

/**
 * The program as a user starts it: a separate java process on the runtime jars of the build, in a
 * working folder of its own that holds app.properties (with a free RMI port) and the sample module
 * in smcm/.
 */
public class TestProgram implements AutoCloseable {
    /**
     * These paths resolve against the working folder of the test JVM, so the tests must run in the
     * core module, with the runtime jars in target/lib and the sample module built beside it.
     */
    static final Path LIB = Path.of("target", "lib").toAbsolutePath();
    static final Path SUM_MODULE = Path.of("..", "examples", "sum-module", "target", "sum.smcm").toAbsolutePath();
    static final Path SUM_JAR = Path.of("..", "examples", "sum-module", "target", "sum-module-1.0.0.jar").toAbsolutePath();

    /**
     * Tests read dir for server.log and Updates; every client connects to port.
     */
    final Path dir;
    final int port;
    /**
     * Every client handed out is kept so close can end it before the program stops.
     */
    private final List<RmiClientServiceImpl<RmiFacade>> clients = new ArrayList<>();
    /**
     * Set only by start; while it is null, stop and close have nothing to stop.
     */
    private Process resident;

    /**
     * A fresh working folder; extra lines go into its app.properties.
     */
    public TestProgram(String... properties) throws IOException {
        this(Files.createTempDirectory("program"), freePort(), properties);
    }

    /**
     * A working folder of its own or another run's, on the given port.
     */
    public TestProgram(Path dir, int port, String... properties) throws IOException {
        this.dir = dir;
        this.port = port;
        // The port line always comes first, the extra lines follow in the given order, and any
        // app.properties from an earlier run is replaced.
        List<String> lines = new ArrayList<>(List.of("rmi.port.service=" + port));
        lines.addAll(List.of(properties));
        Files.write(dir.resolve("app.properties"), lines);
        Files.createDirectories(dir.resolve("smcm"));
        // REPLACE_EXISTING lets a second TestProgram reuse a folder that already holds the module.
        Files.copy(SUM_MODULE, dir.resolve("smcm").resolve("sum.smcm"), StandardCopyOption.REPLACE_EXISTING);
    }

    static int freePort() throws IOException {
        // Port 0 lets the system pick a free port; the socket closes on return so the program can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Starts the program with the given options and does not wait for it.
     */
    public Process launch(String... args) throws IOException {
        // The java of the test JVM runs the program from the module path LIB, starting MainClass
        // of module ru.garmebex.core; the extra args follow.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-p", LIB.toString(), "--add-modules", "ALL-MODULE-PATH", "-m", "ru.garmebex.core/ru.garmebex.core.MainClass"));
        command.addAll(List.of(args));
        // The program works in dir, so it reads the app.properties and smcm written there; output
        // and errors are merged and appended, so console.txt gathers every launch in this folder.
        return new ProcessBuilder(command).directory(dir.toFile())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(dir.resolve("console.txt").toFile()))
                .start();
    }

    /**
     * Runs the program with the given options until it ends, and returns its exit code.
     */
    public int run(String... args) throws IOException, InterruptedException {
        Process process = launch(args);
        // After 90 s the process is killed, and the console text goes into the exception.
        if (!process.waitFor(90, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IllegalStateException("program did not end: " + console());
        }
        return process.exitValue();
    }

    /**
     * Starts the resident program (with the given options) and waits until its RMI port answers.
     */
    public TestProgram start(String... args) throws IOException, InterruptedException {
        // The port is tried every 200 ms; a dead process or 90 s without an answer ends the wait
        // with the console text.
        resident = launch(args);
        long end = System.currentTimeMillis() + 90_000;
        while (!listening()) {
            if (!resident.isAlive() || System.currentTimeMillis() > end) {
                throw new IllegalStateException("program did not start: " + console());
            }
            Thread.sleep(200);
        }
        return this;
    }

    public boolean listening() {
        try (Socket socket = new Socket()) {
            // A connection within 500 ms counts as ready; any IOException, refused or timed out,
            // means not yet.
            socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A remote client logged in with the given credentials (on its first call).
     */
    public RmiFacade client(String login, String password) {
        // Each call makes a new client for this program's port in English locale.
        RmiClientServiceImpl<RmiFacade> client = new RmiClientServiceImpl<>(RmiFacade.class, "127.0.0.1", port,
                "login", "logout", login, password, Locale.ENGLISH);
        clients.add(client);
        return client.getInterface();
    }

    /**
     * A remote client with the default credentials of app.properties.
     */
    public RmiFacade client() {
        return client("user", "pass");
    }

    public Process resident() {
        return resident;
    }

    /**
     * Stops the resident program with --stop and waits until it has ended.
     */
    public void stop() throws IOException, InterruptedException {
        // Nothing to do if start never ran or the process has already ended.
        if (resident == null || !resident.isAlive()) {
            return;
        }
        // A second process with --stop asks the resident one to end; run waits up to 90 s for that
        // process, then the resident gets 60 s more.
        run("--stop");
        if (!resident.waitFor(60, TimeUnit.SECONDS)) {
            throw new IllegalStateException("program did not stop: " + console());
        }
    }

    public String log() throws IOException {
        File log = dir.resolve("server.log").toFile();
        // A missing file gives an empty string, so this works even before the program has written
        // anything.
        return log.exists() ? Files.readString(log.toPath()) : "";
    }

    public String console() throws IOException {
        File console = dir.resolve("console.txt").toFile();
        return console.exists() ? Files.readString(console.toPath()) : "";
    }

    @Override
    public void close() throws Exception {
        // Clients are closed first, while the program can still answer; their failures are
        // ignored.
        for (RmiClientServiceImpl<RmiFacade> client : clients) {
            try {
                client.close();
            } catch (Exception ignored) {
                // the program may be gone already
            }
        }
        if (resident != null && resident.isAlive()) {
            try {
                stop();
            } finally {
                // In finally, so the process ends even when stop throws; on a process that has
                // already ended it has no effect.
                resident.destroyForcibly();
            }
        }
    }

    /**
     * A module package (.smcm) around the sample jar, whose properties.xml holds the given elements
     * (at least uuid, provider and ver) after an author, apiVer 1.0 and the sample's className.
     */
    static byte[] module(String elements) throws IOException {
        // The caller's elements come after className, so properties.xml holds author, apiVer and
        // className followed by them.
        String properties = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<properties><author>Test</author>"
                + "<apiVer>1.0</apiVer><className>example.sum.SumModule</className>" + elements + "</properties>";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // properties.xml is written first, then the sample jar under its own file name.
            zip.putNextEntry(new ZipEntry("properties.xml"));
            zip.write(properties.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry(SUM_JAR.getFileName().toString()));
            zip.write(Files.readAllBytes(SUM_JAR));
        }
        return bytes.toByteArray();
    }

    /**
     * Sends the bytes to the program as a new processing file and returns its id.
     */
    static long upload(RmiFacade facade, byte[] data) {
        long id = facade.systemFacadeProcessingFileCreate("upload", ".tmp");
        // The whole package goes in one append; a false result means the program refused it, and
        // the exception ends the test there.
        if (!facade.systemFacadeProcessingFileAppend(id, data)) {
            throw new IllegalStateException("upload refused");
        }
        return id;
    }
}
