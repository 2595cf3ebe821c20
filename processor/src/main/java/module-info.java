/**
 * The execution engine and the types the core compiles against.
 */
module ru.garmebex.processor {
    requires transitive ru.garmebex.api;

    exports ru.garmebex.processor.enumeration;
}
