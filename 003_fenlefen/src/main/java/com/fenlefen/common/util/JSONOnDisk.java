/*
 * Saves objects to files as indented UTF-8 JSON with Jackson, and loads them back. A write can
 * first rename the existing file to a numbered backup. A read returns null both when the file is
 * absent and when parsing fails.
 */
package com.fenlefen.common.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class JSONOnDisk<T> {
	public void write(T jsonObj, File dir, String filename) {
		write(jsonObj, dir, filename, -1, null);
	}
	
	public void write(T jsonObj, File jsonFile) {
		write(jsonObj, jsonFile, -1, null);
	}
	
    /**
     * Uses a new ObjectMapper on each call. Any error from closing the in-memory stream is
     * ignored.
     */
    public String asString(T jsonObj) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        OutputStream os = baos;
        try {
            mapper.enable(SerializationFeature.INDENT_OUTPUT);
            mapper.writeValue(os, jsonObj);
        } finally {
            try {
                os.close();
            } catch(IOException e) {}
        }
        
        return baos.toString("UTF-8");
    }
    
	public void write(T jsonObj, File dir, String filename, int fromVersion, String backupFilename) {
		write(jsonObj, new File(dir, filename), fromVersion, backupFilename);
	}
	
	/**
	 * A fromVersion of -1 turns off the backup. Otherwise an existing file is renamed within its
	 * directory to backupFilename plus fromVersion plus ".json", so "cfg" and 3 give cfg3.json. If
	 * the rename fails, this is only logged, and the new content then overwrites the original
	 * file.
	 */
	public void write(T jsonObj, File jsonFile, int fromVersion, String backupFilename) {
		try {
			if(!jsonFile.exists()) {
				jsonFile.createNewFile();
			} else if(fromVersion != -1) {
				File dir = jsonFile.getParentFile();
				// Keep the existing file as <backupFilename><fromVersion>.json
				File oldJSONVersionFile = new File(dir, backupFilename + fromVersion + ".json");
				if(!jsonFile.renameTo(oldJSONVersionFile)) {
					Trace.error("Fail to rename " + jsonFile.getPath() + " to " + oldJSONVersionFile.getPath());
				}
			}

			
			String jsonStr = asString(jsonObj);
			try (FileOutputStream fos = new FileOutputStream(jsonFile)) {
				fos.write(jsonStr.getBytes("UTF-8"));
			}
			if(Trace.isDebugEnabled())
			    Trace.debug("JSON written to '" + jsonFile.toString() + "'");
			
		} catch(IOException e) {
            // The IOException is rethrown unchecked, carrying only its message and not the cause.
            Trace.debug(e);
			throw new RuntimeException(e.getMessage());
		}
	}
	
	public T read(File jsonFile, Class<T> c) {
		T jsonObj = null;

        if(!jsonFile.exists()) {
            return null;
        }
		
		ObjectMapper mapper = new ObjectMapper();
		try {
			jsonObj = mapper.readValue(jsonFile, c);
		} catch (Exception e) {
			Trace.error(e);
		}
		
		return jsonObj;
	}
	
	
	public T read(File dir, String filename, Class<T> c) {
		return read(new File(dir, filename), c);
	}
}
