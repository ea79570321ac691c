package com.fenlefen.common.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * General purpose utility class for manipulating JAR files such as resource loading.
 */
public final class JarResources {

	/**
	 * Attempts to retrieve the name of the JAR file using the Java class path.
	 *
	 * @param jarFile the name of JAR file to find.
	 * @return the full name of the JAR file (or null).
	 */
	public static String findJarFile(String jarFile) {
		// If the class path property is not set there is nothing to search, so the result is null.
		String classPath = System.getProperty("java.class.path");
		if (classPath == null) return null;

		// Find jar file name in the java.class.path property.
		int jarIndex = classPath.indexOf(jarFile);
		if (jarIndex < 0) return null;

		// Extract the jar file name (from front of class path to
		// point beyond the jar file name).
		int endIndex = jarIndex + jarFile.length();
		// Cuts the class path after the end of the first match, then keeps only the entry after
		// the last path separator. With ':' as separator, "a.jar:lib/x.jar:b.jar" and "x.jar" give
		// "a.jar:lib/x.jar" and then "lib/x.jar".
		String jarPath = classPath.substring(0, endIndex);

		// Chop everything up to the previous path separator.
		return jarPath.substring(jarPath.lastIndexOf(File.pathSeparatorChar) + 1);
	}

	/**
	 * Loads the named resources from the JAR file.
	 *
	 * @param jarFile the name of the JAR file
	 * @param names the names of the entries to load
	 * @return the resources, in the order they appear in the JAR file (or null on error)
	 */
	public static byte[][] getResources(String jarFile, String[] names) {
		ZipInputStream jis = null;
		try {
			// A null names array throws here and the method returns null.
			int numEntries = names.length;

			HashSet<String> resNames = new HashSet<String>(numEntries);
			Hashtable<String,Long> resSize = new Hashtable<String,Long>(numEntries);
			byte[][] res = new byte[numEntries][];
			for (int i = 0; i < numEntries; ++i) {
				resNames.add(names[i]);
			}

			// Extract the JAR file entry name and size information so we can determine the
			// size of the byte[] needed.
			ZipFile zf = new ZipFile(jarFile);
			// First pass: record the size of each wanted entry so each buffer can be allocated at
			// its exact length.
			Enumeration<?> entries = zf.entries();
			while (entries.hasMoreElements()) {
				ZipEntry e = (ZipEntry) entries.nextElement();
				String s = e.getName();
				if (resNames.contains(s)) {
					resSize.put(s, new Long(e.getSize()));
				}
			}
			zf.close();

			// Extract the JAR file entries into byte arrays.
			FileInputStream fis = new FileInputStream(jarFile);
			BufferedInputStream bis = new BufferedInputStream(fis);
			jis = new ZipInputStream(bis);
			ZipEntry entry;
			int index = 0;
			// Second pass: index counts matches in the order they appear in the JAR, not in the
			// order of names. Slots for names never found stay null.
			while ((entry = jis.getNextEntry()) != null) {

				// Ignore directories.
				if (entry.isDirectory()) {
					continue;
				}

				String entryName = entry.getName();
				if (resNames.contains(entryName)) {
					// Allocate a buffer to hold the entry
					Long sz = resSize.get(entryName);
					int size = sz.intValue();
					int bytesRead = 0;
					res[index] = new byte[size];
					// A single read may return fewer bytes than requested, so keep reading until
					// the buffer is full.
					while (bytesRead < size) {
						int count = jis.read(res[index], bytesRead, size - bytesRead);
						if (count != -1) {
							bytesRead += count;
						}
					}
					++index;
				}
			}

			return res;
		} catch (FileNotFoundException fnf) {
			fnf.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOUtil.closeQuietly(jis);
		}
		// Reached only after an exception has been printed.
		return null;
	}
}
