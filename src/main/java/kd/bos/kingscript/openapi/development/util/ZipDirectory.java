/*
 * Walks a folder for regular files and writes them into a zip created in the folder's parent.
 * Entries are named by their path relative to the folder, and an existing file of that name is
 * overwritten.
 */
package kd.bos.kingscript.openapi.development.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips the files under a folder, with paths relative to it, into a file beside the folder.
 */
public class ZipDirectory {

    public static File gen(File dir, String zipName) throws IOException {
        File zipFile = new File(dir.getAbsoluteFile().getParentFile(), zipName);
        Path root = dir.toPath();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            // Only regular files are kept, so empty folders leave no entry in the zip.
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (Path file : files) {
                // Separators become '/', so sub\a.ts on Windows becomes the entry sub/a.ts.
                zip.putNextEntry(new ZipEntry(root.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
        return zipFile;
    }
}
