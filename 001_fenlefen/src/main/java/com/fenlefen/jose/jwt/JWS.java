package com.fenlefen.jose.jwt;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenlefen.common.util.JsonStreamDuplicateFinder;
import com.fenlefen.jose.crypto.AsciiStringSigner;
import com.fenlefen.jose.crypto.HmacSHA256Signer;
import com.fenlefen.jose.crypto.RsaSHA256Signer;
import com.fenlefen.jose.crypto.SignatureAlgorithm;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateKey;

import org.apache.commons.codec.binary.Base64;

/**
 * This class represents a JWS.
 *
 */

public class JWS extends JWT {
	
	/**
	 * Delimiter "." that has to be added while generating the JWT.
	 */
	private final static String DELIMITER = ".";
	
	/**
	 * Decoded signature byte array.
	 */
	private final byte[] signatureBytes;
	
	/**
	 * Content bytes = encoded header + "." + encoded claim
	 */
	private final byte[] contentBytes;
	
	/**
	 * Constructs a JWS.
	 * @param header The header of the JWT
	 * @param claim The claim of the JWT
	 * @param signatureBytes The signature bytes
	 * @param contentBytes The contentBytes of the JWS
	 * @throws IllegalArgumentException Thrown when the header and claim parameters are null
	 */
	public  JWS(Header header, Claim claim, byte[] signatureBytes, byte[] contentBytes) throws IllegalArgumentException{
		super(header, claim);
		this.signatureBytes = signatureBytes;
		this.contentBytes = contentBytes;
	}
	
	/**
	 * Gets the decoded signature bytes of a JWS
	 * @return byte array of decoded signature
	 */
	public byte[] getSignatureBytes(){
		return this.signatureBytes;
	}
	
	/**
	 * Gets the content bytes signed of a 'JWS'. 
	 * @return byte array of the non-signature part (header and claim parts) of the JSON string
	 */
	public byte[] getContentBytes(){
		return this.contentBytes;
	}
	
	/**
	 * This method is used to parse the JSON string representing the JWS string and convert it into the JWT DTO class.
	 * @param tokenString The JWS encoded string
	 * @param mapper The Jackson custom ObjectMapper.
	 * @return JWS The instantiated JWS bean.
	 * @throws JsonParseException Signals there's something wrong with the token string format
	 * @throws JsonMappingException Signals that the mapper encountered some issue while instantiating the JWS bean.
	 * @throws IOException Signals I/O errors.
	 */
	public static JWS parse(String tokenString, ObjectMapper mapper ) throws JsonParseException, JsonMappingException, IOException{
		
		/* Split the header, payload and signature parts and decode them. */
		int firstDot = tokenString.indexOf('.');
		byte[] base64DecodedHeader = Base64.decodeBase64(tokenString.substring(0, firstDot ));
		
		int secondDot = tokenString.indexOf('.', firstDot + 1 );
		byte[] base64DecodedClaim = Base64.decodeBase64(tokenString.substring(firstDot+1, secondDot));
		
		byte[] base64DecodedSignature = Base64.decodeBase64(tokenString.substring(secondDot+1));
		
		byte[] signedContentBytes = tokenString.substring(0, secondDot).getBytes();

		Header header = (Header)mapper.readValue(base64DecodedHeader, Header.class);		
		
		/* Reject claims containing duplicate keys before mapping them */
		JsonParser jParser = null ;
		try{
			JsonFactory jfactory = new JsonFactory();
			jParser = jfactory.createParser( new String(base64DecodedClaim ));
			JsonStreamDuplicateFinder.findDuplicates(jParser, jParser.nextToken());
		}finally{
			if(jParser != null){
				jParser.close();
			}
		}
		
		Claim claim = (Claim)mapper.readValue(base64DecodedClaim, Claim.class);
		
		return new JWS(header, claim, base64DecodedSignature, signedContentBytes);
		
	}
	
	
	/**
	 * This method is used to sign a JWT and create a JWS.
	 * @param jwt The jwt object to be signed.
	 * @param signingKey The private key to use for signing the JWT.
	 * @param signatureAlgorithm This parameter is enum used as an input parameter which looks like RS256, RS384 etc.
	 * @param mapper The Jackson custom ObjectMapper.
	 * @return JWS
	 * @throws JsonGenerationException
	 * @throws JsonMappingException
	 * @throws IOException I/O exception
	 * @throws NoSuchAlgorithmException Unsupported Algorithm. Algorithm that is not recognized by the library
	 * @throws InvalidKeyException Invalid Key as key provided is not a valid RSA key.
	 * @throws SignatureException Signature exception.
	 */
	public static JWS sign(JWT jwt, PrivateKey signingKey, SignatureAlgorithm signatureAlgorithm,
			ObjectMapper mapper) throws JsonGenerationException,
			JsonMappingException, IOException, NoSuchAlgorithmException,
			InvalidKeyException,SignatureException{
		
		if (signatureAlgorithm != SignatureAlgorithm.RS256) {
			throw new NoSuchAlgorithmException("Unsupported algorithm for a private key: " + signatureAlgorithm);
		}
		/*
		 * If the signingKey is not an instance of RSAPrivateKey, then we try to get the
		 * RSAPrivate key by doing KeyFactory.translateKey() and just having the algorithm too.
		 * Throw an InvalidKeyException if the input key cannot be translated to RSA Private Key
		 * */
		if(!(signingKey instanceof RSAPrivateKey) ){
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			signingKey = (PrivateKey) keyFactory.translateKey(signingKey);
		}
		/* Get an RSA signer */
		RsaSHA256Signer signer = new RsaSHA256Signer(signingKey);
		/* Create the ascii signer */
		AsciiStringSigner asciiSigner = new AsciiStringSigner(signer);
		
		/* Get the content string that needs to be signed as ( header + "."+ claim )*/
		String contentString = getContentString(jwt,mapper);
		/* Get the bytes that needs to be signed */
		byte[] contentBytes = contentString.getBytes();
		/* Sign the content*/
		byte[] signaturebytes = asciiSigner.sign(contentBytes);
		
		
		return new JWS(jwt.getHeader(), jwt.getClaim(), signaturebytes, contentBytes);

	}
	
