/*
 * Creates Session objects for one protocol. configure loads settings from a store entity, and
 * either connect method then opens a session, one resolving values from a Message and the other
 * taking explicit arguments. For example, SFTPSessionFactory reports sftp and port 22.
 */
package com.fenlefen.fileservice.client;

import com.fenlefen.circuit.Message;
import com.fenlefen.common.util.MissingPropertyException;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;

import java.io.IOException;

public interface SesssionFactory 
{
	public void configure(ConfigContext ctx, Entity e) throws EntityStoreException;
	
	Session connect(Message m) throws MissingPropertyException, IOException;
	
	Session connect(String host, int port, String userName, String password) throws IOException;

	String getProtcol();
	
	int getDefaultPort();
}
