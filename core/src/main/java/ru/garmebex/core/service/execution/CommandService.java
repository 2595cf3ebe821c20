/*
 * Adds init, stop, clean and sync lifecycle calls to the command tools it extends.
 */
package ru.garmebex.core.service.execution;

import ru.garmebex.processor.ext.CommandExtTools;

public interface CommandService extends CommandExtTools {

    void init();

    void stop();

    void clean();

    void sync();

}
