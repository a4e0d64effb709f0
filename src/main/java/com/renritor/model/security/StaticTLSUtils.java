package com.renritor.model.security;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.Function;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Finds the CA certificate file a cloud provider publishes for its TLS connections.
 */
public class StaticTLSUtils {

    private static final Log log = Log.getLog(StaticTLSUtils.class);

    /**
     * Looks for the file named by the last part of the URL: first a copy under the user's
     * localConfigFolder (e.g. ~/.aws), then one kept in metadataFolder/tls, then downloads the URL
     * there, and at last copies the bundled resource there. Returns null when none can be had.
     */
    public static Path getStaticCertFile(
        DBRProgressMonitor monitor,
        Path metadataFolder,
        Function<String, InputStream> resourceOpener,
        String localConfigFolder,
        String url
    ) {
        // The text after the last '/'; a URL without '/' is used whole.
        String fileName = url.substring(url.lastIndexOf('/') + 1);
        Path userFile = Path.of(System.getProperty("user.home"), localConfigFolder, fileName);
        if (Files.isRegularFile(userFile)) {
            return userFile;
        }
        Path keptFile = metadataFolder.resolve("tls").resolve(fileName);
        if (Files.isRegularFile(keptFile)) {
            return keptFile;
        }
        // The download runs only when neither copy exists. Once saved, later calls find the kept
        // file and skip it.
        monitor.subTask("Download " + url);
        try {
            URLConnection connection = URI.create(url).toURL().openConnection();
            // 10 s to connect and 30 s to read, so an unreachable host cannot stall a connection
            // for long.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            try (InputStream in = connection.getInputStream()) {
                return saveFile(in, keptFile);
            }
        } catch (Exception e) {
            log.debug("Can't download " + url + ": " + e.getMessage());
        }
        // resourceOpener returns null for a missing resource; try-with-resources accepts null and
        // closes nothing.
        try (InputStream in = resourceOpener.apply(fileName)) {
            if (in != null) {
                return saveFile(in, keptFile);
            }
        } catch (IOException e) {
            log.debug("Can't copy bundled " + fileName, e);
        }
        return null;
    }

    // Written to a temporary file first, so a broken copy is never kept under the final name.
    private static Path saveFile(InputStream in, Path target) throws IOException {
        Files.createDirectories(target.getParent());
        // The temporary file sits in the target's own folder, so the move stays on one file
        // system. Its name starts with the target's name and ends in ".tmp".
        Path tmp = Files.createTempFile(target.getParent(), target.getFileName().toString(), ".tmp");
        try {
            Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
            // Overwrites a file saved by another call in the meantime.
            return Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary file is gone and this does nothing. On failure
            // it removes the partial copy.
            Files.deleteIfExists(tmp);
        }
    }
}
