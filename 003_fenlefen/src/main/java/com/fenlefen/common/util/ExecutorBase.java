/*
 * Helps subclasses locate files under the VDISTDIR distribution directory and write bytes to a
 * temporary file. The library and java lookups each try a platform directory first (win32 on
 * Windows, platform otherwise) and then the directory named by Platform.getOSDir. Both go through
 * findFile, which matches file names against a regex one directory level deep.
 */
package com.fenlefen.common.util;

import com.fenlefen.common.Config;
import com.fenlefen.common.Platform;
import com.fenlefen.trace.Trace;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public abstract class ExecutorBase extends ProcessExecutor {

    /**
     * Matches the bare name java, or java followed by any single character and exe, such as
     * java.exe.
     */
    private static final String JAVA_EXE_EXP = "^java(?:.exe|)$";

    protected static File getPlatformLib(final String fileNameExp) {

        final String vdistdir = Config.getVDir("VDISTDIR").getAbsolutePath();
        final String platformPart = Platform.WINDOWS ? "win32" : "platform";
        
        // first, look in /platform/lib or /win32/lib
        File foundFile;
        // On Windows this searches VDISTDIR/win32/lib.
        foundFile = findFile(Paths.get(vdistdir, platformPart, "lib"), fileNameExp);
        // The fallback runs only when the first search returns null, for example because the
        // directory is missing. An IllegalStateException for multiple matches propagates and skips
        // it.
        if( foundFile == null ) { // fall back to the OS specific lib directory
        	foundFile = findFile(Paths.get(vdistdir, Platform.getOSDir(), "lib"), fileNameExp);
        }

        return foundFile;
    }

    protected static String getClientSDKGeneratorPath() {
    	
    	final String vdistdir = Config.getVDir("VDISTDIR").getAbsolutePath();
    	return Paths.get(vdistdir, "tools", "sdk-generator").toString();
    	
    }
    
    /**
     * Uses the same two-step search as getPlatformLib, but in jre/bin.
     */
    protected static File getJavaExecutableFile() {

        final String vdistdir = Config.getVDir("VDISTDIR").getAbsolutePath();
        final String platformPart = Platform.WINDOWS ? "win32" : "platform";
        
        // first, look in /platform/jre/bin or /win32/jre/bin
        File foundFile;
        foundFile = findFile(Paths.get(vdistdir, platformPart, "jre", "bin"), JAVA_EXE_EXP);
        if( foundFile == null ) { // fall back to the OS specific jre directory
        	foundFile = findFile(Paths.get(vdistdir, Platform.getOSDir(), "jre", "bin"), JAVA_EXE_EXP);
        }

        return foundFile;
    }


    protected static File findFile(Path path, String fileNameExp) {

        if (null == path) throw new IllegalArgumentException("invalid path");
        if (null == fileNameExp) throw new IllegalArgumentException("invalid file name expression");

        final Path start = path;

        // Depth 1 visits the directory itself and its direct entries. matches requires the whole
        // file name to fit the regex, and String.valueOf turns a null name into the text "null".
        try(Stream<Path> stream = Files.find(start, 1,
                (filePath, fileAttr) ->
                    String.valueOf(filePath.getFileName()).matches(fileNameExp)))
        {
            final List<Path> collection = stream.collect(Collectors.toList());
            // Exactly one match is the result. Zero matches fall through to return null.
            if( collection.size() == 1 )
                return collection.get(0).toFile();
            // no match => file not found; more than one match => error
            if (collection.size() != 0)
                throw new IllegalStateException("Found multiple files: " + collection.toString());

        } catch (IOException ex) {
            // An IOException, such as a missing directory, is logged and reported as null, so
            // callers can try their fallback.
            Trace.error("failed to find file, '"+fileNameExp+"': " + ex.toString());
            return null;
        }

        return null;
    }

    protected static File createTemporaryFile(byte[] bytes) {
        if( bytes == null ) throw new IllegalArgumentException("invalid bytes");

        File outFile = null;
        
        try {
            // The file is named translate*.json in the default temp directory and is not marked
            // for deletion, so the caller owns it.
            outFile = File.createTempFile("translate", ".json");
			try (	BufferedWriter writer = Files.newBufferedWriter(outFile.toPath())) {
				// The bytes are decoded as UTF-8, and newBufferedWriter encodes them as UTF-8
				// again.
				writer.write( new String( bytes , "utf-8" ) ); // the bytes are assumed to be UTF-8
			}
        } catch (IOException ex) {
            // Failures to create or write the file surface as an unchecked exception, so callers
            // need no throws clause.
            throw new IllegalStateException("Cannot create output file");
        }

        return outFile;
    }
    
}
