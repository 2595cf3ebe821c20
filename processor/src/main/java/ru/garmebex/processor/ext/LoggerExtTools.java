package ru.garmebex.processor.ext;

/**
 * Logging of the processor and the modules it runs, under a caller-given class. msg may hold {}
 * placeholders filled by args.
 */
public interface LoggerExtTools {
    void error(Class<?> cls, String msg, Object... args);

    void warn(Class<?> cls, String msg, Object... args);

    void info(Class<?> cls, String msg, Object... args);

    void debug(Class<?> cls, String msg, Object... args);

    void trace(Class<?> cls, String msg, Object... args);
}
