/*
 * Shared constants for the kernel. They cover file and directory names, configuration keys, XML
 * and SOAP namespace URIs and markup fragments, identity format names, and integer codes for SQL
 * statement and result set types. Config builds its directory paths from VINSTDIR, VDISTDIR,
 * PARENT_DIRECTORY, CONF_DIR and SYSTEM_DIR.
 */
package com.fenlefen.common;

/**
 * Constants interface for various common constants used in kernel
 */
public interface Constants {
	/**
	 * Same text as Boolean.toString(true), so string flags can be compared with equals.
	 */
	public static final String TRUE = "true";
	
	public static final String FALSE = "false";
	
	public static final int MAX_TABLE_COUNT = 2;
	
	public static final double DB_ZERO = 0.0;
	
	public static final String MAKE = "make";
	
	public static final String DROP = "drop";
	
	public static final String LIB = "lib";	
	
	public static final String DB_CONF="db.cnf";
	
	public static final String PLUGINS_DIR = "plugins";
	
	public static final String COMPONENT_ID = "component.id";
	
	public static final String PRODUCT_VERSION = "ProductVersion";
	
	public static final String PRODUCT_NAME = "ProductName";
	
	public static final String DB_URL = "DB_URL";
	
	public static final String DB_DRIVER = "DB_DRIVER";
	
	public static final String DB_USER = "DB_USER";
	
	public static final String DB_PASSWORD = "DB_PASSWORD";
	
	public static final String JAR_EXTENSION = "jar";
	
	public static final String ZIP_EXTENSION = "zip";
	
	public static final String CLASS_EXTENSION = "class";
	
	public static final String DATABASE_SCHEMA_FILE = "database_schema.xml";
	
	/**
	 * Holds only a line feed, with no carriage return.
	 */
	public static final String CRLF = "\n";
	
	public static final String REPLACE_FLAG = "$$";
	
	/**
	 * The 2002/07 utility namespace, which differs from AbstractNamespaceProvider's 2003/06
	 * default and is absent from ConstantNamespaceProvider's tables.
	 */
	public static final String WSU_NAMESPACE = "http://schemas.xmlsoap.org/ws/2002/07/utility";

	public static final String XMLDSIG_NAMESPACE = "http://www.w3.org/2000/09/xmldsig#";
	
	public static final String XMLDSIG11_NAMESPACE = "http://www.w3.org/2009/xmldsig11#";
	
	public static final String SCHEMA_NAMESPACE = "http://www.w3.org/2001/XMLSchema";
	
	public static final String SCHEMA_INSTANCE_NS = "http://www.w3.org/2001/XMLSchema-instance";
	
	public static final String WSDL_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/";
	
	/**
	 * Binds the soap prefix to the SOAP 1.1 envelope namespace, the same URI as
	 * DEFAULT_SOAP_NAMESPACE; the body and header tags below rely on that prefix.
	 */
	public static final String SOAP_ENVELOPE_OPEN = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">";
	
	public static final String SOAP_ENVELOPE_CLOSE = "</soap:Envelope>";
	
	public static final String SOAP_BODY_OPEN = "<soap:Body>";
	
	public static final String SOAP_BODY_CLOSE = "</soap:Body>";

	public static final String SOAP_HEADER_OPEN = "<soap:Header>";
	
	public static final String SOAP_HEADER_CLOSE = "</soap:Header>";
	
	public static final String SOAP_ACTION = "SOAPAction";
	
	public static final String VORDELSECURE_NAMESPACE = "http://www.fenlefen.com/FenlefenSecure";
	
	/**
	 * Uses single-quoted attributes and declares UTF-8, matching DEFAULT_ENCODING.
	 */
	public static final String XML_HEADER = "<?xml version='1.0' encoding='UTF-8'?>";
	
	public static final String XML_HEADER_WITHOUT_ENCODING = "<?xml version='1.0'?>";
	
	public static final String XML_DTD_TAG = "<!DOCTYPE";
	
	public static final String XML_CDATA_TAG = "<![CDATA[";

	/*
	** Directory Constants
	*/
	public static final String VINSTDIR = "VINSTDIR";
	
	/**
	 * Like VINSTDIR, this names both the system property and the environment variable that Config
	 * reads.
	 */
	public static final String VDISTDIR = "VDISTDIR";
	
	/**
	 * Fallback for Config.getVDirAsString when neither a property nor an environment variable is
	 * set, so paths become relative to the working directory.
	 */
	public static final String PARENT_DIRECTORY = "..";
	
	/**
	 * Joined under VINSTDIR for the user configuration and under VDISTDIR/system for the system
	 * configuration.
	 */
	public static final String CONF_DIR = "conf";
	
	public static final String SYSTEM_DIR = "system";
	
	public static final String TRANSXSL ="stylesheets";
	
	public static final String LOGS = "Logs";
	
