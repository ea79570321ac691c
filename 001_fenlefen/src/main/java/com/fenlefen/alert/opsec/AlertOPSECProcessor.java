/*
 * Saves OPSEC firewall connection settings and any uploaded child files to disk when configured,
 * then asks the native samblock call to block the alerting client's IP. configure must run before
 * alert, because it sets the connectionInfo and file fields that alert reads. alert returns true
 * only when connectionInfo is non-empty and samblock returns 0 for the client address.
 */
package com.fenlefen.alert.opsec;

import com.fenlefen.alert.AlertBaseProcessor;
import com.fenlefen.alert.AlertEntry;
import com.fenlefen.alert.AlertNotification;
import com.fenlefen.common.Config;
import com.fenlefen.common.Dictionary;
import com.fenlefen.common.util.FileUtil;
import com.fenlefen.common.util.StringUtil;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.IOException;

public class AlertOPSECProcessor extends AlertBaseProcessor
{
    private String connectionInfo;
    /**
     * Path of the written .cnf file. It stays null until configure builds it, and alert hands its
     * string form to samblock.
     */
    File file = null;

    
    @Override
    public void configure(ConfigContext pack, Entity obj) throws EntityStoreException
    {
        nativeLibrary="Sam";
        Trace.debug("AlertOPSEC.configure: done");
   
        connectionInfo = obj.getStringValue("connectionInfo");
        // Builds VINSTDIR/conf/opsec_<name>.cnf with platform separators, where <name> is the
        // entity name with spaces replaced by underscores: a name of "Edge FW" gives
        // opsec_Edge_FW.cnf.
        StringBuffer location = new StringBuffer(Config.getVDirAsString("VINSTDIR"));
        location.append(File.separator);
        location.append("conf");
        location.append(File.separator);
        location.append("opsec_");
        String name = obj.getStringValue("name");
        name = StringUtil.replace(name, " ", "_");
        
        location.append(name);
        location.append(".cnf"); 

        try {
            file = new File(location.toString());
            // Writes connectionInfo in the platform default charset. An IOException is rethrown as
            // EntityStoreException, so configuration fails instead of continuing without the file.
            FileUtil.saveFile(file, connectionInfo.getBytes());
            }
        catch (IOException  exp) {
            Trace.error("Problem creating file: " + exp);
            throw new EntityStoreException("Error storing OPSEC file", exp);
        }

        try {
            // Each child entity is an uploaded file, saved under its own name value with its
            // contents bytes. The first failed write aborts configure.
            for (ESPK pk:pack.listChildren(obj.getPK(),null)) {
                Entity upload = pack.getEntity(pk);
                name = upload.getStringValue("name");
                byte[] contents = upload.getBinaryValue("contents");
                FileUtil.saveFile(name, contents);            
            }
        }
        catch (IOException exp) {
            Trace.error("Problem in creating uploaded files: " + exp);
            throw new EntityStoreException("Error uploading OPSEC files", exp);
        }
    }

    @Override
    public boolean alert(Dictionary dictionary, AlertEntry message, AlertNotification notification)
    {
        loadNativeLibrary();
        String clientIP = message.getClientIP();
        
        if (connectionInfo != null && !connectionInfo.equals("")) {
            // samblock is native, so it needs the library loaded just above. Any nonzero result
            // counts as a failed block.
            if (AlertOPSECProcessor.samblock(clientIP, file.toString()) != 0) {
                Trace.error("Failed to block IpAddress " + clientIP + " on firewall. Please check settings.");
                return false;
            }
            Trace.debug("OPSEC Blocked IP " + clientIP);            
            return true;
        }
        else {
            Trace.error("No OPSEC client configuration available. Cannot block client at OPSEC firewall");
        }
        return false;
    }
    
    public static native int samblock(String address, String file);
}
