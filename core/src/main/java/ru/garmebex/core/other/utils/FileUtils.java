/*
 * Static helpers over java.nio and java.util.zip that share no state. unzip reads every entry name
 * before writing anything, using resolveInside both to check and to locate entries. The zip
 * writers expect the caller to own and close the ZipOutputStream. zipFileOrDirectory recurses with
 * the entry name it built as the next basePath.
 */
package ru.garmebex.core.other.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * File and zip helpers. Not to be confused with commons-io FileUtils, which callers name in full.
 */
public class FileUtils {

    private FileUtils() {
    }

    /**
     * Extracts every entry of the zip into destDir (created if missing) and returns destDir. With
     * overwrite false an existing file is kept as it is. An entry whose path leads outside destDir,
     * such as "../x" or an absolute path, throws IOException before anything is written, so an
     * archive is either refused or extracted whole.
     */
    public static File unzip(String zipPath, String destDir, boolean overwrite) throws IOException {
        File dest = new File(destDir);
        // Absolute and normalised, so the prefix test in resolveInside is made on a comparable
        // form.
        Path destPath = dest.toPath().toAbsolutePath().normalize();
        try (ZipFile zipFile = new ZipFile(zipPath)) {
            // Collected into a list so the entries can be walked twice: once to check them all,
            // then once to write.
            List<? extends ZipEntry> entries = zipFile.stream().collect(Collectors.toList());
            for (ZipEntry entry : entries) {
                // Only the check matters here. Any bad name throws before the destination folder
                // is even created.
                resolveInside(destPath, entry.getName());
            }
            Files.createDirectories(destPath);
            for (ZipEntry entry : entries) {
                Path target = resolveInside(destPath, entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                    continue;
                }
                // Zips may omit directory entries, so each file's parent folder is created on
                // demand.
                Files.createDirectories(target.getParent());
                if (!overwrite && Files.exists(target)) {
                    continue;
                }
                try (InputStream is = zipFile.getInputStream(entry)) {
                    // REPLACE_EXISTING is needed because Files.copy otherwise fails on an existing
                    // file. It is reached only when overwrite is true or the file is missing.
                    Files.copy(is, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return dest;
    }

    private static Path resolveInside(Path destPath, String entryName) throws IOException {
        // With destination /d, "../x" normalises to /x and is refused, while "a/../b" gives /d/b
        // and is accepted.
        Path target = destPath.resolve(entryName).normalize();
        if (!target.startsWith(destPath)) {
            throw new IOException(String.format("zip entry %s is outside of the target folder", entryName));
        }
        return target;
    }

    /**
     * Reads one entry of a zip as text. A missing entry throws FileNotFoundException.
     */
    public static String readFileAsTextInZip(String zipPath, String entryName, String charsetName) throws IOException {
        try (ZipFile zipFile = new ZipFile(zipPath)) {
            // The name must match exactly, folders included, for example "dir/file.txt".
            ZipEntry entry = zipFile.getEntry(entryName);
            if (entry == null) {
                throw new FileNotFoundException(String.format("%s not found in %s", entryName, zipPath));
            }
            try (InputStream is = zipFile.getInputStream(entry)) {
                // The whole entry is held in memory. An unknown charsetName throws from
                // Charset.forName.
                return new String(is.readAllBytes(), Charset.forName(charsetName));
            }
        }
    }

    /**
     * Writes the whole stream into the file, replacing its content, and closes the stream.
     */
    public static void writeToFile(File file, InputStream inputStream) throws IOException {
        // The method takes ownership of the stream: it is closed even if the copy fails.
        try (InputStream is = inputStream) {
            Files.copy(is, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static void zipFile(ZipOutputStream out, String entryName, byte[] data) throws IOException {
        // putNextEntry throws ZipException if the stream already holds an entry with this name.
        out.putNextEntry(new ZipEntry(entryName));
        out.write(data);
        out.closeEntry();
    }

    /**
     * Adds a file, or a folder with everything below it, under the folder basePath of the zip.
     * basePath is a configuration path: its "::" separators become "__" in the folder name,
     * because "::" cannot be part of a file name and the importer maps "__" back to "::". For
     * example, file data.txt with basePath "sub::cfg" becomes the entry "sub__cfg/data.txt".
     */
    public static void zipFileOrDirectory(ZipOutputStream out, File file, String basePath) throws IOException {
        String entryName = basePath.replace("::", "__") + "/" + file.getName();
        if (file.isDirectory()) {
            // The trailing "/" marks a directory entry, so empty folders are kept in the zip.
            out.putNextEntry(new ZipEntry(entryName + "/"));
            out.closeEntry();
            // listFiles returns null when the folder cannot be listed. Its children are then
            // skipped.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // The entry name built here becomes the children's basePath, so each child is
                    // placed one folder deeper.
                    zipFileOrDirectory(out, child, entryName);
                }
            }
        } else {
            out.putNextEntry(new ZipEntry(entryName));
            // Files.copy leaves out open, so the entry can be closed and the stream reused.
            Files.copy(file.toPath(), out);
            out.closeEntry();
        }
    }

    /**
     * Every file and folder below dir, dir itself first. The paths start with dir as given, so
     * they can be relativized against dir.toPath(). A folder that cannot be walked gives an empty
     * list.
     */
    public static List<Path> getAllPaths(File dir) {
        // The stream is closed by try-with-resources, which releases the open directory handles.
        try (Stream<Path> s = Files.walk(dir.toPath())) {
            return s.collect(Collectors.toList());
        } catch (IOException e) {
            // The empty list is immutable.
            return List.of();
        }
    }
}