	/**
	 * This method is used to sign a JWT and create a JWS.
	 * @param jwt The jwt object to be signed.
	 * @param signingKey The key to use for signing the JWT. The key is a byte array.
	 * @param signatureAlgorithm This parameter is enum used as an input parameter which looks like RS256, RS384 etc.
	 * @param mapper The Jackson custom ObjectMapper.
	 * @return JWS
	 * @throws IOException I/O exception
	 * @throws NoSuchAlgorithmException Unsupported Algorithm. Algorithm that is not recognized by the library
	 * @throws InvalidKeyException Invalid Key as key provided is not a valid HMAC key.
	 * @throws SignatureException Signature exception.
	 * */
	public static JWS sign(JWT jwt, byte[] signingKey , SignatureAlgorithm signatureAlgorithm,
			ObjectMapper mapper) throws IOException, NoSuchAlgorithmException,
			InvalidKeyException, SignatureException{

		if (signatureAlgorithm != SignatureAlgorithm.HS256) {
			throw new NoSuchAlgorithmException("Unsupported algorithm for a byte key: " + signatureAlgorithm);
		}
		HmacSHA256Signer signer = new HmacSHA256Signer(signingKey);
		AsciiStringSigner asciiSigner = new AsciiStringSigner(signer);
		
		/* Get the content string that needs to be signed as ( header + "."+ claim )*/
		String contentString = getContentString(jwt,mapper);
		/* Get the bytes that needs to be signed */
		byte[] contentBytes = contentString.getBytes();
		/* Sign the content*/
		byte[] signaturebytes = asciiSigner.sign(contentBytes);
		
		return new JWS(jwt.getHeader(), jwt.getClaim(), signaturebytes, contentBytes);
		
	}
	
	/**
	 * This method constructs and returns the JWS string which consists of three parts ,
	 * header base64url encoded , claim base64url encoded and the signature of the first two parts encoded using
	 * base64url encoding. The three parts are delimited by ".".
	 * 
	 * @return jws -String
	 */
	public String generateSignatureString(){
		return (new String(contentBytes)) + DELIMITER + Base64.encodeBase64URLSafeString(signatureBytes);
	}
	
	/**
	 * Constructs and returns the header and claim JSON strings base64URLSafe encoded and joined by ".".
	 * This is a convenience function which uses Jackson based ObjectMapper for constructing the header and claim JSON strings.
	 * @param jwt
	 * @param mapper Jackson based ObjectMapper
	 * @return the encoded header and claim JSON strings.
	 * @throws JsonGenerationException
	 * @throws JsonMappingException
	 * @throws IOException
	 */
	protected static String getContentString(JWT jwt, ObjectMapper mapper) throws JsonGenerationException,
	JsonMappingException, IOException{
		String returnValue = Base64.encodeBase64URLSafeString(mapper.writeValueAsString(jwt.getHeader()).getBytes())+ DELIMITER +
				Base64.encodeBase64URLSafeString(  mapper.writeValueAsString(jwt.getClaim()).getBytes());
		return returnValue;
	}
	
	
}
