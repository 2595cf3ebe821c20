/**
 * The execution engine and the types the core compiles against.
 */
module ru.garmebex.processor {
    // Any module that reads this one also reads ru.garmebex.api without declaring it.
    requires transitive ru.garmebex.api;

    // Other modules can use only the packages listed here. ru.garmebex.processor.service.impl,
    // which holds the command service, is not exported.
    exports ru.garmebex.processor;
    exports ru.garmebex.processor.dto;
    exports ru.garmebex.processor.dto.cfg;
    exports ru.garmebex.processor.dto.cfg.filter;
    exports ru.garmebex.processor.dto.command;
    exports ru.garmebex.processor.dto.executions;
    exports ru.garmebex.processor.dto.module;
    exports ru.garmebex.processor.enumeration;
    exports ru.garmebex.processor.ext;
    exports ru.garmebex.processor.other.events;
    exports ru.garmebex.processor.other.exceptions;
    exports ru.garmebex.processor.other.utils;
    exports ru.garmebex.processor.service;
    exports ru.garmebex.processor.service.cfg;
    exports ru.garmebex.processor.service.command;
    exports ru.garmebex.processor.service.process;
    exports ru.garmebex.processor.service.thread;
}
