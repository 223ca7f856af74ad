/*
 * Installs a set of updated files under a base folder. checkIfSomeFilesAreNotWritable can first
 * confirm each target lies inside the base folder and opens for appending. updateFiles downloads
 * the new files in parallel into a temporary folder, deletes the obsolete files, can turn
 * top-level .pack.gz archives into JARs, and then moves the temporary folder's contents into the
 * base folder. Relative paths from the file lists are checked with isInsideFolder before anything
 * is written or deleted. Each phase inserts a row in a ProgressUpdater and marks it DONE or
 * FAILED, and a failed phase returns false without undoing earlier phases.
 */
package sa.gov.selteza.bio.bcl.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarOutputStream;
import org.apache.commons.compress.java.util.jar.Pack200;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

/**
 * Keeps a protocol and a server URL for subclasses; the update logic is in static methods that
 * take their URLs, paths and timeouts as arguments.
 */
public abstract class FilesUpdaterBase {

    private static final Logger LOGGER = Logger.getLogger(FilesUpdaterBase.class.getName());

    private static final String COMPRESSED_PACKED_JAR_EXTENSION = ".pack.gz";
    private static final String UNCOMPRESSED_PACKED_JAR_EXTENSION = ".pack";

    String protocol;
    String serverUrl;

    FilesUpdaterBase(String protocol, String serverUrl) {

        this.protocol = protocol;
        this.serverUrl = serverUrl;
    }

    /**
     *
     * @param fileBasePath the largest common parent folder for all files that will be checked
     */
    static boolean checkIfSomeFilesAreNotWritable(String fileBasePath, List<UpdateCheckerBase.FileInfo> filesInfo) {

        // Returns true at the first problem, so files after it are not checked; an empty list
        // returns false.
        for (UpdateCheckerBase.FileInfo fileInfo : filesInfo) {

            File file = new File(fileBasePath, fileInfo.getFileRelativePath());

            // Canonical paths are compared, so an entry such as "../x" counts as outside the base
            // folder and stops the check.
            if (!isInsideFolder(new File(fileBasePath), file)) {

                LOGGER.warning("The file (" + file.getAbsolutePath() + ") is outside the folder (" +
                        new File(fileBasePath).getAbsolutePath() + ")!");

                return true;
            }

            boolean fileLocked = false;

            FileWriter fileWriter = null;

            try {

                // Append mode keeps any existing content, but a missing file is created empty. An
                // IOException, such as a missing parent folder or a file held by another process,
                // marks the file as locked.
                fileWriter = new FileWriter(file, true);


            } catch (IOException e) {

                fileLocked = true;

            } finally {

                if (fileWriter != null) {

                    try {
                        fileWriter.close();
                    } catch (IOException e) {

                        e.printStackTrace();
                    }
                }
            }

            if (fileLocked) {

                LOGGER.warning("The file (" + file.getAbsolutePath() + ") is used by another process!");

                return true;
            }
        }

        return false;
    }

