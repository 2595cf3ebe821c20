/*
 * Decides from its type, thread id, stop and reject fields whether a command bean is an EXECUTE
 * command running now.
 */
package ru.garmebex.processor.other.utils;

import ru.garmebex.api.enumeration.CommandType;
import ru.garmebex.processor.dto.command.ICommandBean;

/**
 * Command helpers.
 */
public final class CommandUtils {
    private CommandUtils() {
    }

    /**
     * Whether an EXECUTE command is running now: a thread has taken it, and it has neither
     * finished nor been rejected. Commands read from storage carry no thread and are never
     * running.
     */
    public static boolean isWork(ICommandBean command) {
        // A null command or any non-EXECUTE type gives false.
        return command != null
                && CommandType.EXECUTE.equals(command.getType())
                && command.getThreadId() != null
                && command.getStop() == null
                && command.getReject() == null;
    }
}
