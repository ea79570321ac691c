/*
 * One static instance holds a concurrent name-to-handler map, so threads can register and look up
 * handlers; reusing a name replaces the earlier handler.
 */
package com.fenlefen.api.management;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigEventHandlerRegistry {
	private final Map<String, ConfigEventHandler> handlers = new ConcurrentHashMap<>();
	private static final ConfigEventHandlerRegistry inst = new ConfigEventHandlerRegistry(); 
	
	public static void setHandler(String name, ConfigEventHandler handler){
		inst.handlers.put(name, handler);
	}
	
	public static ConfigEventHandler getHandler(String handlerName){
		// Unregistered names yield null.
		return inst.handlers.get(handlerName);
	}
	
	public static Set<String> getHandlerNames() {
		// This is a live view: later registrations appear in it.
		return inst.handlers.keySet(); 
	}
}
