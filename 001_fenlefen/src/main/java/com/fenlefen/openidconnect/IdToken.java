/*
 * Models an OpenID Connect ID token as a signed JWT. The nested Builder gathers claim values
 * through chained setters, and build turns them into a Claim, serializes it with the supplied
 * ObjectMapper for a duplicate-name check, sets the header and signs with RS256 or HS256. parse
 * goes the other way: it splits a compact token into three segments, decodes the header and claim
 * JSON, runs the same duplicate check, maps both with Jackson and keeps the signature bytes with
 * the signed content. verifyAtHash and verifyCHash compare the hash claims with values the caller
 * supplies.
 */
package com.fenlefen.openidconnect;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenlefen.common.util.JsonStreamDuplicateFinder;
import com.fenlefen.jose.crypto.SignatureAlgorithm;
import com.fenlefen.jose.jwt.Header;
import com.fenlefen.jose.jwt.JWS;
import com.fenlefen.jose.jwt.JWT;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlElement;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

public class IdToken extends JWS {
    /**
     * Adds the ID token claims to the base JWT claims; build fills it by hand and parse gets it
     * from Jackson. Only sub is marked required, and only in the XML binding annotations.
     */
    public static class Claim extends JWT.Claim implements Serializable {
        private static final long serialVersionUID = 1L;
        
        @XmlElement(nillable = false, required = true)
        public String sub;

        @XmlElement(nillable = true, required = false)
        public String auth_time;

        @XmlElement(nillable = true, required = false)
        public String acr;

        @XmlElement(nillable = true, required = false)
        public List<String> amr;

        @XmlElement(nillable = true, required = false)
        public String azp;

        @XmlElement(nillable = true, required = false)
        public String at_hash;
        
        @XmlElement(nillable = true, required = false)
        public String c_hash;

        @XmlElement(nillable = true, required = false)
        public String nonce;

    }
    

	/**
	 * Nothing is validated until build apart from the constructor's null check. A mapper, an
	 * algorithm and the key for that algorithm (privateKey for RS256, keyBytes for HS256) must be
	 * set before build.
	 */
	public static class Builder {
		private String kid;

        private final String sub;
		private String auth_time;
		private String acr;
		private List<String> amr;
		private String azp;
		private String at_hash;
		private String c_hash;

		private final Long exp;
		private Long nbf;
		private final Long iat;
		private final String iss;
		private String aud;

		private String jti;
		private String typ;
		private HashMap<String, String> extensions = new HashMap<String, String>();

		private String nonce;
		
		PrivateKey privateKey;
		SignatureAlgorithm algorithm;
		ObjectMapper mapper;
		byte[] keyBytes;

		/**
		 * Create an idToken builder from the required arguments from the
		 * specification
		 * 
		 * @param sub
		 *            Subject
		 * @param iat
		 *            Issued at time Required
		 * @param exp
		 *            expiration time Required
		 * @param iss
		 *            Issuer Required
		 * @param aud
		 *            Audience Required
		 * 
		 * @throws IllegalArgumentException
		 *             If any of the required fields are not present
		 */
		public Builder(String sub, Long iat, Long exp, String iss, String aud) throws IllegalArgumentException {
			// sub is stored before the check and is not part of it, so a null subject is accepted;
			// any of the other four arguments being null throws.
			this.sub = sub;
			if (exp == null || iss == null || aud == null || iat == null) {
				throw new IllegalArgumentException("Invalid arguments for ID Token");
			}
			this.exp = exp;
			this.iss = iss;
			this.aud = aud;
			this.iat = iat;
		}

		/**
		 * Set the key id placed in the header.
		 * 
		 * @param kid
		 *            the key id
		 * @return the builder
		 */
		public Builder setKid(String kid) {
			this.kid = kid;
			return this;
		}

		/**
		 * @param auth_time
		 */
		public Builder setAuth_time(String auth_time) {
			this.auth_time = auth_time;
			return this;
		}

		/**
		 * @param acr
		 */
		public Builder setAcr(String acr) {
			this.acr = acr;
			return this;
		}

		/**
		 * @param amr
		 */
		public Builder setAmr(String amr) {
			// Each call appends one value, creating the list on first use; after setAmr(List) the
			// additions go into the list that was passed in.
			if (this.amr == null) {
				this.amr = new ArrayList<String>();
			}
			this.amr.add(amr);
			return this;
		}

