/*
 * Loads classes and resources from the jar and zip archives under VINSTDIR/system/lib/modules
 * through one shared instance. The constructor opens those archives once into files. loadClass and
 * getResourceAsStream try the standard lookup first, then the archives in scan order. Loaded
 * classes are cached by name in classes, and those defined from archives share one CodeSource.
 */
package com.fenlefen.common.util;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.CodeSource;
import java.security.SecureClassLoader;
import java.security.cert.Certificate;
import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ModuleClassLoader extends SecureClassLoader {

	private static ModuleClassLoader singleton = null;
	/**
	 * Archives in the order the scan opened them; the first one holding a requested entry wins.
	 */
	private Vector<ZipFile>               files;
	/**
	 * Name-to-class cache for both system classes and classes defined here, so a repeat lookup
	 * skips the archive search.
	 */
	private HashMap<String, Class<?>>   classes;
	private CodeSource                   source;

	/**
	 * Directories pass so the scan can descend into them; files pass only with a jar or zip
	 * extension, in any letter case.
	 */
	class ArchiveFileFilter implements java.io.FileFilter {
		public boolean accept(File file) {
			if (file.isDirectory()) return true;
			String name = file.getName();
			String ext  = FileUtil.getExtension(name);
			return (ext.equalsIgnoreCase("jar") ||
					ext.equalsIgnoreCase("zip"));
		}
	}

  public Vector<ZipFile> getFiles() { return files; }

	private ModuleClassLoader() {
		StringBuffer buf = new StringBuffer();
		buf.append(System.getProperty("VINSTDIR"));
		buf.append(File.separator);
		buf.append("system");
		buf.append(File.separator);
		buf.append("lib");
		buf.append(File.separator);
		buf.append("modules");

		try {
			files = new Vector<ZipFile>();
			classes = new HashMap<String, Class<?>>();
			// Only the top directory is scanned recursively; its subdirectories are scanned with
			// recursive false, so the scan goes one level deep.
			scanDirectory(new File(buf.toString()), true);
			buf.append(File.separator);
			buf.append("bogus.jar");
			// Every class defined from an archive gets this CodeSource, a bogus.jar URL in the
			// modules directory with no certificates.
			URL url = new URL("file", "localhost", buf.toString());
			source = new CodeSource(url, (Certificate[])null);
		} catch (Exception e) {
			Trace.error("ClassLoader: Error reading JAR files: " + e.getMessage());
			Trace.debug(e);
		}
	}

	private void scanDirectory(File dir, boolean recursive)
        	throws Exception
	{
		File[] files = dir.listFiles(new ArchiveFileFilter());
		Trace.debug("ClassLoader: Scanning directory: '" + dir + '\'');
		for (int i=0; files != null && i < files.length; i++) {
			if (recursive && files[i].isDirectory()) {
				scanDirectory(files[i], false);
			} else {
				try {
					Trace.debug("ClassLoader: Including file: '" + files[i] + '\'');
					// A file that cannot be opened as an archive is logged and skipped, so the
					// rest of the scan goes on.
					ZipFile file = new ZipFile(files[i]);
					this.files.add(file);
				} catch (Throwable exp) {
					Trace.error("Problem loading the file '" + files[i] + "' to a zipfile");
					Trace.debug(exp);
				}
			}
		}
	}

	/**
	 * Each accepted path is appended after a path separator, so with a colon separator and files
	 * a.jar and b.jar, target becomes :/d/a.jar:/d/b.jar.
	 */
	private void scanDirectory(StringBuffer target, FileFilter filter,
        	File dir, boolean recursive)
        	throws Exception
	{
		File[] files = dir.listFiles(filter);
		for (int i=0; files != null && i < files.length; i++) {
			if (recursive && files[i].isDirectory()) {
				scanDirectory(target, filter, files[i], false);
			} else {
				target.append(File.pathSeparatorChar);
				target.append(files[i].getPath());
			}
		}
	}

	public static ModuleClassLoader getInstance() {
		if (singleton != null) return singleton;
		return getInstanceSync();
	}

	/**
	 * Rechecks under the class lock, so a caller that passed the unlocked check returns the
	 * instance already made rather than building another.
	 */
	private synchronized static ModuleClassLoader getInstanceSync() {
		if (singleton != null) return singleton;
		singleton = new ModuleClassLoader();
		return singleton;
	}

	/**
	 * Returns the separator-led list of files under the modules directory whose names appear in
	 * names; any failure is rethrown as FenlefenException.
	 */
	public String findJARFiles(final Collection<String> names) throws FenlefenException {
		try {
			StringBuffer buf = new StringBuffer();
			buf.append(System.getProperty("VINSTDIR"));
			buf.append(File.separator);
			buf.append("system");
			buf.append(File.separator);
			buf.append("lib");
			buf.append(File.separator);
			buf.append("modules");

			StringBuffer target = new StringBuffer();
			FileFilter   filter = new FileFilter() {
				public boolean accept(File file) {
					if (file.isDirectory()) return true;
					String name = file.getName();
					int col = name.lastIndexOf(File.separator);
					if (col > -1) name = name.substring(col);
					return names.contains(name);
				}
			};
			scanDirectory(target, filter, new File(buf.toString()), true);
			return target.toString();
		} catch (Exception e) {
			throw new FenlefenException(e);
		}
	}

	public synchronized Class<?> loadClass(String name)
        	throws ClassNotFoundException
	{
		if (classes.containsKey(name)) {
			return (Class)classes.get(name);
		}

		// Try finding the class on the classpath, without using this
		// loader, but do NOT use delegation (loadClass(name, false)).
		// You cannot delegate: this may cause our code to *never* be
		// used!
		//
		// However, cacheing the value might be a bad idea. Note that
		// we do still cache the value, to avoid looping through all
		// the zip files each time we need a class (which is often).

		try {
			// findSystemClass uses the system class loader, so a class on the class path wins over
			// one in a module archive.
			Class<?> c = super.findSystemClass(name);
			if (c != null) {
				classes.put(name, c);
				return c;
			}
		} catch (ClassNotFoundException exp) {
			// Class was not found on the classpath
		}

		// Try finding the module from one of our loaded JARs.

		try {
			// Class names map to entry paths, e.g. com.a.B becomes com/a/B.class; the buffer is
			// sized from the entry's recorded size.
			String id = name.replace('.','/') + ".class";
			for (int i=0; i<files.size(); i++) {
				ZipFile file = (ZipFile) files.elementAt(i);
				ZipEntry entry = file.getEntry(id);
				if (entry != null) {
					int size = (int) entry.getSize();
					byte[] bytecodes = new byte[size];
					InputStream istr = file.getInputStream(entry);
					for (int read=0; read<size; read+=istr.read(bytecodes, read, size-read)) ;
					Class<?> clazz = defineClass(name, bytecodes, 0, size, source);
					classes.put(name, clazz);
					return clazz;
				}
			}
		} catch (Exception exp) {
			// A read or define failure is only logged, and the method then ends in
			// ClassNotFoundException.
			Trace.debug(exp);
		}
		throw new ClassNotFoundException("Unable to locate class: " + name);
	}

	/**
	 * Returns the parent lookup's stream if found, else a stream on the first archive entry with
	 * this exact name, else null; the caller must close the stream.
	 */
	public InputStream getResourceAsStream(String name) {

		// Try finding the resource through the standard lookup first.
		InputStream response = super.getResourceAsStream(name);
		if (response != null) {
			return response;
		}

		// Try finding the module from one of our loaded JARs.
		try {
			for (int i=0; i<files.size(); i++) {
				ZipFile file = (ZipFile) files.elementAt(i);
				ZipEntry entry = file.getEntry(name);
				if (entry != null) {
					return file.getInputStream(entry);
				}
			}
			return null;
		} catch (IOException exp) {
			Trace.debug(exp);
			return null;
		}
	}
}
