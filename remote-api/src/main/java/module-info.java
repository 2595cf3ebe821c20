/**
 * The remote face of the system core: the facade remote clients call, the DTOs and enums it
 * carries, the validation groups, version comparison and the RMI client.
 */
module ru.garmebex.remote.api {
    requires transitive ru.garmebex.api;
    // java.awt.Point and java.awt.Color are fields of the shape DTOs.
    requires transitive java.desktop;
    requires transitive java.rmi;
    requires static lombok;

    exports ru.garmebex.remote.api.facade;
    exports ru.garmebex.remote.api.dto;
    exports ru.garmebex.remote.api.dto.app;
    exports ru.garmebex.remote.api.dto.cfg;
    exports ru.garmebex.remote.api.dto.execution;
    exports ru.garmebex.remote.api.dto.execution.filter;
    exports ru.garmebex.remote.api.dto.graphics;
    exports ru.garmebex.remote.api.dto.module;
    exports ru.garmebex.remote.api.dto.utils;
    exports ru.garmebex.remote.api.dto.enumeration;
    exports ru.garmebex.remote.api.enumeration;
    exports ru.garmebex.remote.api.validation;
    exports ru.garmebex.remote.api.tool;
    exports ru.garmebex.remote.api.myrmi;
}
