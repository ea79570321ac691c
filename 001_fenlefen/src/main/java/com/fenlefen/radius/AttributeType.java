package com.fenlefen.radius;

import com.fenlefen.radius.attributes.ChapPassword;
import com.fenlefen.radius.attributes.Enumerated;
import com.fenlefen.radius.attributes.InetAddress;
import com.fenlefen.radius.attributes.Numeric;
import com.fenlefen.radius.attributes.Str;

import java.util.HashMap;
import java.util.Map;

/**
 * AttributeType represents the type of a RADIUS attribute with a textual
 * name, a numeric key and methods to present the value to and from the
 * native client library.
 * The types defined in the RADIUS
 * RFCs are available as static members of this class
 */
public class AttributeType {
    /**
     * the actual type number of the attribute - used by the native C
     * implementation
     */
    private final int code;
    /**
     * the RFC textual name of the attribute
     */
    public final String name;
    
    /**
     * converts the given typed value (as returned by the decoding process)
     * into a string. The default implementation is just toString(), which
     * will be appropriate for plain strings and is done here
     * so subclasses can just override it and not worry about handling this
     * case themselves.
     */
    public String toString(Object value) {
        // A null value throws NullPointerException here. Subclasses may handle null differently.
        return value.toString();
    }
    /**
     * converts the given string to a typed representation suitable for
     * presentation to the native layer.
     */
    public Object encode(String s) {
        // The base type has no string encoding and returns null for every input. Types that accept
        // string input override this.
        return null;
    }

    public AttributeType(int code, String name) {
        this.code = code;
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        // Equality depends only on the code. An "unknown" placeholder with a registered code
        // therefore equals the registered type.
        return (o instanceof AttributeType) && (((AttributeType) o).code == code);
    }

    /**
     * store the given AttributeType into the global registries.
     * returns the saved type, thus facilitating declaring and
     * storing simultaneously.
     */
    public AttributeType persist() {
        // A later type with the same name or code replaces the earlier one in that map.
        knownByName.put(name, this);
        knownByType.put(code, this);
        return this;
    }

    /**
     * look up the given name in the registered known attributes
     * and return that type if found
     */
    public static AttributeType fromName(String name) throws NoSuchFieldException {
        // Matching is exact and case-sensitive: "User-Name" is found, "user-name" is not. A miss
        // throws NoSuchFieldException with no message.
        AttributeType rv = knownByName.get(name);
        if (rv == null) {
            throw new NoSuchFieldException();
        }
        return rv;
    }

    /**
     * look up the given code in the registered known attributes
     * and return that type if found
     */
    public static AttributeType fromType(int code) throws NoSuchFieldException {
        // Codes with no registered type, such as 17, 21 or 40 to 59 here, throw
        // NoSuchFieldException.
        AttributeType rv = knownByType.get(code);
        if (rv == null) {
            throw new NoSuchFieldException();
        }
        return rv;
    }

    /**
     * the registry of all known attribute types, by name (i.e. map from names
     * to AttributeType objects). */
    public static final Map<String, AttributeType> knownByName = new HashMap<String,AttributeType>();

    /**
     * the registry of all known attribute types, by number (i.e. map from numbers
     * to AttributeType objects) */
    public static final Map<Integer, AttributeType> knownByType = new HashMap<Integer,AttributeType> ();


    /**
     * The registries are declared above these constants, so they are already initialised when
     * persist() runs. Moving the maps below this point would make persist() meet null maps during
     * class initialisation.
     */
    public static final AttributeType User_Name = new Str(1,"User-Name").persist();
    public static final AttributeType User_Password = new Str(2,"User-Password").persist();
    public static final AttributeType CHAP_Password = new ChapPassword(3,"CHAP-Password").persist();
    public static final AttributeType NAS_IP_Address = new InetAddress(4,"NAS-IP-Address").persist();
    public static final AttributeType NAS_Port = new Numeric(5,"NAS-Port").persist();
    /**
     * The add chain ends in persist(), so the type is registered only once all its values have
     * been added.
     */
    public static final AttributeType Service_Type = new Enumerated(6,"Service-Type").
        add(1,"Login").
        add(2,"Framed").
        add(3,"Callback Login").
        add(4,"Callback Framed").
        add(5,"Outbound").
        add(6,"Administrative").
        add(7,"NAS Prompt").
        add(8,"Authenticate Only").
        add(9,"Callback NAS Prompt").
        add(10,"Call Check").
        add(11,"Callback Administrative").persist();

    public static final AttributeType Framed_Protocol = new Enumerated(7,"Framed-Protocol").
        add(1,"PPP").
        add(2,"SLIP").
        add(3,"AppleTalk Remote Access Protocol").
        add(4,"Gandalf properietary SingleLink/Multilink protocol").
        add(5,"Xylogics proprietary IPX/SLIP").
        add(6,"X.75 Synchronous").persist();

