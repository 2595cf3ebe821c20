/*
 * Snapshot of a java.io.File taken once in the constructor. Its fields are final with getters
 * only, so later changes on disk do not show in it.
 */
package ru.garmebex.remote.api.dto;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

import lombok.Getter;

/**
 * A file or folder of a configuration work directory as the server saw it when listing. Only the
 * file's own name is kept, not the server's path.
 */
@Getter
public class FileDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final boolean directory;
    /**
     * Length in bytes; 0 for a folder.
     */
    private final long size;
    private final Date lastModified;

    public FileDTO(File file) {
        this.name = file.getName();
        this.directory = file.isDirectory();
        // File.length is unspecified for a directory, so folders are pinned to 0 instead of
        // whatever the platform reports.
        this.size = file.isDirectory() ? 0 : file.length();
        // File.lastModified returns 0 for a missing file or on an I/O error, so such an entry
        // shows the epoch time.
        this.lastModified = new Date(file.lastModified());
    }
}
