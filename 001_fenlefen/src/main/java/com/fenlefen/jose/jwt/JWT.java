package com.fenlefen.jose.jwt;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Class that corresponds to JWT and its functionality.
 *
 */

public class JWT {
	
	protected Header header;
	
	protected Claim claim;

	/**
	 * Constructs a JWT.
	 * @param header The header of the JWT
	 * @param claim The claim of the JWT
	 * @throws IllegalArgumentException Thrown when both header and claim are null
	 */
	public JWT(Header header, Claim claim) throws IllegalArgumentException{
		// Only the case where both are null is rejected. With a null claim, the verify methods
		// throw NullPointerException when they dereference getClaim().
		if((header == null) && (claim==null))
			throw new IllegalArgumentException();
		
		this.header = header;
		this.claim = claim;
	}
	
	/**
	 * Gets the Header of the JWT.
	 * @return Header
	 */
	public Header getHeader(){
		return header;
	}

	/**
	 * Sets the Header.
	 * @param header
	 */
	public void setHeader(Header header) {
		this.header = header;
	}

	/**
	 * Gets the Claim of the JWT
	 * @return Claim 
	 */
	public Claim getClaim(){
		return claim;
	}

	/**
	 * Sets the Claim
	 * @param claim
	 */
	public void setClaim(Claim claim) {
		this.claim = claim;
	}
	
	/**
	 * This method is used to verify the issuer field of the claim.
	 * @param issuer the issuer with which to verify the issuer field.
	 * @return true if the token is issued by the specified issuer.
	 */
	public boolean verifyIssuer(String issuer){
		// The match is exact and case-sensitive. A null issuer argument throws
		// NullPointerException, while a missing iss claim gives false.
		return issuer.equals(getClaim().iss);
	}
	
	/**
	 * This method is used to verify the time field of the claim. This method verifies the token within the validity period.
	 * @param currentTimeMillis timeInMillis is the current time in millis.
	 * @param timeSkewInSeconds is the time skew in seconds to accomodate time skew across various machines working in live
	 * @return true if the nbf, exp and iat claims are all satisfied within the skew
	 */
	public boolean verifyTime(long currentTimeMillis, long timeSkewInSeconds) {
		
		// Integer division drops the milliseconds: 1999 ms becomes 1 s.
		long currentTimeInSecs = currentTimeMillis/1000;
		
		// The checks short-circuit in this order, so later checks are skipped after the first
		// failure. A claim that is absent counts as satisfied.
		boolean timeverified = verifyNotBeforeTime( currentTimeInSecs, timeSkewInSeconds)
				&& verifyExpirationTime(  currentTimeInSecs, timeSkewInSeconds)
				&& verifyIssuedAtTime(currentTimeInSecs, timeSkewInSeconds);
		
		if( ! timeverified ){
			Trace.error("the JWT token has expired");
		}
		
		return timeverified;
	}
	
	private boolean verifyNotBeforeTime(long currentTimeInSecs, long timeSkewInSeconds){
		
		if (getClaim().nbf == null){
			return true;
		}
		
		// With nbf = 1000 and skew = 60, the token is accepted from currentTimeInSecs = 940.
		long notBeforeSubstractSkew = getClaim().nbf - timeSkewInSeconds;
		if (Trace.isDebugEnabled() ){
			Trace.debug( "Verifying the not before time. Checking if currentTimeInSecs:" + currentTimeInSecs +
						" is greater than or equal to claim nbf substract skew:" + notBeforeSubstractSkew );
		}
		return ( currentTimeInSecs >= notBeforeSubstractSkew);
	}
	
	private boolean verifyIssuedAtTime(long currentTimeInSecs, long timeSkewInSeconds){
		
		if(getClaim().iat == null){
			return true;
		}
		
		// With iat = 1000 and skew = 30, currentTimeInSecs = 970 still passes, so an iat up to
		// skew seconds ahead is tolerated.
		long issuedAtSubstractSkew = getClaim().iat - timeSkewInSeconds;
		if( Trace.isDebugEnabled()) {
			Trace.debug("Verifying the issued at time. Checking if currentTimeInSecs:" + currentTimeInSecs +
					" is greater than or equal to claim iat substract skew:" + issuedAtSubstractSkew );
		}
		
		
		return (currentTimeInSecs >= issuedAtSubstractSkew);
	}
	