		/**
		 * @param amr
		 */
		public Builder setAmr(List<String> amr) {
			// Replaces any values appended so far and keeps the caller's list itself, not a copy.
			this.amr = amr;
			return this;
		}

		/**
		 * @param azp
		 */
		public Builder setAzp(String azp) {
			this.azp = azp;
			return this;
		}

		/**
		 * @param at_hash
		 */
		public Builder setAt_hash(String at_hash) {
			this.at_hash = at_hash;
			return this;
		}
		
		/**
		 * @param c_hash
		 */
		public Builder setC_hash(String c_hash) {
			this.c_hash = c_hash;
			return this;
		}

		/**
		 * Set the notBefore claim. Optional.
		 * 
		 * @param nbf
		 *            if present, the token has to be processed starting from
		 *            this date
		 * @return the builder
		 */
		public Builder setNbf(Long nbf) {
			this.nbf = nbf;
			return this;
		}

		/**
		 * @param jti
		 * @return builder
		 */
		public Builder setJti(String jti) {
			this.jti = jti;
			return this;
		}

		/**
		 * @param typ
		 *            (type)
		 * @return builder
		 */
		public Builder setTyp(String typ) {
			this.typ = typ;
			return this;
		}

		/**
		 * Add some custom claim extensions.
		 * 
		 * @param extensions
		 * @return builder
		 */
		public Builder setExtensions(Map<String, String> extensions) {
			// Extensions accumulate across calls, later keys overwriting earlier ones; a null map
			// throws NullPointerException from putAll.
			this.extensions.putAll(extensions);
			// A non-null aud entry is moved out of the map into the audience, overriding the
			// constructor value: {aud: x, foo: y} leaves aud = x and only foo as an extension.
			if (this.extensions.get("aud") != null) {
				this.aud = (String) this.extensions.get("aud");
				this.extensions.remove("aud");
			}
			return this;
		}

		public Builder setNonce(String nonce) {
			this.nonce = nonce;
			return this;
		}

		public Builder setPrivateKey(PrivateKey privateKey) {
			this.privateKey = privateKey;
			return this;
		}

		public Builder setAlgorithm(SignatureAlgorithm algorithm) {
			this.algorithm = algorithm;
			return this;
		}
		
		public Builder setMapper(ObjectMapper mapper) {
			this.mapper = mapper;
			return this;
		}

		public Builder setKeyBytes(byte[] keyBytes) {
			this.keyBytes = keyBytes;
			return this;
		}

		/**
		 * Build the id token from the various arguments previously supplied
		 * 
		 * @return the generated JWS object
		 * @throws IOException 
		 */
		
		public JWS build() throws IOException {
			if (mapper == null) {
				throw new IllegalArgumentException("Must provide a mapper");
			}

			Claim claim = new Claim();
			claim.sub = this.sub;
			claim.auth_time = this.auth_time;
			claim.acr = this.acr;
			claim.amr = this.amr;
			claim.azp = this.azp;
			claim.at_hash = this.at_hash;
			claim.c_hash = this.c_hash;
			
			claim.exp = this.exp;
			claim.nbf = this.nbf;
			claim.iat = this.iat;

			claim.iss = this.iss;
			claim.aud = this.aud;
			claim.jti = this.jti;
			claim.typ = this.typ;
			claim.addExtensions(extensions);
			// An empty nonce is stored as null, the same as never setting it.
			claim.nonce = (!StringUtils.isEmpty(this.nonce)) ? this.nonce : null;

			// This IOException reaches the caller directly, unlike the signing failures below.
			if (containsDuplicates(mapper.writeValueAsString(claim))) {
				throw new IOException("Claim contains duplicates");
			}

			Header header = new Header();
			// A null algorithm fails here with NullPointerException, before the signing switch.
			header.setAlgorithm(algorithm.getNameForJson());
			header.setType(this.typ);
			header.setKeyID(this.kid);
			header.setType("JWT");
			JWT jwt = new JWT(header, claim);

			JWS jws = null;
			try {
				// RS256 signs with privateKey and HS256 with keyBytes, ignoring the other key
				// field. Any other algorithm throws IllegalArgumentException, which is not among
				// the caught types and so leaves unchanged.
				switch (algorithm) {
				case RS256:
					jws = JWS.sign(jwt, privateKey, SignatureAlgorithm.RS256, mapper);
					break;
				case HS256:
					jws = JWS.sign(jwt, keyBytes, SignatureAlgorithm.HS256, mapper);
					break;
				default:
					throw new IllegalArgumentException(
							"Signature Algorithm for signing the jwt assertion must be either RS256 or HS256");
				}

				return jws;
			} catch (InvalidKeyException | NoSuchAlgorithmException | SignatureException | IOException e) {
				// Signing failures, IOException included, reach the caller as
				// IllegalArgumentException with the cause attached.
				throw new IllegalArgumentException(e.getMessage(), e);
			}
		}
	}