    public static final AttributeType Framed_IP_Address = new InetAddress(8,"Framed-IP-Address").persist();
    public static final AttributeType Framed_IP_Netmask = new InetAddress(9,"Framed-IP-Netmask").persist();
    public static final AttributeType Framed_Routing= new Enumerated(10,"Framed-Routing").
        add(0,"None").
        add(1,"Send").
        add(2,"Listen").
        add(3,"Send+Listen").persist();
    public static final AttributeType Filter_Id = new Str(11, "Filter-Id").persist();
    public static final AttributeType Framed_MTU = new Numeric(12, "Framed-MTU").persist();
    public static final AttributeType Framed_Compression = new Enumerated(13, "Framed-Compression").
        add(0,"None").
        add(1,"VJ").
        add(2,"IPX").
        add(3,"Stac-LZS").persist();
    public static final AttributeType Login_IP_Host = new InetAddress(14,"Login-IP-Host").persist();
    /**
     * Login-Service has no entry for value 7.
     */
    public static final AttributeType Login_Service = new Enumerated(15,"Login-Service").
        add(0,"Telnet").
        add(1,"Rlogin").
        add(2,"TCP Clear").
        add(3,"PortMaster").
        add(4,"LAT").
        add(5,"X25-PAD").
        add(6,"X25-T3POS").
        add(8,"TCP Clear Quiet").persist();
    public static final AttributeType Login_TCP_Port = new Numeric(16, "Login-TCP-Port").persist();

    public static final AttributeType Reply_Message = new Str(18,"Reply-Message").persist();
    public static final AttributeType Callback_Number = new Str(19,"Callback-Number").persist();
    public static final AttributeType Callback_Id = new Str(20,"Callback-Id").persist();
    public static final AttributeType Framed_Route = new Str(22,"Framed-Route").persist();
    public static final AttributeType Framed_IPX_Network = new Numeric(23,"Framed-IPX-Network").persist();
    public static final AttributeType State = new Str(24,"State").persist();
    public static final AttributeType Class = new Str(25,"Class").persist();
    /**
     * Vendor-Specific values are handled as raw byte arrays, not strings.
     */
    public static final AttributeType Vendor_Specific = new VendorSpecificAttributeType(26,"Vendor-Specific").persist();
    public static final AttributeType Session_Timeout = new Numeric(27,"Session-Timeout").persist();
    public static final AttributeType Idle_Timeout = new Numeric(28,"Idle-Timeout").persist();
    public static final AttributeType Termination_Action = new Numeric(29,"Termination-Action").persist();
    public static final AttributeType Called_Station_Id = new Str(30,"Called-Station-Id").persist();
    public static final AttributeType Calling_Station_Id = new Str(31,"Calling-Station-Id").persist();
    public static final AttributeType NAS_Identifier = new Str(32,"NAS-Identifier").persist();
    public static final AttributeType Proxy_State = new Str(33,"Proxy-State").persist();
    public static final AttributeType Login_LAT_Service = new Str(34,"Login-LAT-Service").persist();
    public static final AttributeType Login_LAT_Node = new Str(35,"Login-LAT-Node").persist();
    public static final AttributeType Login_LAT_Group = new Str(36,"Login-LAT-Group").persist();
    public static final AttributeType Framed_AppleTalk_Link = new Str(37,"Framed-AppleTalk-Link").persist();
    public static final AttributeType Framed_AppleTalk_Network = new Numeric(38,"Framed-AppleTalk-Network").persist();
    public static final AttributeType Framed_AppleTalk_Zone = new Str(39,"Framed-AppleTalk-Zone").persist();
    /**
     * CHAP-Challenge is registered as a string type, like CHAP-Password's neighbours.
     */
    public static final AttributeType CHAP_Challenge = new Str(60,"CHAP-Challenge").persist();
    public static final AttributeType NAS_Port_Type = new Enumerated(61,"NAS-Port-Type").
        add(0,"Async").
        add(1,"Sync").
        add(2,"ISDN Sync").
        add(3,"ISDN Async V.120").
        add(4,"ISDN Async V.110").
        add(5,"Virtual").
        add(6,"PIAFS").
        add(7,"HDLC Clear Channel").
        add(8,"X.25").
        add(9,"X.75").
        add(10,"G.3 Fax").
        add(11,"SDSL - Symmetric DSL").
        add(12,"ADSL-CAP - Asymmetric DSL, Carrierless Amplitude Phase Modulation").
        add(13,"ADSL-DMT - Asymmetric DSL, Discrete Multi-Tone").
        add(14,"IDSL - ISDN Digital Subscriber Line").
        add(15,"Ethernet").
        add(16,"xDSL - Digital Subscriber Line of unknown type").
        add(17,"Cable").
        add(18,"Wireless - Other").
        add(19,"Wireless - IEEE 802.11").persist();
    
    public static final AttributeType Port_Limit = new Numeric(62,"Port-Limit").persist();
    public static final AttributeType Login_LAT_Port = new Str(63,"Login-LAT-Port").persist();

}