    static boolean updateFiles(final List<UpdateCheckerBase.FileInfo> filesToBeRemoved,
                               final List<UpdateCheckerBase.FileInfo> filesToBeDownloaded,
                               final int serverConnectTimeoutSeconds, final int serverReadTimeoutSeconds,
                               final ProgressUpdater progressUpdater,
                               final String baseUrl, final String basePath,
                               String tempPath, boolean unpack200) {

        final int filesToBeDownloadedCount = filesToBeDownloaded.size();

        // With nothing to download, no temp folder or thread pool is used and only the deletions
        // run.
        if (filesToBeDownloadedCount == 0) { // If no files will be downloaded...

            return deleteFiles(basePath, filesToBeRemoved);
        }

        // Counts down once per successful download, so it reaches zero only when every file
        // succeeded; failures leave it above zero.
        final AtomicInteger successCounter = new AtomicInteger(filesToBeDownloadedCount);

        final File tempFolder = new File(tempPath);

        ExecutorService executor = Executors.newFixedThreadPool(BclConstants.DOWNLOAD_THREAD_POOL_SIZE);

        // mkdirs returns false when the folder already exists as well as when it cannot be made,
        // so the temp folder must not exist before this call.
        boolean created = tempFolder.mkdirs();

        LOGGER.info("Created the folder (" + tempFolder.getAbsolutePath() + ")? " + created);

        if (!created) {

            // The pool is created before the folder check, so it has to be shut down on this early
            // return.
            executor.shutdown();

            return false;
        }

        // Each task counts this latch down exactly once on every exit path, whether an invalid
        // URL, a path outside the temp folder, or the end of the retry loop, so await below cannot
        // hang on a finished task.
        final CountDownLatch latch = new CountDownLatch(filesToBeDownloaded.size());

        for (final UpdateCheckerBase.FileInfo fileInfo : filesToBeDownloaded) {

            // The label shows the size in MB with two decimals, e.g. 1572864 bytes / 1048576 =
            // "1.50 MB".
            final ProgressStatus progressStatus = new ProgressStatus(fileInfo.getFileRelativePath() +
                    " (" + String.format("%.2f", fileInfo.getFileSize() / (1024.0 * 1024)) + " MB)", "FILE_DOWNLOAD", "0.0%");
            final int actionIndex = progressUpdater.insert(progressStatus);

            executor.execute(new Runnable() {

                @Override
                public void run() {

                    // The relative path is joined to baseUrl with a slash, so it must already be
                    // in URL form.
                    final String url = baseUrl + "/" + fileInfo.getFileRelativePath();

                    URL fileUrl;

                    try {

                        fileUrl = new URL(url);

                    } catch (MalformedURLException e) {

                        LOGGER.log(Level.SEVERE, "The following URL is not valid: " + url, e);

                        latch.countDown();

                        return;
                    }

                    if (!isInsideFolder(tempFolder, new File(tempFolder, fileInfo.getFileRelativePath()))) {

                        progressUpdater.updateTextStatusAction(actionIndex, "FAILED");

                        LOGGER.severe("The file path is outside the temp folder: " + fileInfo.getFileRelativePath());

                        latch.countDown();

                        return;
                    }

                    int triesCounter = 0;

                    // Runs DOWNLOAD_RETRIES_COUNT + 1 attempts at most, because the counter starts
                    // at 0 and the test is <=.
                    while (triesCounter <= BclConstants.DOWNLOAD_RETRIES_COUNT) {

                        try {

                            HttpURLConnection httpConnection = (HttpURLConnection)fileUrl.openConnection();

                            // The settings are given in seconds and the connection takes
                            // milliseconds, e.g. 30 becomes 30000.
                            httpConnection.setConnectTimeout(serverConnectTimeoutSeconds * 1000);
                            httpConnection.setReadTimeout(serverReadTimeoutSeconds * 1000);

                            long completeFileSize = fileInfo.getFileSize();

                            BufferedInputStream in = null;
                            BufferedOutputStream bout = null;

                            try {

                                File file = new File(tempFolder, fileInfo.getFileRelativePath());

                                // The file lies inside tempFolder, so its parent is never null.
                                // Nested relative paths need their subfolders created first.
                                if (!file.getParentFile().exists()) {

                                    boolean created = file.getParentFile().mkdirs();

                                    LOGGER.info("Created the parent folder for the file (" +
                                            file.getAbsolutePath() + ")? " + created);
                                }

                                in = new BufferedInputStream(httpConnection.getInputStream());
                                // FileOutputStream truncates, so a retry overwrites any partial
                                // data left by a failed attempt.
                                bout = new BufferedOutputStream(new FileOutputStream(file));

                                byte[] data = new byte [1024];
                                int bytesRead;
                                long downloadedFileSize = 0;

                                double currentProgress;

                                // read returns -1 at end of stream, and a zero-length read just
                                // loops again.
                                while((bytesRead = in.read(data, 0, 1024)) >= 0) {

                                    bout.write(data, 0, bytesRead);

                                    downloadedFileSize += bytesRead;

                                    // Progress is a percentage of the size from the file list,
                                    // e.g. 524288 of 2097152 bytes gives 25.0.
                                    currentProgress = ((double)downloadedFileSize) / completeFileSize * 100;

                                    progressUpdater.updateDownloadAction(actionIndex, currentProgress);
                                }

                            } finally {

                                // Closing the stream releases the connection; if getInputStream
                                // threw, the connection is disconnected instead.
                                if (in != null) {

                                    in.close();

                                } else {

                                    httpConnection.disconnect();
                                }

                                if (bout != null) {

                                    bout.close();
                                }
                            }


                            // A successful retry replaces the FAILED status left by an earlier
                            // attempt.
                            progressUpdater.updateTextStatusAction(actionIndex, "DONE");

                            LOGGER.info("Downloaded " + url + " successfully.");

                            //
                            // Mark this download as done...
                            //

                            successCounter.decrementAndGet();

                            // Leaves the retry loop so the latch is counted down once, after the
                            // loop.
                            break;

                        } catch (Exception e) {

                            // Any exception, network or file, costs one attempt and the loop tries
                            // again.
                            progressUpdater.updateTextStatusAction(actionIndex, "FAILED");

                            LOGGER.log(Level.SEVERE, "Failed to download the file from the following URL: " + url, e);
                        }

                        triesCounter++;
                    }

                    latch.countDown();
                }
            });
        }

        // shutdown lets the queued tasks finish; it only stops new ones being accepted.
        executor.shutdown();

        try {

            LOGGER.info("Waiting for completion of all downloader threads.");

            latch.await();

            LOGGER.info("All downloader threads are complete now.");

        } catch (InterruptedException e) {

            LOGGER.log(Level.SEVERE, "The downloader threads were interrupted!", e);

            // The tasks are not cancelled, so downloads may keep running after this returns.
            return false;
        }

        if (successCounter.get() == 0) {

            // Old files are deleted only once every download succeeded, so a failed download
            // leaves the installed files as they were.
            boolean filesDeleted = deleteFiles(basePath, filesToBeRemoved);

            if (!filesDeleted) {

                return false;
            }

            if (unpack200) {

                final ProgressStatus progressStatus = new ProgressStatus("Uncompressing and unpacking Pack200 JARs", "JAR_UNPACK", "In Progress");
                final int actionIndex = progressUpdater.insert(progressStatus);

                // Only files directly in the temp folder are examined; archives in subfolders are
                // not unpacked.
                File[] files = tempFolder.listFiles();

                if (files == null) {

                    progressUpdater.updateTextStatusAction(actionIndex, "FAILED");

                    LOGGER.severe("The temp folder does not exist: " + tempFolder.getAbsolutePath());

                    return false;
                }

                for (File file : files) {

                    if (file.getName().endsWith(COMPRESSED_PACKED_JAR_EXTENSION)) {

                        boolean alreadyUnpacked = false;

                        // A JAR with the same path minus ".pack.gz", e.g. "a.jar" beside
                        // "a.jar.pack.gz", means this archive is skipped.
                        for (File candidateFile : files) {

                            if (candidateFile.getAbsolutePath().equals(file.getAbsolutePath().
                                    substring(0, file.getAbsolutePath().lastIndexOf(COMPRESSED_PACKED_JAR_EXTENSION)))) {

                                //
                                // The JAR file already exists, so there is nothing to unpack.
                                //

                                alreadyUnpacked = true;

                                break;
                            }
                        }

                        if (alreadyUnpacked) {

                            continue;
                        }

                        GZIPInputStream gis;

                        try {

                            // open the input stream
                            gis = new GZIPInputStream(new FileInputStream(file));

                            // Notice, I first remove ".pack.gz" from the file path then I add ".pack" as I cannot
                            // unpack in the same file.
                            String compressedPackedJarFilePath = file.getAbsolutePath();
                            // For "/t/a.jar.pack.gz" this gives "/t/a.jar.pack", which is
                            // gunzipped first, and then "/t/a.jar", which is written by the
                            // unpacker.
                            String uncompressedPackedJarFilePath = compressedPackedJarFilePath.substring(
                                    0, compressedPackedJarFilePath.lastIndexOf(COMPRESSED_PACKED_JAR_EXTENSION)) + UNCOMPRESSED_PACKED_JAR_EXTENSION;

                            String jarFilePath = compressedPackedJarFilePath.substring(
                                    0, compressedPackedJarFilePath.lastIndexOf(COMPRESSED_PACKED_JAR_EXTENSION));

                            // write the output file, then close the streams
                            try (gis; FileOutputStream fos = new FileOutputStream(uncompressedPackedJarFilePath)) {

                                byte[] buffer = new byte[1024];

                                int readCount;

                                // Ends when read returns -1; for GZIPInputStream a read into a
                                // non-empty buffer does not return 0 before the end.
                                while ((readCount = gis.read(buffer)) > 0 ) {

                                    fos.write(buffer, 0, readCount);
                                }
                            }

                            unpack200Jar(uncompressedPackedJarFilePath, jarFilePath);

                            LOGGER.info("Unpacked the jar (" + jarFilePath + ") from (" + uncompressedPackedJarFilePath + ")");

                            // Only the intermediate .pack file is removed. The .pack.gz stays in
                            // the temp folder and is moved with the other files.
                            boolean deleted = new File(uncompressedPackedJarFilePath).delete();

                            LOGGER.info("Deleted the pack file (" + uncompressedPackedJarFilePath + ")? " + deleted);

                        } catch (IOException e) {

                            progressUpdater.updateTextStatusAction(actionIndex, "FAILED");

                            LOGGER.log(Level.SEVERE, "Failed to unpack the file: " + file, e);

                            // Returns after the old files were already deleted, so the base folder
                            // may lack both the old and the new versions.
                            return false;
                        }
                    }
                }

                progressUpdater.updateTextStatusAction(actionIndex, "DONE");
            }

            final ProgressStatus progressStatus = new ProgressStatus("Moving the downloaded files to the correct location", "FILE_MOVE", "In Progress");
            final int actionIndex = progressUpdater.insert(progressStatus);

            //
            // Move the files from the temporary location to the correct location...
            //

            File[] files = tempFolder.listFiles();

            if (files != null) {

                // The result is ignored; if the folder cannot be made, the moves below fail and
                // report it.
                new File(basePath).mkdirs(); // On the first install, the folder does not exist yet.

                File newFile;

                for (File file : files) {

                    // Only the top-level name is reused; subfolders are moved through moveFiles.
                    newFile = new File(basePath, file.getName());

                    boolean movedAllFiles = moveFiles(file, newFile);

                    LOGGER.info("Moved the file" + (newFile.isDirectory() ? "s" : "") + " from " +
                            file.getAbsolutePath() + " to " + newFile.getAbsolutePath() + "? " + movedAllFiles);

                    // Stops at the first failed move, leaving the files already moved in place and
                    // the rest in the temp folder.
                    if (!movedAllFiles) {

                        progressUpdater.updateTextStatusAction(actionIndex, "FAILED");

                        return false;
                    }
                }

                progressUpdater.updateTextStatusAction(actionIndex, "DONE");

                return true;

            } else { // If the temp folder does not exist...

                progressUpdater.updateTextStatusAction(actionIndex, "FAILED");

                LOGGER.severe("The temp folder doesn't exist: " + tempFolder.getAbsolutePath());

                return false;
            }

        } else { // If at least one file failed to download...

            return false;
        }
    }

