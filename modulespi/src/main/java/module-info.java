/**
 * The service interface through which the core finds module loaders.
 */
module ru.garmebex.modulespi {
    requires transitive ru.garmebex.api;
    requires transitive ru.garmebex.processor;

    exports ru.garmebex.spi;
}
