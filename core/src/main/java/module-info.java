/**
 * Declares the core module: it reads the platform, project and third-party modules listed, exports
 * three packages, and, being open, lets any of its packages be reflected into at runtime,
 * including those it does not export.
 */
open module ru.garmebex.core {

    requires ru.garmebex.api;
    requires ru.garmebex.remote.api;
    requires ru.garmebex.modulespi;

    requires ru.seits.utils.fsm;
    requires javax.el;
    requires java.validation;
    requires org.hibernate.validator;
    requires java.sql;
    requires org.apache.logging.log4j;
    requires org.apache.commons.lang3;
    requires commons.vfs2;
    requires commons.beanutils;


    requires org.apache.commons.io;
    requires java.annotation;
    requires java.xml.bind;
    requires com.sun.xml.bind;
    requires java.management;
    requires jdk.unsupported;
    requires jdk.httpserver;

    requires java.instrument;
    requires java.rmi;
    requires java.desktop;

    requires ru.seits.projects.LinearDB;
    requires ru.garmebex.utils;
    requires org.json;
    requires org.apache.commons.collections4;
    requires jdk.management;
    requires ru.garmebex.processor;

    requires java.compiler;
    requires commons.logging;
    requires java.scripting;
    // Needed at compile time only; the module need not be present at runtime.
    requires static lombok;

    exports ru.garmebex.core;
    exports ru.garmebex.core.other.utils;
    exports ru.garmebex.core.other.utils.xmladapter;

    // Lets code in this module look up ModuleLoaderProvider implementations through ServiceLoader.
    uses ru.garmebex.spi.ModuleLoaderProvider;
}
