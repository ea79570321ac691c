package com.fenlefen.common.util;

import com.axway.defence.errors.ValidationException;
import com.axway.defence.io.FileDefence;
import com.fenlefen.trace.Trace;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * File loading and saving utility.
 *
 */
public final class FileUtil {

    private FileUtil() {}

    /**
     * Remove the file extension for <code>filename</code>.
     * Returns <code>filename</code>, less the text after, and including, the
     * last dot, or <code>filename</code> if <code>filename</code> does not contain any dots.
     *
     * @param filename The name of the file to return without an extension.
     * @return A representation of <code>filename</code> with the last extension removed,
     * or <code>filename</code> unmodified if it does not contain an extension.
     */
    public static String removeExtension(String filename) {
        // The last dot anywhere in the string is used, including one in a directory part. For
        // example, "a.tar.gz" gives "a.tar" and "dir.d/readme" gives "dir".
        int index = filename.lastIndexOf('.');
        if (-1 == index)
            return filename;
        return filename.substring(0, index);
    }

    /**
     * Extract the file extension for <code>filename</code>.
     * Returns the filename's extension. If there is no extension, an empty String is returned.
     * If there are multiple extensions, only the last one is returned.
     *
     * @param filename The name of the file from which the extension will be extracted.
     * @return The file's extension, or empty String if there is no extension.
     */
    public static String getExtension(String filename) {
        File file = new File(filename);
        return getExtension(file);
    }

    /**
     * Extract the file extension for <code>file</code>.
     * Returns the file's extension. If there is no extension, an empty String is returned.
     * If there are multiple extensions, only the last one is returned.
     *
     * @param file The file from which the extension will be extracted.
     * @return The file's extension, or empty String if there is no extension.
     */
    public static String getExtension(File file) {
        // Only the name part is searched, so a dot in a parent directory is ignored.
        // "dir.d/readme" gives "", ".bashrc" gives "bashrc" and "file." gives "".
        String base = file.getName();
        String extension = "";
        int index = base.lastIndexOf('.');
        if (index != -1) {
        	extension = base.substring(index + 1);
        }
        return extension;
    }

