package ru.garmebex.api.tools;

import java.io.File;
import java.io.IOException;

/**
 * A module's access to its own unpacked home folder.
 */
public interface FileTool {
    /**
     * Copies the whole folder into the given one.
     */
    void extractTo(File target) throws IOException;
}
