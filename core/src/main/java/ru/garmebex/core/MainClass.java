/*
 * Parses command-line flags into a start mode, then either asks an already running instance to
 * stop over RMI or starts a core in this process. A normal start checks that the RMI port is
 * unused, deletes leftover lock files in the data directories, routes standard output and error
 * into loggers, adjusts data loading and saving, and starts CoreImpl. After that it runs an
 * execution context (optionally after a code file), runs an application by name or from a file
 * until it finishes, or stays resident behind a tray icon whose Exit item shuts everything down.
 */
package ru.garmebex.core;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.garmebex.api.enumeration.CommandType;
import ru.garmebex.core.other.utils.LoggingOutputStream;
import ru.garmebex.core.other.utils.ValueUtils;
import ru.garmebex.processor.other.exceptions.ArgumentException;
import ru.garmebex.remote.api.dto.ContainerDTO;
import ru.garmebex.remote.api.dto.app.ApplicationDTO;
import ru.garmebex.remote.api.dto.execution.ExecutionContextDTO;
import ru.garmebex.remote.api.facade.RmiFacade;
import ru.garmebex.remote.api.myrmi.RmiClientServiceImpl;

public class MainClass {

    private static Logger logger = null;

    public static void main(String[] args) throws Exception {
        //set default arg values
        boolean needStop = false;
        boolean disableRMI = false;
        boolean disableDB = false;
        boolean useLazyModuleLoad = false;
        File appFile = null;
        String appName = null;
        File codeFile = null;
        String executionContextPath = null;
        boolean dbLoadData = true;
        boolean useORM = false;
        // Stays null unless the context argument has extra "::" segments; it is passed unchanged
        // to systemFacadeExecute.
        List<Object> paramsForExecutionContext = null;
        //get arg values
        if (args != null) {
            // A queue lets an option take the following token with poll(); unknown tokens fall to
            // the default branch and are ignored. Flags only ever switch values on, so their order
            // matters only for dbLoadData, where the last execute option wins.
            LinkedList<String> strings = new LinkedList<>(Arrays.asList(args));
            String arg;
            while ((arg = strings.poll()) != null) {
                switch (arg) {
                    case "--disableRMI":
                        disableRMI = true;
                        break;
                    case "--disableDB":
                        disableDB = true;
                        break;
                    case "--useLazyModuleLoad":
                        useLazyModuleLoad = true;
                        break;
                    case "--stop":
                        needStop = true;
                        break;
                    case "--executeApp":
                        // A missing value makes poll() return null, which isBlank also treats as
                        // an error.
                        appName = strings.poll();
                        if (StringUtils.isBlank(appName)) {
                            throw new ArgumentException("wrong path for executeApp");
                        }
                        // All four execute options turn off RMI and stored-data saving and force
                        // lazy module loading. They differ only in dbLoadData: running by name or
                        // by context loads stored data, while running from a file does not.
                        disableRMI = true;
                        disableDB = true;
                        useLazyModuleLoad = true;
                        dbLoadData = true;
                        break;
                    case "--executeAppFile":
                        String appPath = strings.poll();
                        if (appPath == null) {
                            throw new ArgumentException("wrong path for executeApp");
                        }
                        appFile = new File(appPath);
                        if (!appFile.exists()) {
                            throw new ArgumentException("wrong path for executeApp");
                        }
                        disableRMI = true;
                        disableDB = true;
                        useLazyModuleLoad = true;
                        dbLoadData = false;
                        break;
                    case "--executeCode":
                        String input = strings.poll();
                        if (input == null) {
                            throw new ArgumentException("wrong code input");
                        }
                        // Expected form is codePath::a::b[::param...]. For
                        // "run.txt::root::ctx::5::x" the code file is run.txt, the context path is
                        // "root::ctx" and the params are "5" and "x", each converted by
                        // ValueUtils.fromString.
                        String[] split = input.split("::");
                        if (split.length < 3) {
                            throw new ArgumentException("wrong code input");
                        }
                        String codePath = split[0];
                        if (StringUtils.isBlank(codePath)) {
                            throw new ArgumentException("wrong path for code");
                        }
                        codeFile = new File(codePath);
                        if (!codeFile.exists()) {
                            throw new ArgumentException("wrong path for code");
                        }
                        // The context path contains its own "::" separator, so it is rebuilt from
                        // the two segments that split() separated.
                        executionContextPath = split[1] + "::" + split[2];
                        if (StringUtils.isBlank(executionContextPath)) {
                            throw new ArgumentException("wrong path for execution context");
                        }
                        if (split.length > 3) {
                            paramsForExecutionContext = Arrays.stream(Arrays.copyOfRange(split, 3, split.length))
                                    .map(ValueUtils::fromString).collect(Collectors.toList());
                        }
                        disableRMI = true;
                        disableDB = true;
                        useLazyModuleLoad = true;
                        dbLoadData = false;
                        break;
                    case "--executeContext":
                        String input2 = strings.poll();
                        if (input2 == null) {
                            throw new ArgumentException("wrong code input");
                        }
                        // Same format as --executeCode without the leading file segment:
                        // a::b[::param...].
                        String[] split2 = input2.split("::");
                        if (split2.length < 2) {
                            throw new ArgumentException("wrong code input");
                        }
                        executionContextPath = split2[0] + "::" + split2[1];
                        if (StringUtils.isBlank(executionContextPath)) {
                            throw new ArgumentException("wrong path for execution context");
                        }
                        if (split2.length > 2) {
                            paramsForExecutionContext = Arrays.stream(Arrays.copyOfRange(split2, 2, split2.length))
                                    .map(ValueUtils::fromString).collect(Collectors.toList());
                        }
                        disableRMI = true;
                        disableDB = true;
                        useLazyModuleLoad = true;
                        dbLoadData = true;
                        break;
                    case "--useORM":
                        useORM = true;
                        break;
                    default:
                        break;
                }
            }
        }
        // Loaded before branching because both the log lines and the tray icon title read from it.
        ResourceBundle messages = ResourceBundle.getBundle("messages");
        //Just stop app
        if (needStop) {
            // The stop branch reads app.properties from the working directory; if the file is
            // missing, the exception leaves main. The logger is still null at this point.
            Properties properties = new Properties();
            try (FileInputStream fis = new FileInputStream("app.properties");
                 Reader reader = new InputStreamReader(fis)
            ) {
                properties.load(reader);
            }
            // Each key falls back to the default shown when app.properties does not set it.
            int port = Integer.parseInt(properties.getProperty("rmi.port.service", "40002"));
            String login = properties.getProperty("rmi.sec.login", "user");
            String password = properties.getProperty("rmi.sec.password", "pass");
            // Connects to the running instance on the loopback address; the strings "login" and
            // "logout" are passed to the client as given.
            RmiClientServiceImpl<RmiFacade> rmiClient = new RmiClientServiceImpl<>(RmiFacade.class,
                    "127.0.0.1", port, "login", "logout", login, password, Locale.getDefault());
            RmiFacade rmiFacade = rmiClient.getInterface();
            rmiFacade.systemFacadeStop(0);
            // Waits one second after sending the stop request before main returns.
            Thread.sleep(1000);
            return;
        } else {
            //Check port available
            AppProperties appProperties = new AppProperties();
            // available() reports false when something already accepts connections on the RMI
            // port, so a second instance aborts here before touching any data files.
            if (!available("127.0.0.1", appProperties.getRmiPort())) {
                throw new IllegalAccessError("port not available");
            }
            //Check locker files
            List<File> fileLocks = List.of(new File(appProperties.getDirectoryDataModule(), "Module.lck"),
                    new File(appProperties.getDirectoryDataApplication(), "Application.lck"),
                    new File(appProperties.getDirectoryDataContainer(), "container.lck"),
                    new File(appProperties.getDirectoryDataConfiguration(), "Cfg.lck"),
                    new File(appProperties.getDirectoryDataExecutionContext(), "Context.lck"),
                    new File(appProperties.getDirectoryDataContextSource(), "Source.lck"),
                    new File(appProperties.getDirectoryDataSourceFilter(), "SourceFilter.lck"),
                    new File(appProperties.getDirectoryDataShape(), "Shape.lck"),
                    new File(appProperties.getDirectoryDataLanguage(), "Language.lck")
            );
            // Lock files that do not exist are skipped. If deleting one fails, whether it returns
            // false or throws, startup aborts with "db in use".
            for (File lockFile : fileLocks) {
                if (lockFile.exists()) {
                    try {
                        if (!lockFile.delete()) {
                            throw new IllegalAccessError("db in use");
                        }
                    } catch (Exception e) {
                        throw new IllegalAccessError("db in use");
                    }
                }
            }
            //Configure log
            logger = LogManager.getLogger(MainClass.class);
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> logger.error("Uncaught error '{}' in thread '{}'", e.getMessage(), t, e));
            // Standard output autoflushes on each line; standard error is created without
            // autoflush.
            System.setOut(new PrintStream(new LoggingOutputStream(LogManager.getLogger("SYSOUT"), Level.INFO), true));
            System.setErr(new PrintStream(new LoggingOutputStream(LogManager.getLogger("SYSERR"), Level.WARNING)));
            logger.debug("Start main");
            logger.info(messages.getString("application.name"));
            logger.info(messages.getString("copyright"));
            //configure db
            if (disableDB) {
                appProperties.setDbLoadData(dbLoadData);
                appProperties.setDbSaveData(false);
            }
            if (useLazyModuleLoad) {
                appProperties.setModulesLoadLazy(true);
            }
            //Start core
            boolean loadRmi = !disableRMI;
            // The facade is taken from the core whether or not loadRmi is set, and every later
            // step calls it in-process.
            Core core = new CoreImpl(appProperties, messages);
            core.start(loadRmi);
            //Process
            RmiFacade rmiFacade = core.getRmiFacade();
            // With no application chosen, either a context is executed once or the process stays
            // resident with a tray icon.
            if (appFile == null && appName == null) {
                if (executionContextPath != null) { //Execute code
                    if (codeFile != null) {
                        logger.info("Execute code {}", codeFile);
                        // The code file runs before the context is looked up by path. Its objects
                        // land in a root container made for the run (no stored data is loaded).
                        ContainerDTO container = rmiFacade.containerFacadeCreate(new ContainerDTO(null, null, "main", true, null));
                        rmiFacade.codeFacadeExecuteCommands(Files.readString(codeFile.toPath()), container);
                    }
                    //Execute ExecutionContext
                    ExecutionContextDTO executionContextDTO = rmiFacade.executionContextFacadeFindByPath(null, executionContextPath);
                    Thread.sleep(1000);
                    // The module configuration is fetched by the id of the context's
                    // configuration; params may be null when the argument had no extra segments.
                    rmiFacade.systemFacadeExecute(rmiFacade.moduleConfigurationFacadeFind(executionContextDTO.getConfiguration().getId()), executionContextDTO, CommandType.EXECUTE, paramsForExecutionContext);
                    rmiFacade.systemFacadeStop(0);
                    return;
                }
                //start in app
                setTrayIcon(messages.getString("application.name"), "/icon2.png", null, () -> {
                    rmiFacade.systemFacadeStop(0);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        logger.error("error", e);
                    }
                    System.exit(0);
                    return null;
                });
            } else { //Execute app
                ApplicationDTO applicationDTO = null;
                if (appFile != null) {
                    logger.info("Execute app from path {}", appFile.getAbsolutePath());
                    // The file is uploaded into a processing file named "app" with extension
                    // ".smca" in a single append, then imported from that file id.
                    byte[] bytes = FileUtils.readFileToByteArray(appFile);
                    Long fileId = rmiFacade.systemFacadeProcessingFileCreate("app", ".smca");
                    rmiFacade.systemFacadeProcessingFileAppend(fileId, bytes);
                    applicationDTO = rmiFacade.applicationFacadeImportApplication(fileId, false, null);
                    Thread.sleep(1000);
                } else if (appName != null) {
                    logger.info("Execute app {}", appName);
                    applicationDTO = rmiFacade.applicationFacadeFindByName(appName);
                }
                // applicationFacadeStart returns a run id, and the loop polls once per second
                // until the facade reports that run has finished; the system is stopped only after
                // that.
                long id = rmiFacade.applicationFacadeStart(applicationDTO);
                do {
                    Thread.sleep(1000);
                } while (rmiFacade.applicationFacadeIsExecute(applicationDTO, id));
                rmiFacade.systemFacadeStop(0);
            }
        }
    }

    /**
     * Show icon in tray.
     *
     * @param applicationName - application name
     * @param iconPath        - path to icon
     * @param displayMessage  - message
     * @param func            - supplier for stop method
     */
    private static void setTrayIcon(String applicationName, String iconPath, String displayMessage,
                                    Supplier<Object> func) {
        // Without tray support nothing is shown and no Exit item exists.
        if (!SystemTray.isSupported()) {
            return;
        }
        PopupMenu trayMenu = new PopupMenu();
        MenuItem item = new MenuItem("Exit");
        item.addActionListener(event -> {
            //RMI stop
            func.get();
        });
        trayMenu.add(item);
        // The icon path is resolved as a classpath resource relative to MainClass.
        URL imageURL = MainClass.class.getResource(iconPath);
        Image icon = Toolkit.getDefaultToolkit().getImage(imageURL);
        TrayIcon trayIcon = new TrayIcon(icon, applicationName, trayMenu);
        trayIcon.setImageAutoSize(true);
        SystemTray tray = SystemTray.getSystemTray();
        try {
            // A failure to add the icon is only logged; the method still goes on to the balloon
            // message.
            tray.add(trayIcon);
        } catch (AWTException e) {
            logger.error("error", e);
        }
        // The only call in main passes null, so no balloon appears there.
        if (StringUtils.isNotBlank(displayMessage)) {
            trayIcon.displayMessage(applicationName, displayMessage, TrayIcon.MessageType.INFO);
        }
    }

    /**
     * Check that the port is free.
     */
    private static boolean available(String address, int port) {
        // A successful connect within 1000 ms means something listens, so the port counts as
        // taken; any IOException, such as refusal or timeout, counts as free.
        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(address, port), 1000);
            return false;
        } catch (IOException ignored) {
            return true;
        }
    }
}