    /**
     * Ensures the parent directories for destination file exist.
     * Make the parent directories for the specified destination in the file system, if needed.
     *Each parent directory is only made if it doesn't already exist.
     * @param destination The file or directory which need to ensure its parent directories exist.
     */
    public static void mkParentDirs(File destination) {
        File parent = destination.getParentFile();
        // The result of mkdirs is not checked. If creation fails, the error appears only when the
        // destination is opened.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }

    /**
     * Copy a source file to another location, while ensuring the directories of the destination exist.
     * @param source The source file to copy from.
     * @param destination The destination to copy to.
     * @throws java.io.IOException if there was an I/O exception thrown while copying.
     */
    public static void copyFile(File source, File destination) throws IOException {
        if (!source.exists()) {
            throw new IOException("File " + source + " does not exist");
        }

        // Parents must exist before the FileOutputStream below is opened, because it does not
        // create missing directories.
        mkParentDirs(destination);

        if (destination.exists() && !destination.canWrite()) {
            throw new IOException("Unable to open file " + destination + " for writing.");
        }

        // IOUtil.copy closes both streams itself. The try block then closes them a second time,
        // which has no effect on file streams.
        try ( InputStream in = new FileInputStream(source);
                OutputStream out = new FileOutputStream(destination)) {

            IOUtil.copy(in, out);
            // IOUtil.copy has already flushed and closed the output, so destination.length()
            // reflects every byte written. On a mismatch the destination keeps whatever was
            // copied.
            if (source.length() != destination.length())
                throw new IOException("Failed to copy full contents from " + source + " to " + destination);
        }
    }

    /**
     * Loads a file located at <code>f</code> offline, as a byte array.
     * 
     * @param f the file to load
     * @return the contents of <code>f</code> as a byte array
     * @throws FileNotFoundException if <code>f</code> doesn't exist
     * @throws IOException if there was a problem reading the file.
     */
    public static byte[] loadFile(File f) throws FileNotFoundException, IOException {
        if (!f.exists()) {
            throw new FileNotFoundException("No file found at : " + f);
        }

        // The output buffer is presized to the file length so it need not grow while reading.
        // relay closes both streams before the try block does.
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f));
                ByteArrayOutputStream bos = new ByteArrayOutputStream((int) f.length())) {

            long fileSize = f.length();
            Trace.debug("FileUtil.loadFile: Allocating a byte array of size [" + fileSize + "] to load the file contents...");
            relay(bis, bos);
            return bos.toByteArray();
        }
    }

    /**
     * Loads a file located at <code>f</code> in compressed form as a byte array.
     * 
     * @param f the file to load
     * @return the contents of <code>f</code> as a byte array
     * @throws FileNotFoundException if <code>f</code> doesn't exist
     * @throws IOException if there was a problem reading the file.
     */
    public static byte[] loadFileAndCompress(File f) throws FileNotFoundException, IOException {
        if (!f.exists()) {
            throw new FileNotFoundException("No file found at : " + f);
        }

        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f));
                ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            // gos is not a try resource. relay closes it, and that close writes the remaining
            // deflated data and the GZIP trailer into bos. toByteArray must therefore come after
            // relay.
            GZIPOutputStream gos = new GZIPOutputStream(bos);
            long startTime = System.currentTimeMillis();
            relay(bis, gos);
            // Milliseconds converted to seconds, so 1500 ms gives 1.5.
            double time = (double) (System.currentTimeMillis() - startTime) / (double) 1000;
            byte[] compressed = bos.toByteArray();
            // Factor is the compressed size over the original size, so 200 of 1000 bytes gives
            // 0.2. An empty file gives Infinity, because the GZIP header alone is not empty.
            Trace.debug("File size: " + f.length() + " Compressed size: " + compressed.length + " Factor: " + (double) compressed.length / (double) f.length() + " Load time: " + time + " seconds");
            return compressed;
        }
    }

    public static String loadFileAsString(File f) throws FileNotFoundException, IOException {
        // Bytes are decoded with the platform default charset.
        return new String(loadFile(f));
    }

    /**
     * Helper method for loading files situated over the network. Relies
     * on URL.openStream()
     * 
     * @param url the file to load
     * @return the contents of the file as a byte array
     * @throws IOException if there was a problem reading from the URL.
     */
    public static byte[] loadFile(URL url) throws IOException {
        // The whole response is held in memory. IOUtil.copy closes the URL stream before the try
        // block does.
        try (InputStream in = url.openStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            IOUtil.copy(in, bos);
            return bos.toByteArray();
        }
    }

    /**
     * Save the given array of bytes as a file named <code>sFileLocation</code>.
     * Create all directories, if any.
     *
     * @param sFileLocation The local name of the file to save to.
     * @param ba The contents to save, as an array of bytes.
     * @throws IOException If the destination file cannot be saved.
     */
    public static void saveFile(String sFileLocation, byte[] ba) throws IOException {
        File f = new File(sFileLocation);
        // Only this overload creates parent directories. The File overload expects them to exist
        // already.
        mkParentDirs(f);
        saveFile(f, ba);
    }

    /**
     * Save the given array of bytes into a File object.
     *
     * @param f The local file to save to.
     * @param ba The contents to save, as an array of bytes.
     * @throws IOException If the destination file cannot be saved.
     */
    public static void saveFile(File f, byte[] ba) throws IOException {
        // An existing file is truncated before anything is written.
        try (FileOutputStream fos = new FileOutputStream(f)) {
            saveFile(fos, ba);
        }
    }

    /**
     * Save the given array of bytes into a FileOutputStream object.
     *
     * @param fos The local file output stream to save to.
     * @param ba The contents to save, as an array of bytes.
     * @throws IOException If the destination file cannot be saved.
     */
    public static void saveFile(FileOutputStream fos, byte[] ba) throws IOException {
        // Closing the buffer flushes it and also closes fos, so the caller's stream cannot be used
        // after this returns.
        try (BufferedOutputStream bos = new BufferedOutputStream(fos)) {
            bos.write(ba);
        }
    }

    /**
     * Save the given InputStream into a file.
     * 
     * @param is The InputStream containing the contents.
     * @param saveToFile The local file to save to.
     * @throws IOException If the destination file cannot be saved.
     */
    public static void saveFile(InputStream is, File saveToFile) throws IOException {
        try (FileOutputStream fis = new FileOutputStream(saveToFile);
                OutputStream bos = new BufferedOutputStream(fis)) {
            // relay also closes the caller's input stream.
            relay(is, bos);
        }
    }

    /**
     * Decompress and save the given array of bytes as a file.
     * 
     * @param file The local file to save to.
     * @param bytes The compressed contents to save, as an array of bytes.
     * @throws IOException If the destination file cannot be saved.
     */
    public static void decompressAndSaveFile(File file, byte[] bytes) throws IOException {
        // The GZIP header is read when the input is built, before the output file is opened. Input
        // that is not GZIP therefore fails without creating or truncating the file.
        try (InputStream is = new GZIPInputStream(new ByteArrayInputStream(bytes));
                OutputStream os = new BufferedOutputStream(new FileOutputStream(file))) {
            relay(is, os);
        }
    }

    /**
     * Read a stream into a buffer, then write to an output stream. Pipe an input
     * stream to an output stream through a minimal amount of memory -- no output is required.
     * Close both streams as well.
     *
     * @param is The input stream to read.
     * @param os The target output stream to write to.
     * @throws IOException  If an exception occurs while either reading or writing.
     */
    public static void relay(InputStream is, OutputStream os) throws IOException {
        // Copies in 4096-byte chunks until read returns -1. Both streams are closed only if no
        // exception is thrown.
        byte[] buf = new byte[4096];
        int size;
        while ((size = is.read(buf)) != -1)
            os.write(buf, 0, size);
        is.close();
        os.close();
    }

    /** Helper method for decompressing byte array input
     * @param input the compressed bytes
     * @return byte array containing the uncompressed content
     * @throws IOException if there was a problem decompressing the input.
     */
    public static byte[] decompress(byte[] input) throws IOException {
        try (ByteArrayInputStream bis = new ByteArrayInputStream(input);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                InputStream is = new GZIPInputStream(bis)) {
            // relay closes is and bos. The try block then closes is, bos and bis in reverse order.
            relay(is, bos);
            return bos.toByteArray();
        }
    }

    /** Helper method for getting operating system file system path string from URI string
     * @param loc  URI string
     * @return local path string
     * @throws URISyntaxException if <code>loc</code> is not a valid URI
     */
    public static String getSystemPathFromURI(String loc) throws URISyntaxException {
        URI uri = new URI(loc);
        // Paths.get accepts only absolute URIs whose scheme has an installed file system provider,
        // such as "file:". A relative URI throws IllegalArgumentException, and an unknown scheme
        // throws FileSystemNotFoundException.
        Path path = Paths.get(uri);
        return path.toString();
    }

    /** Helper method for getting URI string from local path string
     * @param loc local path string
     * @return the URI string 
     */
    public static String getURIStringFromSystemPath(String loc) {
        URI uri = getURIFromSystemPath(loc);

        return uri.toString();
    }

    /** Helper method for getting URI from local path string
     * @param loc local path string
     * @return the URI
     */
    public static URI getURIFromSystemPath(String loc) {
        // A relative path is resolved against the working directory, so the result is always an
        // absolute "file:" URI.
        return new File(loc).toPath().toUri();

    }

    /**
     * Helper method to validate and create the path
     *
     * @param path File path to be validated and created.
     * 
     * @throws IOException if any problems occur in the validation of path
     */
    public static File createValidFile(String path) throws IOException {
        return createValidFile(null, path);
    }

    /**
     * Helper method to validate and create the path
     *
     * @param parent File parent directory
     * @param child File to be validated and created from parent directory.
     * 
     * @throws IOException if any problems occur in the validation of given filepath
     */
    public static File createValidFile(File parent, String child) throws IOException {
        // A ValidationException is rethrown as an IOException that carries only its message.
        try {

            // first use the file secure library to validate.
            if (parent != null) {
                FileDefence.validateDirectoryName(parent);
            }
            // the child is validated as a single path, or against the parent as a combined path.

            File path = new File(parent, child);
            // isDirectory asks the file system. An existing directory is validated as one path;
            // anything else, including a path that does not exist yet, is split into a directory
            // part and a name.
            if (path.isDirectory()) {
                // in here, all the path is treated as a valid directory and validated.
                FileDefence.validateDirectoryName(path);
            } else {
                // its a file. Validate the directory section and file section separately.

                String dir = path.getParent();
                if (dir != null) {
                    FileDefence.validateDirectoryName(dir);
                }
                String filename = path.getName();
                FileDefence.validateFilename(filename);
            }
        } catch (ValidationException ex) {
            throw new IOException(ex.getMessage());
        }

        return new File(parent, child);
    }
}