	public static final String TRACE_DIR = "trace";
	
	public static final String SCHEMA = "schema";
	
	public static final String JUNIT_DIR = "junit";
	
	public static final String SAMPLES_DIR = "samples";
	
	public static final String DATE_FORMAT = "date.format";
	
	public static final String ADMIN_USER = "admin";	
	
	public static final String KEY_USER = "key";
	
	public static final String LICENSING = "licensing";
	
	public static final String CERT_DIR = "certificates";
	
	/**
	 * Protocol prefix placed before a host when displaying a web service URL.
	 */
	public static final String HTTP = "http://";
	
	/**
	 * Switch for the logging console
	 */
	public static final String SHOW_LOGGING_CONSOLE = "-console";

	/**
	 * Used to indicate HTTP/1.0
	 */
	public static final String HTTP_HEADER_VERSION_10 = "HTTP/1.0";

	/**
	 * Used to indicate HTTP/1.1
	 */
	public static final String HTTP_HEADER_VERSION_11 = "HTTP/1.1";

	/**
	 * Hold the log max entries name
	 */
	public static final String LOG_MAX_ENTRIES = "log.to.console.monitor.max.entries";

	/**
	 * Constants defining SOAP versions 1.1 and 1.2 respectively
	 */
	public static final int SOAPVERSION1_1 = 11;

	/**
	 * Each value is the SOAP version number written without its dot: 11 for 1.1, 12 for 1.2.
	 */
	public static final int SOAPVERSION1_2 = 12;

	public static final String CURRENT_ACTOR_MAGIC = "##current##";
	public static final String ALL_ACTORS_MAGIC = "##all##";

	
    /**
     * Same URI as XMLDSIG_NAMESPACE, so either constant matches the same elements.
     */
    public static final String DSNAMESPACE = "http://www.w3.org/2000/09/xmldsig#";    

    public static final String KEYINFO = "KeyInfo";
    public static final String KEYNAME = "KeyName";    

    public static final String SIGNATURE = "Signature";
    
    public static final String ID_FORMAT_DNAME = "X509DName";
    public static final String ID_FORMAT_USERNAME = "Username";
    /**
     * Differs from ID_FORMAT_USERNAME only in case, so a case-sensitive comparison needs both.
     */
    public static final String ID_FORMAT_USERNAME_LOWER = "username";
    public static final String ID_FORMAT_IPADDRESS = "IPAddress";
    public static final String ID_FORMAT_WINDOWS_DOMAINNAME = "WindowsDomainName";
    public static final String ID_FORMAT_EMAIL_ADDRESS = "EmailAddress";
    public static final String ID_FORMAT_UNSPECIFIED = "Unspecified";
    public static final String ID_FORMAT_KERBEROS = "Kerberos";
    public static final String ID_FORMAT_ENTITY = "Entity";
    public static final String ID_FORMAT_PERSISTENT = "Persistent";
    public static final String ID_FORMAT_TRANSIENT = "Transient";

	/**
	 * The same charset name that BERObject passes when decoding UTF8String content.
	 */
	public static final String UTF_8_ENC = "utf-8";
	
	/** The default encoding to use */
	public static final String DEFAULT_ENCODING = UTF_8_ENC;

	public static final String WSSE = "wsse";
	public static final String DSIG = "dsig";
	public static final String SOAP = "soap";

	/*
	** Signature element locations
	*/
	public static final int SIGN_TOKEN_AND_BODY = 2;	
	
	/**
	 * SIGN_TOKEN_AND_BODY and SIGNATURE_IN_WS_BLOCK share the value 2, so an int comparison cannot
	 * tell them apart.
	 */
	public static final int SIGNATURE_IN_TOKEN = 1;
	
	public static final int SIGNATURE_IN_WS_BLOCK = 2;
	
	/*
	** Certificate element locations
	*/
	public static final String CERTIFICATE = "X509Certificate";
	
	public static final String CERTIFICATE_REF = "SecurityTokenReference";
	
	/** Name of the vordelsecure server configuration file  */
	public static final String SERVER_CONF_FILE = "vordelsecure.cnf";
	
	/** Name of the licenses folder */
	public static final String LICENSE_FOLDER = "licenses";
	
	/** Query type statement */
	public static final int QUERY_SQL_STMT_TYPE = 1;
	
	/** Procedure sql statement */
	public static final int PROCEDURE_SQL_STMT_TYPE = 2;
	
	/** Insert, update, delete type statement */
	public static final int INS_UPD_DEL_SQL_STMT_TYPE = 3;
	
	/** Rows result set type */
	public static final int ROWS_RESULT_SET_TYPE = 1;
	
	/** Columns result set type */
	public static final int COLUMNS_RESULT_SET_TYPE = 2; 

	/** The max field size of a query parameter */
	public static final int MAX_FIELD_SIZE = 1000000;
}
