/*
 * Posts alerts as status updates through twitter4j. configure decrypts the stored consumer key,
 * consumer secret, access token and token secret with the config context. It then builds a Twitter
 * client carrying those credentials. alert evaluates the message and posts it through that client,
 * but only if an access token was built.
 */
package com.fenlefen.alert.twitter;

import com.fenlefen.alert.AlertEntry;
import com.fenlefen.alert.AlertNotification;
import com.fenlefen.alert.AlertProcessor;
import com.fenlefen.common.Dictionary;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.trace.Trace;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public class AlertTwitterProcessor implements AlertProcessor {

   /**
    * Stays empty unless the entity holds both the consumer key and the consumer secret.
    */
   private String consumerKey = "";
   private String consumerSecret = "";
   
   /**
    * Stays null unless both token fields are present and decrypt cleanly. A null token makes alert
    * skip posting.
    */
   private AccessToken accessToken =null;
   private Twitter twitter = null;

    /**
     * Decryption and decoding errors are only logged. The access token is assigned last, so any
     * such error leaves it null and later alerts post nothing.
     */
    public void configure(ConfigContext pack, Entity obj) throws EntityStoreException {
        try {
	        if(obj.containsKey("consumerKey") && obj.containsKey("consumerSecret")){
	            byte[] key = obj.getBinaryValue("consumerKey");
	            // Each stored value is encrypted binary; it is decrypted first and then decoded as
	            // UTF-8.
	            key = pack.decrypt(key);
	        	consumerKey = new String(key, "utf-8");
	        	byte[] secret = obj.getBinaryValue("consumerSecret");
	            secret = pack.decrypt(secret);
	            consumerSecret = new String(secret, "utf-8");
	        }


	        String accToken, accTokenSecret;
	        if (obj.containsKey("accessToken") && obj.containsKey("accessTokenSecret")) {
                byte[] token = obj.getBinaryValue("accessToken");
                token = pack.decrypt(token);
                accToken = new String(token, "utf-8");
                byte[] tokenSecret = obj.getBinaryValue("accessTokenSecret");
                tokenSecret = pack.decrypt(tokenSecret);
                accTokenSecret = new String(tokenSecret, "utf-8");
                accessToken = new AccessToken(accToken, accTokenSecret);
	        }
            // The client is created even without credentials; when keys are missing, the empty
            // strings and null token are passed through.
            twitter = new TwitterFactory().getInstance();

            twitter.setOAuthConsumer(consumerKey, consumerSecret);
            twitter.setOAuthAccessToken(accessToken);
        } catch (GeneralSecurityException exp) {
            Trace.error(exp);
        } catch (UnsupportedEncodingException uex) {
            Trace.error(uex);
        }
   }

   public boolean alert(Dictionary dictionary, AlertEntry message, AlertNotification notification) {
       try {
           // Without an access token nothing is posted.
           if (accessToken != null) {
               String alertMsg;
               if (notification.isUseDefaultMessage()) {
                   alertMsg = message.getDefaultMessage();
               } else {
                   alertMsg = notification.evaluateCustomMessage(dictionary);
               }
               Status status = twitter.updateStatus(alertMsg);
               if (Trace.isDebugEnabled())
                   Trace.debug("AlertTwitter.process: TwitterStatus  = " + status);
           }
           // Returns true even when nothing was posted because no access token exists.
           return true;
       } catch (TwitterException te) {
           // A failed post is logged with its message and reported as false.
           Trace.error("Twitter service is not available: " + te.getMessage());
           return false;
       }
   }
}
