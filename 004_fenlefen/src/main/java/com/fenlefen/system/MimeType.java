package com.fenlefen.system;

import com.fenlefen.config.ConfigContext;
import com.fenlefen.dwe.NativeModule;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.BodyFactory;
import com.fenlefen.mime.ContentType;
import com.fenlefen.trace.Trace;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MimeType extends NativeModule {
	private static Map<String, ContentType> byExtension = new HashMap<String, ContentType>();
	
	/** Maps a MIME type to its representative file extension.
	 */
	private static Map<String, String> mime2ext = new HashMap<String, String>();
	
	/**
	 * call this method with a file extension and it will return the MIME code for this extension.
	 * @param ext file extension to get type for.
	 * @return content type for this extension, application/octet-stream if unknown.
	 */
	public static ContentType typeForExtension(String ext) {
		// Lookup is an exact, case-sensitive key match. Unknown extensions get a new octet-stream
		// type on each call.
		ContentType t = byExtension.get(ext);
		if (t != null) {
			return t;
		} else {
			return new ContentType(ContentType.Authority.MIME, "application/octet-stream");
		}
	}
	
	/** Get representative extension for a MIME type. It returns null
	 * if a type is not found.
	 * @param type mimetype to find extension for.
	 * @return a representative extension for this file or null.
	 */
	public static String extensionForMime(String type) {
		return mime2ext.get(type);
	}
	
	public static void registerExtension(ContentType type, String ext) {
		// A later registration of the same extension replaces the earlier type.
		byExtension.put(ext, type);
	}
	
	@Override
	public void configure(ConfigContext pack, Entity obj) throws EntityStoreException {
		try {
			String loaderClass = obj.getStringValue("bodyFactory");
			if (loaderClass != null) {
				try {
					// asSubclass throws ClassCastException for a class that is not a BodyFactory.
					// That is wrapped below, unlike a missing class, which is only logged.
					Class<? extends BodyFactory> c = Class.forName(loaderClass).asSubclass(BodyFactory.class);
					Body.registerFactory(obj.getStringValue("mimeType"), c.newInstance());
				} catch(ClassNotFoundException cnf) {
					Trace.error("warning: class " + loaderClass + " does not exist: no body handler for MIME type " + obj.getStringValue("mimeType"));
				}
			}
			
			try {
				Collection<String> extensions = obj.getStringValues("extension");
				if (extensions != null) {
					ContentType ct = new ContentType(ContentType.Authority.MIME, obj.getStringValue("mimeType"));
					for(String ext : extensions) {
						registerExtension(ct, ext);
					}
					// the first extension is the representative one
					Iterator<String> iterator = extensions.iterator();
					if (iterator.hasNext()) {
						String ext = iterator.next();
						// A later entity with the same MIME type replaces the representative
						// extension.
						mime2ext.put(obj.getStringValue("mimeType"), ext);
					}
				}
			} catch(IllegalArgumentException ila) {}
	
		} catch(Exception e) {
			// Any failure other than a missing class or IllegalArgumentException aborts
			// configuration, so super.configure is not reached.
			throw new EntityStoreException("unhandled exception", e);
		}
		super.configure(pack, obj);
	}
}
