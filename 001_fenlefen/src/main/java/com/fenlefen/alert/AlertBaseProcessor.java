package com.fenlefen.alert;

import com.fenlefen.trace.Trace;

/**
 * This class should be the base class of all alert component.
 * 
 * 
 */
public abstract class AlertBaseProcessor implements AlertProcessor {

	/** The name of the native library to load. **/
	protected String nativeLibrary = null;
	
	protected boolean nativeLibraryLoaded = false;
	
	/**
	 * Does nothing when no library name is set or it has already loaded. A failed load is only
	 * logged and leaves nativeLibraryLoaded false, so a later call tries again.
	 */
	protected void loadNativeLibrary(){
		if(nativeLibrary == null)	return;
		if(nativeLibraryLoaded)		return;
		
		synchronized(this){
			try{				
				System.loadLibrary(nativeLibrary);
				nativeLibraryLoaded = true;
				Trace.debug("Successfully loaded library: " + nativeLibrary);
			} catch(Throwable t){
				Trace.error("Couldn't load the library: " + nativeLibrary + " reason: " + t.getMessage());
			}
		}
	}	
}
