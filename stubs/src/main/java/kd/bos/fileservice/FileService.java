// Stand-in for the Kingdee Cosmic platform: the file service on a local folder (system property fgptas.stub.filesRoot,
// default ${java.io.tmpdir}/fgptas-files). A file's path (e.g. /tenant/account/20240101/a.pdf) is relative to that folder.
package kd.bos.fileservice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileService {

    public static Path root() {
        return Paths.get(System.getProperty("fgptas.stub.filesRoot",
                System.getProperty("java.io.tmpdir") + File.separator + "fgptas-files"));
    }

    private static Path file(String path) {
        Path root = root().toAbsolutePath().normalize();
        Path p = root.resolve(path.replaceFirst("^[/\\\\]+", "")).normalize();
        if (!p.startsWith(root)) {
            throw new IllegalArgumentException("path outside the file service: " + path);
        }
        return p;
    }

    /** The file's content, or null when there is no such file (as callers check). */
    public InputStream getInputStream(String path) {
        Path p = file(path);
        try {
            return Files.isRegularFile(p) ? Files.newInputStream(p) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stores the item under its path and answers that path. */
    public String upload(FileItem item) {
        Path p = file(item.getPath());
        try (InputStream in = item.getInputStream()) {
            Files.createDirectories(p.getParent());
            Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return item.getPath();
    }

    /** A new, modifiable list of the extensions the file service refuses. */
    public List<String> getForbiddenExtensions() {
        return new ArrayList<>(Arrays.asList("exe", "bat", "cmd", "sh", "jsp", "php"));
    }
}