    /**
     * Expands a Pack200 file into a JAR at jarFilePath, which is created or overwritten.
     * try-with-resources closes the JAR stream, so the archive is complete before the caller
     * deletes the pack file.
     */
    private static void unpack200Jar(String packedJarFilePath, String jarFilePath) throws IOException {

        Pack200.Unpacker unpacker = Pack200.newUnpacker();
        try (FileOutputStream fos = new FileOutputStream(jarFilePath);
             JarOutputStream jos = new JarOutputStream(fos)) {

            unpacker.unpack(new File(packedJarFilePath), jos);
        }
    }

    /**
     * Moves a file with renameTo, or a folder by moving each child into newPath recursively.
     * Source folders are left behind, emptied. Returns false at the first child that cannot be
     * moved.
     */
    private static boolean moveFiles (File oldPath, File newPath) {

        if (oldPath.isDirectory()) { // If this is a directory...

            File[] files = oldPath.listFiles();

            if (files != null) {

                File newFile;

                for (File file : files) {

                    newFile = new File(newPath, file.getName());

                    // Creates the target folder before the children are renamed into it.
                    if(!newFile.getParentFile().exists()) {

                        boolean created = newFile.getParentFile().mkdirs();

                        LOGGER.info("Created the parent folder for the file (" +
                                newFile.getAbsolutePath() + "): " + created);
                    }

                    boolean movedAllFiles = moveFiles(file, newFile);

                    LOGGER.info("Moved the files from " + file.getAbsolutePath() + " to " +
                            newFile.getAbsolutePath() + "? " + movedAllFiles);

                    if (!movedAllFiles) {

                        return false;
                    }
                }

                return true;

            } else { // If the folder could not be listed...

                LOGGER.severe("The temp folder doesn't exist: " + oldPath.getAbsolutePath());

                return false;
            }

        } else { // If this is a file...

            boolean moved = oldPath.renameTo(newPath);

            LOGGER.info("Moved the file from " + oldPath.getAbsolutePath() + " to " +
                    newPath.getAbsolutePath() + "? " + moved);

            return moved;
        }
    }

