package com.fenlefen.common.util;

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
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Static helpers for loading, saving, copying and compressing files.
 */
public final class FileUtil {

    private FileUtil() {
    }

    /**
     * Removes the extension from the supplied file name and returns it. If no
     * extension exists then the original file name is returned.
     */
    public static String removeExtension(String filename) {
        // Cuts at the last dot, so "a.tar.gz" gives "a.tar" and ".profile" gives "".
        int index = filename.lastIndexOf('.');
        if (-1 == index) {
            return filename;
        }

        return filename.substring(0, index);
    }

    /**
     * Returns the extension of the file with the supplied filename
     */
    public static String getExtension(String fileName) {
        File file = new File(fileName);
        return getExtension(file);
    }

    /**
     * Returns the extension of the File supplied.
     */
    public static String getExtension(File file) {
        // Only the last path element is examined. "a.tar.gz" gives "gz", while a name with no dot
        // or a trailing dot gives "".
        String base = file.getName();
        String extension = "";
        int index = base.lastIndexOf('.');
        if (index != -1) {
            extension = base.substring(index + 1);
        }
        return extension;
    }

    public static void mkParentDirs(File destination) {
        File parent = destination.getParentFile();
        // The result of mkdirs is not checked. A failure surfaces when the output stream is
        // opened.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }

    /**
     * Writes the contents of source to destination
     */
    public static void copyFile(File source, File destination) throws IOException {
        if (!source.exists()) {
            throw new IOException("File " + source + " does not exist");
        }

        mkParentDirs(destination);

        // Fails before any bytes are written when an existing destination is read-only.
        if (destination.exists() && !destination.canWrite()) {
            throw new IOException("Unable to open file " + destination + " for writing.");
        }

        IOUtil.copy(new FileInputStream(source), new FileOutputStream(destination));
        // Equal lengths catch a short copy, but they do not prove the contents are equal.
        if (source.length() != destination.length()) {
            throw new IOException("Failed to copy full contents from " + source + " to " + destination);
        }
    }

    /**
     * Returns the contents of a file as bytes
     */
    public static byte[] loadFile(File f) throws FileNotFoundException, IOException {

        if (!f.exists()) {
            throw new FileNotFoundException("No file found at : " + f);
        }

        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f));

        long fileSize = f.length();
        Trace.debug("FileUtil.loadFile: Allocating a byte array of size [" + fileSize + "] to load the file contents...");

        // The file length is only the starting capacity, and the buffer grows if more bytes are
        // read.
        ByteArrayOutputStream bos = new ByteArrayOutputStream((int) fileSize);
        relay(bis, bos);
        return bos.toByteArray();
    }

    /**
     * Returns the contents of a file as gzip-compressed bytes
     */
    public static byte[] loadFileAndCompress(File f) throws FileNotFoundException, IOException {

        if (!f.exists()) {
            throw new FileNotFoundException("No file found at : " + f);
        }

        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gos = new GZIPOutputStream(bos);

        long startTime = System.currentTimeMillis();

        // relay closes gos, which writes the gzip trailer into bos. Reading bos before that would
        // give an incomplete stream.
        relay(bis, gos);

        double time = (System.currentTimeMillis() - startTime) / 1000.0;

        byte[] compressed = bos.toByteArray();
        // Factor is compressed size over original size, so 250 of 1000 bytes gives 0.25. An empty
        // file prints Infinity.
        Trace.debug("File size: " + f.length() + " Compressed size: " + compressed.length
                + " Factor: " + (double) compressed.length / f.length()
                + " Load time: " + time + " seconds");
        return compressed;
    }

    /**
     * Returns the contents of a file as a String
     */
    public static String loadFileAsString(File f) throws FileNotFoundException, IOException {
        byte[] bytes = loadFile(f);
        // Decodes with the platform default charset.
        return new String(bytes);
    }

    /**
     * Loads the contents found at the specified URL.
     */
    public static byte[] loadFile(URL url) throws IOException {
        InputStream stream = url.openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IOUtil.copy(stream, out);
        return out.toByteArray();
    }

    /**
     * Saves contents to a file, identified by its name (filename must be fully qualified)
     */
    public static void saveFile(String sFileLocation, byte[] ba) throws IOException {
        // Only this overload creates missing parent directories. The File overload expects them to
        // exist.
        File f = new File(sFileLocation);
        mkParentDirs(f);
        saveFile(f, ba);
    }

    /**
     * Saves contents to a file identified by a File object
     */
    public static void saveFile(File f, byte[] ba) throws IOException {
        FileOutputStream fos = new FileOutputStream(f);
        saveFile(fos, ba);
    }

    /**
     * Saves contents to a file identified by a FileOutputStream
     */
    public static void saveFile(FileOutputStream fos, byte[] ba) throws IOException {

        BufferedOutputStream bos = new BufferedOutputStream(fos);

        bos.write(ba);
        bos.flush();
        // Closing bos also closes fos, so the second close has no further effect.
        bos.close();
        fos.close();
    }

    /**
     * Reads an input stream and stores its contents to a file.
     *
     * @param is The input stream to read from
     */
    public static void saveFile(InputStream is, File saveToFile) throws IOException {

        OutputStream bos = new BufferedOutputStream(new FileOutputStream(saveToFile));

        relay(is, bos);
    }

    public static void decompressAndSaveFile(File file, byte[] bytes) throws IOException {
        InputStream is = new GZIPInputStream(new ByteArrayInputStream(bytes));
        OutputStream os = new BufferedOutputStream(new FileOutputStream(file));

        relay(is, os);
    }

    /**
     * Copies in 4096-byte chunks until end of stream, then closes both streams. Callers must not
     * use either stream afterwards.
     */
    public static void relay(InputStream is, OutputStream os) throws IOException {
        byte[] buf = new byte[4096];
        int size;
        while ((size = is.read(buf)) != -1) {
            os.write(buf, 0, size);
        }
        is.close();
        os.close();
    }

    public static byte[] decompress(byte[] input) throws IOException {

        ByteArrayInputStream bis = new ByteArrayInputStream(input);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // GZIPInputStream reads the header when it is constructed, so non-gzip input fails here
        // with an IOException.
        InputStream is = new GZIPInputStream(bis);

        relay(is, bos);

        return bos.toByteArray();
    }

}
