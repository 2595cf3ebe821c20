/**
 * The module loader for plug-in modules of provider type JAVA.
 */
module ru.garmebex.provider.java {
    requires ru.garmebex.modulespi;

    provides ru.garmebex.spi.ModuleLoaderProvider with ru.garmebex.provider.java.JavaModuleLoaderProvider;
}
