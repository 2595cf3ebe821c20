/*
 * Wraps either a folder on disk or a commons-vfs folder, depending on the constructor. extractTo
 * picks the branch by whichever field is non-null. The vfs branch copies the tree recursively
 * through copyChildren, keeping the normalised target as the fixed root that every written path
 * must stay inside.
 */
package ru.garmebex.core.other.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileType;

import ru.garmebex.api.tools.FileTool;

/**
 * A folder that can be copied elsewhere: either a folder on disk (a module's unpacked home) or a
 * folder inside an archive opened through commons-vfs (a work directory in an application or
 * container archive). Exactly one of the two sources is set.
 */
public class FileToolImpl implements FileTool {

    /**
     * Null when the tool was built from a FileObject.
     */
    private final File directory;
    /**
     * Null when the tool was built from a File.
     */
    private final FileObject fileObject;

    public FileToolImpl(File directory) {
        this.directory = directory;
        this.fileObject = null;
    }

    public FileToolImpl(FileObject fileObject) {
        this.directory = null;
        this.fileObject = fileObject;
    }

    /**
     * Copies the content of the folder into target, which is created if missing. Existing files
     * with the same names are replaced; other files in target stay.
     */
    @Override
    public void extractTo(File target) throws IOException {
        if (directory != null) {
            // A missing path, or a path that is not a folder, fails before target is touched.
            if (!directory.isDirectory()) {
                throw new FileNotFoundException(directory.getPath());
            }
            // commons-io creates target and overwrites files of the same name.
            org.apache.commons.io.FileUtils.copyDirectory(directory, target);
        } else if (fileObject != null) {
            // Absolute and normalised, so the startsWith checks compare paths in the same form as
            // the resolved children.
            Path targetPath = target.toPath().toAbsolutePath().normalize();
            Files.createDirectories(targetPath);
            copyChildren(fileObject, targetPath, targetPath);
        } else {
            throw new FileNotFoundException("no folder");
        }
    }

    private void copyChildren(FileObject folder, Path targetFolder, Path root) throws IOException {
        for (FileObject child : folder.getChildren()) {
            // A base name such as ".." normalises to a path above targetFolder and fails the check
            // below.
            Path target = targetFolder.resolve(child.getName().getBaseName()).normalize();
            // Names come from an archive, so a name that would leave the target is refused.
            if (!target.startsWith(root)) {
                throw new IOException(String.format("%s is outside of the target folder", child.getName()));
            }
            // Children that are neither a folder nor a file are skipped without error.
            if (child.getType() == FileType.FOLDER) {
                Files.createDirectories(target);
                copyChildren(child, target, root);
            } else if (child.getType() == FileType.FILE) {
                try (InputStream is = child.getContent().getInputStream()) {
                    Files.copy(is, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
