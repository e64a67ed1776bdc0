// Stand-in for the host platform: temp file store, files kept in a temp folder.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class TempFileCache {
    /** Writes the stream to a file of that name in a new temp folder and returns its file: URL. */
    public String saveAsUrl(String fileName, InputStream in, int timeoutSeconds) throws IOException {
        Path file = Files.createTempDirectory("kd-tempfile").resolve(fileName);
        Files.copy(in, file);
        return file.toUri().toString();
    }
}