	private boolean verifyExpirationTime(long currentTimeInSecs,  long timeSkewInSeconds) {
		
		if (getClaim().exp == null) {
			return true;
		}
		// With exp = 1000 and skew = 60, the token is accepted up to and including
		// currentTimeInSecs = 1060.
		long expiryPlusSkew = getClaim().exp + timeSkewInSeconds; 

		if( Trace.isDebugEnabled() ){
			Trace.debug( "Verifying the expiration time. Checking if currentTimeInSecs:" + currentTimeInSecs +
					" is less than or equal to claim exp plus skew:" + expiryPlusSkew );
		}
		
		return  ( currentTimeInSecs <= ( getClaim().exp + timeSkewInSeconds));
	}
	

	/**
	 * This method is used to verify the audience field of the claim. This method verifies if the audience in the JWT is
	 * one of the audiences the consumer trusts.
	 * @param validAudiences List of audiences which consumer trusts
	 * @return boolean true if the audience in the JWT is one of the audiences in the validAudiences list.
	 */
	public boolean verifyAudience(Collection<String> validAudiences){
		// The match uses the collection's own equality. A missing aud passes only if the
		// collection contains null.
		return (validAudiences.contains(getClaim().aud));
	}

	
	/**
	 * This class represents JWT Claim;
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@XmlAccessorType( XmlAccessType.FIELD)
	public static class Claim {
	    /**
		 * This OPTIONAL parameter holds the expiration time value in seconds since the Epoch
		 */
	    @XmlElement(nillable = true, required = false)
		public Long exp;
		
	    /**
		 * This OPTIONAL parameter holds the not-before time value in seconds since the Epoch
		 * 
		 */
	    @XmlElement(nillable = true, required = false)
		public Long nbf;
		
		/**
		 * This OPTIONAL parameter holds the the time at which the JWT is issued in seconds since the Epoch
		 */
	    @XmlElement(nillable = true, required = false)
		public Long iat;

		/**
		 * This OPTIONAL parameter holds the issuer of the JWT. The value should be a StringOrURI value.
		 */
	    @XmlElement(nillable = true, required = false)
		public String iss;
		
		/** This OPTIONAL parameter holds the a string or URI representing the audience
		 */
	    @XmlElement(nillable = true, required = false)
	    public String aud;
			
	    /**
	     * This OPTIONAL parameter holds the principal that is the subject of the JWT. The value should be either a string or URI string.
	     */
	    @XmlElement(nillable = true, required = false)
	    public String prn;
			
	    /**
	     * This OPTIONAL parameter holds jwt Id value. This can be used to identify the JWT and guarantee that a token with the same jti value is used at most one time.
	     */
	    @XmlElement(nillable = true, required = false)
	    public String jti;
			
	    /**
	     * This OPTIONAL parameter holds the type of the token
	     */
	    @XmlElement(nillable = true, required = false)
	    public String typ;
	
	    /**
	     * Holds every claim that has no field of its own. Values are kept as strings.
	     */
	    private HashMap<String, String> extensions = new HashMap<String, String>();
	
		public Claim setExpirationTimeSeconds(Long exp){
			this.exp = exp;
			return this;
		}
		
		public Claim setNotBeforeTimeSeconds(Long nbf){
			this.nbf = nbf;
			return this;
		}
	
		public Claim setIssuedAtTimeSeconds(Long iat){
			this.iat = iat;
			return this;
		}
	
		public Claim setIssuer(String iss){
			this.iss = iss;
			return this;
		}
		
		public Claim setAudience(String aud){
		    this.aud = aud;
		    return this;
		}
		
		public Claim setPrincipal(String prn){
		    this.prn = prn;
		    return this;
		}
	
		public Claim setJwtId(String jti){
		    this.jti = jti;
		    return this;
		}
		
		
		public Claim setType(String typ){
		    this.typ = typ;
		    return this;
		}
	
		@JsonAnySetter
		public void addExtension(String key, String value){
			Trace.debug("Got key: "+key+", with value: " +value);
			extensions.put(key, value);
		}
		
		/**
		 * Existing keys are overwritten by the incoming map. A null map throws
		 * NullPointerException.
		 */
		public void addExtensions(HashMap<String,String> exts) {
			extensions.putAll(exts);
		}
	
		@JsonAnyGetter
		@XmlTransient
		public Map<String, String> getaddExtensions(){
			return extensions;
		}
		
		public void trace(int level, ObjectMapper mapper) throws IOException {
			JsonFactory fac = new JsonFactory();
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			Writer out = new OutputStreamWriter(os);
			JsonGenerator gen = fac.createGenerator(out);
			gen.useDefaultPrettyPrinter();
			mapper.writeValue(gen, this);
			// The generator and the writer both buffer. Flushing and closing must happen before
			// toByteArray, or the traced text comes out truncated.
			gen.flush();
			gen.close();
			// The writer and new String both use the platform default charset, so the bytes decode
			// back to the same text.
			Trace.trace(new String(os.toByteArray()), level);
		}
	}


}