    public IdToken(Header header, Claim claim, byte[] beSignature, byte[] signedContent) {
        super(header, claim, beSignature, signedContent);
    }

    public static IdToken parse(ObjectMapper mapper, String jwt) throws IOException {
        // String.split drops trailing empty strings, so a token ending in a dot such as a.b.
        // yields 2 pieces and is rejected, while a.b.c yields 3.
        String[] pieces = jwt.split(Pattern.quote("."));
        if (pieces.length != 3) throw new IllegalStateException("Expected JWT to have 3 segments separated by '.', but it has "+pieces.length+" segments");
        // Commons Codec decodes both the URL-safe and the standard base64 alphabets, with or
        // without padding.
        String jsonHeader = new String(Base64.decodeBase64(pieces[0]), "UTF-8");
        String jsonClaim = new String(Base64.decodeBase64(pieces[1]), "UTF-8");

        // Only the claim JSON is scanned, before mapping; the header is not.
        if (containsDuplicates(jsonClaim)) throw new IOException("Claim contains duplicates");

        Claim claim = null;
        Header header = null;
        claim = mapper.readValue(jsonClaim, Claim.class);
        header = mapper.readValue(jsonHeader, Header.class);
        // The signed content is the two encoded segments joined by a dot, not the decoded JSON, as
        // a JWS signature covers; getBytes uses the platform default charset.
        return new IdToken(header,
                           claim,
                           Base64.decodeBase64(pieces[2]),
                           new String(pieces[0]+"."+pieces[1]).getBytes());
    }

    private static boolean containsDuplicates(String jsonClaim) throws IOException, JsonParseException {

        JsonFactory jfactory = new JsonFactory();
        JsonParser jParser = null;
        try {
            jParser = jfactory.createParser(jsonClaim);
            // Passing the first token starts the scan at the root of the claim document.
            JsonStreamDuplicateFinder.findDuplicates(jParser, jParser.nextToken());
            
        } finally {
            // close parser
            if (jParser != null) {
                // Closing in finally runs even when the scan throws; a close failure is printed,
                // not rethrown, so it cannot hide the scan's exception.
                try {
                    jParser.close();
                } catch (IOException e) {
                    // can't do anything more about this
                    e.printStackTrace();
                }
            }
        }
        // Reaching this line means the scan finished without throwing, and the result is false.
        return false;
    }

	/**
	 * Verify the access token against its hash.
	 * 
	 * @param at_hash
	 */
	public boolean verifyAtHash(String at_hash) {
		// claim is inherited from JWS and cast; an instance holding another claim type throws
		// ClassCastException here.
		String expectedAtHash = ((Claim)claim).at_hash;

		// A blank or absent at_hash claim passes any argument; otherwise the match is exact and
		// case-sensitive, so a null argument returns false.
		if (StringUtils.isNotBlank(expectedAtHash)) {
			boolean result = expectedAtHash.equals(at_hash);
			if (Trace.isDebugEnabled()) {
				Trace.debug("Verification of the access token hash is "
						+ ((result) ? "sucessful." : "unsuccessful."));
			}
			return result;
		} else {
			if (Trace.isDebugEnabled()) {
				Trace.debug("No at_hash claim found. No verification required.");
			}
			return true;
		}
	}
	
	/**
	 * Verify the authorization code against its hash.
	 * 
	 * @param c_hash
	 */
	public boolean verifyCHash(String c_hash) {
		String expectedCHash = ((Claim)claim).c_hash;

		// Same rule as verifyAtHash: a blank c_hash passes, otherwise exact string equality with
		// the given value.
		if (StringUtils.isNotBlank(expectedCHash)) {
			boolean result = expectedCHash.equals(c_hash);
			if (Trace.isDebugEnabled()) {
				Trace.debug("Verification of the authorization code hash is "
						+ ((result) ? "sucessful." : "unsuccessful."));
			}
			return result;
		} else {
			if (Trace.isDebugEnabled()) {
				Trace.debug("No c_hash claim found. No verification required.");
			}
			return true;
		}
	}
}
