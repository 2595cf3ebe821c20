/**
 * Types shared between the system core, its execution engine and the plug-in modules.
 */
module ru.garmebex.api {
    exports ru.garmebex.api.enumeration;
    exports ru.garmebex.api.dto;
    exports ru.garmebex.api.module;
    exports ru.garmebex.api.tools;
}
