/*
 * Builds the two file lists that an update check compares. getLocalFilesInfo walks a folder on
 * disk and hashes each file, while getRemoteFilesInfo fetches a JSON map from a URL and turns each
 * entry into the same FileInfo form. FileInfo equality covers relative path, hash and size
 * together, so an equals-based comparison treats a file whose content changed under the same path
 * as a different file. Both helpers report the failures they catch by logging and returning null,
 * so callers must tell null apart from an empty list.
 */
package sa.gov.selteza.bio.bcl.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class UpdateCheckerBase {

    private static final Logger LOGGER = Logger.getLogger(UpdateCheckerBase.class.getName());

    /**
     * The parser's result maps each relative path to a map of string fields, which are read by the
     * keys hash and size.
     */
    JsonParser<Map<String, Map<String, String>>> jsonParser;

    UpdateCheckerBase(JsonParser<Map<String, Map<String, String>>> jsonParser) {

        this.jsonParser = jsonParser;
    }

    /**
     *
     * @return the files under the folder, with their paths relative to the base folder; an empty list if the folder
     * does not exist yet, or null if it could not be read
     */
    static List<FileInfo> getLocalFilesInfo(File baseFolder, File folder, boolean recursive) {

        List<FileInfo> filesInfo = new ArrayList<>();

        // A folder that does not exist is not an error: it yields an empty list, so an app not
        // installed yet reads as having no local files.
        if (!folder.exists()) {

            return filesInfo;
        }

        // listFiles gives null when the path is not a directory or cannot be read.
        File[] files = folder.listFiles();

        if (files == null) {

            LOGGER.severe("Failed to list the folder: " + folder.getAbsolutePath());

            // The result is null rather than empty, so an unreadable folder is not mistaken for an
            // empty one.
            return null;
        }

        for (File file : files) {

            if (file.isDirectory()) {

                if (recursive) {

                    // The same baseFolder is passed down, so nested files get paths relative to
                    // the top folder, such as config/app.properties, not to the subfolder. A
                    // failure at any depth makes the whole result null.
                    List<FileInfo> subFolderFilesInfo = getLocalFilesInfo(baseFolder, file, true);

                    if (subFolderFilesInfo == null) {

                        return null;
                    }

                    filesInfo.addAll(subFolderFilesInfo);
                }

                // Directories never become entries themselves, and without recursion their
                // contents are skipped.
                continue;
            }

            // Separators are turned into '/' so that paths have the same form on every platform.
            // For example, base /a and file /a/config/x.txt give config/x.txt.
            String fileRelativePath = baseFolder.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');

            try (DigestInputStream in = new DigestInputStream(Files.newInputStream(file.toPath()),
                    MessageDigest.getInstance(BclConstants.HASHING_ALGORITHM))) {

                // Reading to the end is what pushes every byte through the digest; the bytes
                // themselves are thrown away.
                in.transferTo(OutputStream.nullOutputStream());

                // HexFormat.of() renders the digest as lowercase hex, and the size is taken from
                // file.length().
                filesInfo.add(new FileInfo(fileRelativePath, HexFormat.of().formatHex(in.getMessageDigest().digest()), file.length()));

            } catch (IOException | NoSuchAlgorithmException e) {

                // A missing algorithm or a read error aborts the whole listing rather than just
                // leaving this file out.
                LOGGER.log(Level.SEVERE, "Failed to hash the file: " + file.getAbsolutePath(), e);

                return null;
            }
        }

        return filesInfo;
    }

    /**
     *
     * @return the files listed by the server, or null if the list could not be read
     */
    static List<FileInfo> getRemoteFilesInfo(String url, JsonParser<Map<String, Map<String, String>>> jsonParser) {

        try {

            HttpURLConnection httpConnection = (HttpURLConnection) new URL(url).openConnection();

            // The constants are in seconds, and HttpURLConnection takes milliseconds.
            httpConnection.setConnectTimeout(BclConstants.SERVER_CONNECT_TIMEOUT_SECONDS * 1000);
            httpConnection.setReadTimeout(BclConstants.SERVER_READ_TIMEOUT_SECONDS * 1000);

            String json;

            // For an error status such as 404, getInputStream throws, which ends in the outer
            // catch and a null result.
            try (InputStream in = httpConnection.getInputStream()) {

                json = new String(in.readAllBytes(), StandardCharsets.UTF_8);

            } catch (IOException e) {

                // The connection is disconnected only when the read fails, and the error is then
                // rethrown to the outer handler.
                httpConnection.disconnect();

                throw e;
            }

            List<FileInfo> filesInfo = new ArrayList<>();

            // Each JSON entry becomes one FileInfo. A missing size makes Long.parseLong throw,
            // which fails the whole list, while a missing hash just gives a null hash.
            for (Map.Entry<String, Map<String, String>> entry : jsonParser.parse(json).entrySet()) {

                filesInfo.add(new FileInfo(entry.getKey(), entry.getValue().get("hash"),
                        Long.parseLong(entry.getValue().get("size"))));
            }

            return filesInfo;

        } catch (Exception e) {

            // Catching Exception folds a malformed URL, bad JSON and bad entries into the same
            // null result as a network failure.
            LOGGER.log(Level.SEVERE, "Failed to get the files info from the following URL: " + url, e);

            return null;
        }
    }

    /**
     * The description of one file shared by the local and remote lists. It has no hash getter, so
     * the hash is visible only through equals, hashCode and toString.
     */
    public static class FileInfo {

        private final String fileRelativePath;
        private final String fileHash;
        private final long fileSize;

        public FileInfo(String fileRelativePath, String fileHash, long fileSize) {

            this.fileRelativePath = fileRelativePath;
            this.fileHash = fileHash;
            this.fileSize = fileSize;
        }

        public String getFileRelativePath() {

            return fileRelativePath;
        }

        public long getFileSize() {

            return fileSize;
        }

        @Override
        public boolean equals(Object o) {

            if (!(o instanceof FileInfo)) {

                return false;
            }

            FileInfo fileInfo = (FileInfo) o;

            // Path, hash and size must all match. A file edited without changing its length still
            // differs by its hash.
            return fileSize == fileInfo.fileSize && Objects.equals(fileRelativePath, fileInfo.fileRelativePath) &&
                    Objects.equals(fileHash, fileInfo.fileHash);
        }

        @Override
        public int hashCode() {

            return Objects.hash(fileRelativePath, fileHash, fileSize);
        }

        @Override
        public String toString() {

            return fileRelativePath + " (" + fileHash + ", " + fileSize + " bytes)";
        }
    }
}