    /**
     * Deletes each listed path under basePath, stopping at the first entry outside it or the first
     * failed delete; entries deleted before that stay deleted. A listed path that no longer exists
     * makes File.delete return false, so it counts as a failure. An empty list returns true.
     */
    private static boolean deleteFiles(String basePath, List<UpdateCheckerBase.FileInfo> filesToBeRemoved) {

        //
        // Delete the removed/old files...
        //

        for (UpdateCheckerBase.FileInfo fileInfo : filesToBeRemoved) {

            File fileToBeDeleted = new File(basePath, fileInfo.getFileRelativePath());

            String fileToBeDeletedAbsolutePath = fileToBeDeleted.getAbsolutePath();

            if (!isInsideFolder(new File(basePath), fileToBeDeleted)) {

                LOGGER.severe("The file (" + fileToBeDeletedAbsolutePath + ") is outside the folder (" +
                        new File(basePath).getAbsolutePath() + ")!");

                return false;
            }

            boolean deleted = deleteFileRecursively(fileToBeDeleted);

            LOGGER.info("Deleted the file" + (fileToBeDeleted.isDirectory() ? "s in " : " ") +
                    fileToBeDeletedAbsolutePath + "? " + deleted);

            if (!deleted) {

                return false;
            }
        }

        return true;
    }

