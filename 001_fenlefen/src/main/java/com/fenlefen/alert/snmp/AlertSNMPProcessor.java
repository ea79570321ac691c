/*
 * Sends one SNMP trap per alert to a network management station. configure builds the shared
 * target from the entity's host, port, timeout, retry and version values, so it must run before
 * alert. alert opens a fresh UDP session, builds a v1 or v2c trap, sends it and closes the
 * session. Both builders use getMessageLevel to choose the level value and whether the filter or
 * SLA trap identity applies, and use getMessage for the text.
 */
package com.fenlefen.alert.snmp;

import com.fenlefen.alert.AlertEntry;
import com.fenlefen.alert.AlertNotification;
import com.fenlefen.alert.AlertProcessor;
import com.fenlefen.alert.SlaBreachAlertMessage;
import com.fenlefen.alert.SlaClearAlertMessage;
import com.fenlefen.common.Dictionary;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.util.ESPKCollection;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Date;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class AlertSNMPProcessor implements AlertProcessor
{

    /**
     * The OID tree is built by appending suffixes: FILTER_STATUS_ENTRY resolves to
     * .1.3.6.1.4.1.17998.10.1.1.1.1, and LEVEL_OID is that OID plus .1.
     */
    public static final String  FENLEFEN_ENTERPRISE_OID    = ".1.3.6.1.4.1.17998";
    public static final String  FENLEFEN_PRODUCT_OID       = FENLEFEN_ENTERPRISE_OID + ".10";
    public static final String  FENLEFEN_VORDELSECURE_OID  = FENLEFEN_PRODUCT_OID + ".1";
    public static final String  FENLEFEN_VSVERSION_OID     = FENLEFEN_VORDELSECURE_OID + ".1";
    
    public static final String  FILTER_STATUS_TABLE      = FENLEFEN_VSVERSION_OID + ".1";
    public static final String  FILTER_STATUS_ENTRY      = FILTER_STATUS_TABLE + ".1";

    /**
     * Level codes sent in the LEVEL_OID varbind. Values up to CIRCUIT_INFO mark filter alerts, and
     * the two higher values mark SLA alerts, which sets the trap identity.
     */
    private static final int CIRCUIT_ERROR = 1;
    private static final int CIRCUIT_WARN = 2;
    private static final int CIRCUIT_INFO = 3;
    private static final int SLA_FAILURE = 4;
    private static final int SLA_CLEAR = 5;
    
    private static final String LEVEL_OID = FILTER_STATUS_ENTRY + ".1";
    private static final String NAME_OID =  FILTER_STATUS_ENTRY + ".2";
    private static final String ID_OID = FILTER_STATUS_ENTRY + ".3";
    private static final String TIMESTAMP_OID = FILTER_STATUS_ENTRY + ".4";
    private static final String MESSAGE_OID = FILTER_STATUS_ENTRY + ".5";

    /**
     * Specific trap numbers for v1. NOTIFICATION_FILTER and NOTIFICATION_SLA serve as the v2c
     * snmpTrapOID values; for example, the filter one is .1.3.6.1.4.1.17998.10.1.1.201.
     */
    private static final int TRAP_FILTER = 101;
    private static final int TRAP_SLA = 102;

    private static final String NOTIFICATION_FILTER = FENLEFEN_VSVERSION_OID + ".201";
    private static final String NOTIFICATION_SLA = FENLEFEN_VSVERSION_OID + ".202";

    
    CommunityTarget target;
    int snmpVersion;
    
    public AlertSNMPProcessor() {
	// The raw value 1 equals snmp4j's SnmpConstants.version2c, not version1 (which is 0).
	// configure replaces it with the mapped value.
	snmpVersion = 1;
    }

    @Override
    public void configure(ConfigContext pack, Entity obj) throws EntityStoreException {
        String nmsHost = obj.getStringValue("nmsHost");
        int nmsPort = obj.getIntegerValue("nmsPort");
        int nmsTimeout = obj.getIntegerValue("nmsTimeout");
        int nmsRetries = obj.getIntegerValue("nmsRetries");
        snmpVersion = getSnmpVersion(obj.getIntegerValue("snmpVersion"));
        
        // snmp4j address syntax is udp:host/port: an nmsHost of nms and an nmsPort of 162 give
        // udp:nms/162. The v2c branch of alert refuses to send if the address is null.
        Address targetAddress = GenericAddress.parse("udp:"+nmsHost+"/"+nmsPort);
        target = new CommunityTarget();
        // The community string is fixed as public rather than read from the entity. nmsTimeout is
        // passed through unchanged, and snmp4j reads it as milliseconds.
        target.setCommunity(new OctetString("public"));
        target.setAddress(targetAddress);
        target.setTimeout(nmsTimeout);
        target.setRetries(nmsRetries);
        target.setVersion(snmpVersion);
        
        if (snmpVersion != SnmpConstants.version1 && snmpVersion != SnmpConstants.version2c){
               throw new EntityStoreException("Only SNMP v1, and v2 are supported", new ESPKCollection(new ESPK[]{obj.getPK()}));
        }
    }
    
    @Override
    public boolean alert(Dictionary dictionary, AlertEntry message, AlertNotification notification)
    {
        Snmp session = null;
        try {
            // Each alert gets a new UDP transport and session, which finally closes, so no socket
            // stays open between alerts. listen starts the transport so the v2c listener can
            // receive a reply.
            TransportMapping transport = new DefaultUdpTransportMapping();
            session = new Snmp(transport);
            session.listen();
            PDU pdu;
            // v1 traps are sent with no listener. For v2c, the listener only logs any response at
            // debug level and cancels the pending request.
            if (snmpVersion == SnmpConstants.version1) {
        	pdu = buildSnmpv1Trap(dictionary, message, notification);        	
        	session.send(pdu, target);
        	
            }
            else {
        	pdu = buildSnmpv2Trap(dictionary, message, notification);
        	ResponseListener listener = new ResponseListener() {
        	    @Override
        	    public void onResponse(ResponseEvent event) {
        		if (Trace.isDebugEnabled()) {
        		    Trace.debug("AlertSNMP Received response PDU is:" + event.getResponse());
        		}
        		((Snmp) event.getSource()).cancel(event.getRequest(), this);
        	    }
        	};
        	if (target.getAddress() != null){
        	    session.send(pdu, target, null, listener);
        	}    		
        	else {
        	    Trace.error("Failed to send SNMP Message: Target address is invalid");
        	    return false;
        	}
            }
        }
        catch (Exception ex) {
            Trace.error("Unhandled SNMP error ",ex);
            return false;
        }
        finally{
            // A return in finally overrides the try's result, so a close failure makes alert
            // return false even after a successful send.
            try {
                if (session != null){
                        session.close();
                }
            }catch (IOException ex) {
                Trace.error("Error closing SNMP session ", ex);
                return false;
            }
        }
 
        return true;
    }

    private int getSnmpVersion(int version) {
	// A configured 1 maps to version1. The value 2 and any other value, such as 0 or 3, map to
	// version2c.
	if (version == 1) {
	    return SnmpConstants.version1;
	}
	else if (version == 2) {
	    return SnmpConstants.version2c;
	}
	return SnmpConstants.version2c;
    }
    
    private int getMessageLevel(AlertEntry message) {
	
	// SLA breach and clear messages are checked by type before the numeric level. Otherwise level
	// 1 gives CIRCUIT_ERROR, 2 gives CIRCUIT_WARN, and any other value, such as 0, falls through
	// to CIRCUIT_INFO.
	if (message instanceof SlaBreachAlertMessage) {
	    return SLA_FAILURE;
	}
	else if (message instanceof SlaClearAlertMessage) {
	    return SLA_CLEAR;
	}
	else {
            if (message.getAlertLevel() == 1) {
                return CIRCUIT_ERROR;
            }
            else if (message.getAlertLevel() == 2) {
                return CIRCUIT_WARN;
            }
	}
	return CIRCUIT_INFO;
    }
    
    
    private PDU buildSnmpv1Trap(Dictionary dict, AlertEntry message, AlertNotification notification) throws Exception {
	Trace.debug("Sending SNMPV1 trap");
	PDUv1 pduV1 = new PDUv1();

	pduV1.setType(PDU.V1TRAP);
	pduV1.setAgentAddress(new IpAddress(InetAddress.getLocalHost().getAddress()));
	// The agent timestamp is seconds since the epoch, from integer division of the current
	// millisecond time.
	pduV1.setTimestamp(new Date().getTime()/1000);

	int level = getMessageLevel(message);
	pduV1.setEnterprise(new OID(FENLEFEN_ENTERPRISE_OID));
	pduV1.setGenericTrap(PDUv1.ENTERPRISE_SPECIFIC);
	// An SlaClearAlertMessage gets level 5, which is above CIRCUIT_INFO, so it is sent as TRAP_SLA
	// (102). A warning gets level 2 and is sent as TRAP_FILTER (101).
	pduV1.setSpecificTrap((level <= CIRCUIT_INFO)? TRAP_FILTER : TRAP_SLA);

	pduV1.add(new VariableBinding(new OID(LEVEL_OID), new Integer32(level)));
	pduV1.add(new VariableBinding(new OID(NAME_OID), new OctetString(message.getClass().getSimpleName().getBytes())));
	pduV1.add(new VariableBinding(new OID(ID_OID), new OctetString(message.getId().getBytes())));
	// The message timestamp is divided by 1000 with integer division, so 12345 becomes 12.
	pduV1.add(new VariableBinding(new OID(TIMESTAMP_OID), new TimeTicks(message.getTimestamp()/1000)));
	pduV1.add(new VariableBinding(new OID(MESSAGE_OID), new OctetString(getMessage(dict, message, notification))));
	
	return pduV1;	
    }
    
    
    public byte[] getMessage (Dictionary dict, AlertEntry message, AlertNotification notification) {
        String resultStr;
        // The text is either the alert's default message or the notification's custom message
        // evaluated against the dictionary. It is encoded in the platform default charset.
        if(notification.isUseDefaultMessage()) {
            resultStr = message.getDefaultMessage();
        } else {
            resultStr = notification.evaluateCustomMessage(dict);
        }
        
        return resultStr.getBytes();
    }
    
    private PDU buildSnmpv2Trap(Dictionary dict, AlertEntry message, AlertNotification notification) throws Exception {
	Trace.debug("Sending SNMPV2 trap");
        
	PDU pdu = new PDU();
	int level = getMessageLevel(message);
	// sysUpTime and snmpTrapOID
	pdu.add(new VariableBinding(new OID(".1.3.6.1.2.1.1.3.0"), new TimeTicks(new Date().getTime()/1000)));
	// Uses the same level rule as the v1 builder: levels 1 to 3 send NOTIFICATION_FILTER as the
	// trap OID, and levels 4 and 5 send NOTIFICATION_SLA.
	pdu.add(new VariableBinding(new OID(".1.3.6.1.6.3.1.1.4.1.0"), new OID((level <= CIRCUIT_INFO)? NOTIFICATION_FILTER : NOTIFICATION_SLA)));
	pdu.add(new VariableBinding(new OID(LEVEL_OID), new Integer32(level)));
	pdu.add(new VariableBinding(new OID(NAME_OID), new OctetString(message.getClass().getSimpleName().getBytes())));
	pdu.add(new VariableBinding(new OID(ID_OID), new OctetString(message.getId().getBytes())));
	pdu.add(new VariableBinding(new OID(TIMESTAMP_OID), new TimeTicks(message.getTimestamp()/1000)));
	pdu.add(new VariableBinding(new OID(MESSAGE_OID), new OctetString(getMessage(dict, message, notification))));
	pdu.setType(PDU.TRAP);
	return pdu;
    }

}
