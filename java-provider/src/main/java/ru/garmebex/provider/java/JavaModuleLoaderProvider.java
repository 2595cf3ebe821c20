/*
 * Loader for modules of provider type JAVA. init records this machine's system and architecture,
 * which isSupported compares against a module's targets. loadModule collects every jar under the
 * module folder into a new URLClassLoader and checks the entry class. It then registers the class
 * and its loader under the module name, replacing any earlier module of that name. getInstance
 * builds a new object from the stored class on each call, and unloadModule forgets the class and
 * closes its loader.
 */
package ru.garmebex.provider.java;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.garmebex.api.module.Module;
import ru.garmebex.processor.enumeration.ArchType;
import ru.garmebex.processor.enumeration.OsType;
import ru.garmebex.spi.ModuleLoaderProvider;

/**
 * Loads modules of provider type JAVA: the jars anywhere in a module's unpacked folder, in a class
 * loader of their own whose parent is the thread's context class loader at load time (the core
 * sets it to a loader that shows the module only JDK and ru.garmebex classes). The module's
 * className is a public class with a public no-argument constructor implementing Module.
 */
public class JavaModuleLoaderProvider implements ModuleLoaderProvider {
    private static final String TYPE = "JAVA";

    /**
     * Both maps are keyed by module name and change together in loadModule and unloadModule, so a
     * name has a loader exactly when it has a class.
     */
    private final Map<String, Class<? extends Module>> modules = new ConcurrentHashMap<>();
    private final Map<String, URLClassLoader> loaders = new ConcurrentHashMap<>();
    private OsType os;
    private ArchType arch;

    /**
     * Always returns true, so this provider is always kept.
     */
    @Override
    public boolean init(File providersFolder, OsType os, ArchType arch, Boolean lazy) {
        this.os = os;
        this.arch = arch;
        return true;
    }

    @Override
    public String getName() {
        return TYPE;
    }

    /**
     * A module built for ANY system or architecture, or for this one, is supported.
     */
    @Override
    public boolean isSupported(String providerType, OsType os, ArchType arch) {
        // A null or ANY target matches any machine. A module built for a system other than the one
        // given to init is refused.
        return TYPE.equals(providerType)
                && (os == null || os == OsType.ANY || os == this.os)
                && (arch == null || arch == ArchType.ANY || arch == this.arch);
    }

    @Override
    public void loadModule(String name, String className, String providerType, OsType os, ArchType arch, File homeDirectory) throws Exception {
        URL[] jars;
        try (Stream<Path> paths = Files.walk(homeDirectory.toPath())) {
            // Files.walk recurses into subfolders. Sorting fixes the class path order, and
            // URLClassLoader searches it in that order, so a class present in two jars comes from
            // the path that sorts first. A folder without jars gives an empty path, leaving only
            // the parent loader.
            List<Path> list = paths.filter(p -> p.toString().endsWith(".jar")).sorted().collect(Collectors.toList());
            jars = new URL[list.size()];
            for (int i = 0; i < jars.length; i++) {
                jars[i] = list.get(i).toUri().toURL();
            }
        } catch (UncheckedIOException | MalformedURLException e) {
            throw new IOException("cannot read module folder " + homeDirectory, e);
        }
        URLClassLoader loader = new URLClassLoader(name, jars, Thread.currentThread().getContextClassLoader());
        try {
            // asSubclass throws ClassCastException when the class does not implement Module.
            Class<? extends Module> moduleClass = loader.loadClass(className).asSubclass(Module.class);
            // Looking up the public no-argument constructor now makes a module without one fail at
            // load time rather than at getInstance.
            moduleClass.getConstructor();
            // The old module of this name is dropped only after the new class passed both checks,
            // so a failed reload leaves the previous module in place.
            unloadModule(name);
            modules.put(name, moduleClass);
            loaders.put(name, loader);
        } catch (Exception | LinkageError e) {
            loader.close();
            throw e;
        }
    }

    /**
     * A new instance of the loaded module.
     */
    @Override
    public Module getInstance(String name) {
        // Each call creates a separate instance from the stored class.
        Class<? extends Module> moduleClass = modules.get(name);
        if (moduleClass == null) {
            throw new IllegalArgumentException("module not loaded: " + name);
        }
        try {
            return moduleClass.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create module " + name, e);
        }
    }

    @Override
    public void unloadModule(String name) {
        // An unknown name does nothing.
        modules.remove(name);
        URLClassLoader loader = loaders.remove(name);
        if (loader != null) {
            try {
                loader.close();
            } catch (IOException ignored) {
                // the jars stay open until the loader is collected
            }
        }
    }
}