    /**
     * Resolves both paths canonically and compares whole name elements. "/app/../etc/x" becomes
     * "/etc/x" and is outside "/app", and "/app2/x" is also outside because "app2" is not "app".
     * Any IOException while resolving counts as outside.
     */
    private static boolean isInsideFolder(File baseFolder, File file) {

        try {

            // Adding "." to the folder makes the canonical form resolve to the folder itself, even
            // when baseFolder is a relative or empty path.
            return file.getCanonicalFile().toPath().startsWith(new File(baseFolder, ".").getCanonicalFile().toPath());

        } catch (IOException e) {

            return false;
        }
    }

    /**
     * Deletes children first because File.delete fails on a folder that is not empty. Results for
     * the children are ignored, but a child left behind makes the folder's own delete fail, so the
     * returned value still reflects the whole tree.
     */
    public static boolean deleteFileRecursively(File file) {

        if (file.isDirectory()) { // If it is a directory...

            File[] files = file.listFiles();

            if (files != null) {

                for (File f : files) {

                    deleteFileRecursively(f);
                }
            }
        }

        boolean deleted = file.delete();

        LOGGER.info("Deleted the file/folder (" + file.getAbsolutePath() + ")? " + deleted);

        return deleted;
    }

    /**
     * Removes, bottom-up, folders that hold no files. Subfolders do not count against emptiness:
     * they are visited first, and the parent's delete succeeds only if they were removed. For a/b/
     * with b empty, both go; for a/b/f, neither does. A file argument is ignored.
     */
    public static void deleteEmptyFolders(File file) {

        if (file.isDirectory()) { // If it is a directory...

            File[] files = file.listFiles();

            boolean empty = true;

            if (files != null) {

                for (File f : files) {

                    if (f.isDirectory()) {

                        deleteEmptyFolders(f);

                    } else {

                        // Any regular file keeps this folder, and so all of its parents.
                        empty = false;
                    }
                }
            }

            if (empty) {

                boolean deleted = file.delete();

                LOGGER.info("Deleted the empty folder (" + file.getAbsolutePath() + ")? " + deleted);
            }
        }
    }
}
