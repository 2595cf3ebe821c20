/*
 * Contract between the core and a plug-in module loader. A provider is first prepared with init,
 * and returning false drops it. isSupported then decides whether it takes a given module.
 * loadModule registers a module under a name, getInstance creates objects of it, and unloadModule
 * forgets the name. In JavaModuleLoaderProvider, loading an existing name replaces the earlier
 * module.
 */
package ru.garmebex.spi;

import java.io.File;

import ru.garmebex.api.module.Module;
import ru.garmebex.processor.enumeration.ArchType;
import ru.garmebex.processor.enumeration.OsType;

/**
 * Loads plug-in modules of one provider type (the {@code provider} of a module's properties.xml).
 * Implementations are found with {@link java.util.ServiceLoader}.
 */
public interface ModuleLoaderProvider {
    /**
     * Prepares the provider; false leaves it out.
     *
     * @param providersFolder folder of the providers' own files
     * @param lazy            whether the provider may load its own parts on first use
     */
    boolean init(File providersFolder, OsType os, ArchType arch, Boolean lazy) throws Exception;

    /**
     * The provider's name; JavaModuleLoaderProvider returns its provider type.
     */
    String getName();

    /**
     * Whether modules of this provider type, system and architecture can be loaded here; os and
     * arch may be null, meaning any.
     */
    boolean isSupported(String providerType, OsType os, ArchType arch);

    /**
     * Loads a module unpacked in homeDirectory under its name, with className as its entry point.
     */
    void loadModule(String name, String className, String providerType, OsType os, ArchType arch, File homeDirectory) throws Exception;

    /**
     * An instance of a loaded module.
     */
    Module getInstance(String name);

    /**
     * Forgets a loaded module.
     */
    void unloadModule(String name);
}
