/**
 * Helpers shared by the core and plug-in modules.
 */
module ru.garmebex.utils {
    requires transitive ru.garmebex.api;

    exports ru.garmebex.smc.utils;
}
