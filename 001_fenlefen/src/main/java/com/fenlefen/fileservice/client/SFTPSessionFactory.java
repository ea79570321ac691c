/*
 * Builds SFTP sessions from stored configuration. configure reads the host, port, user, encrypted
 * password, optional client key pair and trusted host fingerprint, and connect turns these into a
 * live SFTPSession. configure must run before either connect method, because both read the fields
 * it sets. Selector values are resolved against the current message at connect time, so host,
 * port, user, password and fingerprint can vary per message. Server trust rests on a host-key
 * repository that accepts only a key whose MD5 or SHA-256 fingerprint matches the configured one,
 * and strict host key checking rejects any other server.
 */
package com.fenlefen.fileservice.client;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Logger;
import com.jcraft.jsch.UserInfo;
import com.fenlefen.circuit.Message;
import com.fenlefen.common.util.MissingPropertyException;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.dwe.SystemSettings;
import com.fenlefen.el.Selector;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.store.keypairs.KeyPair;
import com.fenlefen.store.keypairs.KeyPairs;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;

public class SFTPSessionFactory implements SesssionFactory 
{
	/**
	 * Entity key naming the hash algorithm; its value must be the exact name of a
	 * FingerprintHashAlg constant.
	 */
	private static final String HOST_FINGERPRINT_HASH_ALG = "hostFingerprintHashAlg";
	
	/**
	 * Hold configured text that connect(Message) resolves against each message.
	 */
	private Selector<String> host;
	private Selector<Integer> port;
	private Selector<String> user;
	private Selector<String> pass;
	/**
	 * Optional key pair for public-key login; when it is null, only the password is offered.
	 */
	private KeyPair clientKP;
	
	/**
	 * Hash used to turn the server's host key into the fingerprint that is compared with the
	 * trusted one.
	 */
	private enum FingerprintHashAlg
	{
		MD5, SHA256;
		public boolean isMD5()
		{
			return (this == MD5);
		}
	}
	private FingerprintHashAlg hostFingerprintHashAlg;
	private String hostFingerprint;

	@Override
	public void configure(ConfigContext ctx, Entity e) throws EntityStoreException 
	{
		host = new Selector<>(e.getStringValue("host"), String.class);
		// Port is optional: when it is absent the selector stays null and connect falls back to
		// getDefaultPort(), which is 22.
		if(e.containsKey("port"))
			port = new Selector<>(e.getStringValue("port"), Integer.class);
		user = new Selector<>(e.getStringValue("username"), String.class);
		try {
			// The stored password is decrypted through the config context and turned into text
			// with the platform default charset; a decryption failure is reported as a store
			// error.
			pass = new Selector<>(new String(ctx.decrypt(e.getEncryptedValue("password"))), String.class);
		} catch (GeneralSecurityException e1) {
			throw new EntityStoreException("cannot decrypt sFTP password", e1);
		}
		clientKP = KeyPairs.getInstance().getKeyPair(e.getReferenceValue("sftpClientKeyPair"));
		
		// Defaulting to MD5 when no hash algorithm is configured
		if (e.containsKey(HOST_FINGERPRINT_HASH_ALG))
			hostFingerprintHashAlg = FingerprintHashAlg.valueOf(e.getStringValue(HOST_FINGERPRINT_HASH_ALG));
		else
			hostFingerprintHashAlg = FingerprintHashAlg.MD5;
		
		// Kept as raw text; connect(Message) resolves it as a selector, while the direct connect
		// uses it unchanged.
		hostFingerprint = e.getStringValue("hostFingerPrint");
	}
	
	final byte[] emptyPassPhrase = new byte[0];
	
	@Override
	public Session connect(Message m) throws MissingPropertyException, IOException 
	{
		int portNum = getDefaultPort();
		// Resolved per message; for example, a port selector that yields 2222 replaces the default
		// 22.
		if(port != null) portNum = port.substitute(m).intValue();
		
		String host = this.host.substitute(m);
		String user = this.user.substitute(m);
		
		// The resolved endpoint is recorded in the message before connecting, so these values are
		// present even if the connection then fails.
		m.put("ftp.host", host);
		m.put("ftp.port", Integer.toString(portNum));
		m.put("ftp.user", user);
		
		//FTP filter for dynamic host fingerprint
		Selector<String> hostFingerPrintSelector = new Selector<>(hostFingerprint, String.class);

		return sftpConnect(host, portNum, user, pass.substitute(m), hostFingerPrintSelector.substitute(m));
	}
	
	@Override
	public Session connect(String host, int port, String userName, String password) throws IOException 
	{
		// Uses the explicit arguments but the configured fingerprint text as it stands, with no
		// selector substitution, plus the configured client key pair if there is one.
		return sftpConnect(host, port, userName, password, hostFingerprint);
	}
	
	/**
	 * Opens an SFTP channel to the host, trusting only a server whose key matches the given fingerprint.
	 */
	private Session sftpConnect(String host, int port, String userName, String password, String hostFingerPrint) throws IOException
	{
		// Timeout in milliseconds from the system setting activetimeout, 30000 when it is unset;
		// it is later applied to the SSH session.
		int timeoutMs = SystemSettings.getInstance().getIntegerSetting("activetimeout", 30000);
		Trace.debug("sftp client connect timeout is " + timeoutMs + " ms");
		try {
			JSch jsch = new JSch();
	
			// We have to override the host repository JSch defaults to include the fingerprint for the trusted server

			jsch.setHostKeyRepository( new HostKeyRepositoryImpl(hostFingerprintHashAlg, hostFingerPrint));
			
			// JSch.setLogger is static, so each connect replaces the logger for all JSch use in
			// the process; messages go to Trace, with JSch levels mapped onto Trace levels.
			JSch.setLogger(new Logger()
			{
				
				@Override
				public boolean isEnabled(int level)
				{
					// A JSch message is logged when the current Trace level is at least its mapped
					// level; for example, at Trace level 2, WARN, ERROR and FATAL pass, but DEBUG
					// and INFO, mapped to 5, do not.
					return Trace.getLevel() >= getFenlefenLevel(level);
				}
				
				@Override
				public void log(int level, String message)
				{
					Trace.trace(message, getFenlefenLevel(level));
				}
				
				private int getFenlefenLevel(int jschLevel)
				{
					switch(jschLevel) 
					{
						case Logger.DEBUG: return 5;
						case Logger.INFO: return 5;
						case Logger.WARN: return 2;
						case Logger.ERROR: return 2;
						case Logger.FATAL: return 0;
						default: return 5;
					}
				}
				
			});
			
			// Only creates the session object; nothing goes over the network until
			// session.connect().
			com.jcraft.jsch.Session session = jsch.getSession(userName, host, port);
		
			// Always enforce host key checking
			Properties config = new Properties();
			config.put("StrictHostKeyChecking", "yes");
			// With strict checking set to yes, a NOT_INCLUDED answer from the repository makes
			// session.connect() throw, so an untrusted server ends the connection before login.
			session.setConfig(config);
			
			if (clientKP != null)
			{
				byte[] privateKey = clientKP.getPrivateKeyEncoded();
				// Both encoded keys are copied before they are handed to JSch, so the key pair's
				// own arrays are not passed on.
				byte[] privateKeyCopy = java.util.Arrays.copyOf(privateKey, privateKey.length);
						
				byte[] publicKey = clientKP.getPublicKeyEncoded();
				byte[] publicKeyCopy = java.util.Arrays.copyOf(publicKey, publicKey.length);
						
				Trace.debug("adding public/private key pair for sftp username: "+userName);
				// The session password doubles as the private key passphrase, and the identity is
				// named after the user.
				jsch.addIdentity(userName, privateKeyCopy, publicKeyCopy, password.getBytes());
			}
			else
			{
				Trace.debug("not adding public/private key pair for sftp username: "+userName);
			}
			
			// password will be given via UserInfo interface.
			UserInfo ui = new MyUserInfo(password);
			// MyUserInfo answers JSch's password prompt with the same password, so password login
			// stays available with or without the key.
			session.setUserInfo(ui);	
			
			// Set before connect, so it covers the connection handshake as well as later reads.
			session.setTimeout(timeoutMs);
			session.connect();
	
			// The sftp channel is opened only on the connected, authenticated session; a
			// JSchException from any of these steps is reported as a connection failure.
			Channel channel = session.openChannel("sftp");
			channel.connect();
			return new SFTPSession((ChannelSftp)channel);
		} catch (JSchException e) {
			throw new IOException("Failed to connect to sFTP server", e);
		}
	}


	@Override
	public String getProtcol() {return "sftp";}

	
	@Override
	public int getDefaultPort() {return 22;}

	/*
	 * Implementation will implement our custom key checking method 
	 */
	class HostKeyRepositoryImpl implements HostKeyRepository
	{
		/**
		 * The trusted fingerprint and its hash algorithm, fixed for the one connection that
		 * creates this repository.
		 */
		private FingerprintHashAlg trustedServerFingerprintHashAlg;
		private String trustedServerFingerprint;
		
		public HostKeyRepositoryImpl(FingerprintHashAlg trustedServerFingerprintHashAlg, String trustedServerFingerprint)
		{
			this.trustedServerFingerprintHashAlg = trustedServerFingerprintHashAlg;
			this.trustedServerFingerprint = trustedServerFingerprint;
		}

		@Override
		public int check(String host, byte[] key)
		{
			String fingerPrint;
			
			// MD5 uses the KeyPair helper, and SHA-256 uses the unpadded Base64 form built below.
			if (trustedServerFingerprintHashAlg.isMD5())
				fingerPrint = KeyPair.getFingerPrintFromBase64DecodedData(key);
			else
				fingerPrint = generateSshSha256Fingerprint(key);
			
			Trace.debug("Checking the host '" + host + "' with fingerprint (" + trustedServerFingerprintHashAlg.toString() + "): " + fingerPrint );
			// The comparison ignores case; a match returns OK and anything else returns
			// NOT_INCLUDED, which the strict checking set in sftpConnect turns into a failed
			// connect.
			if(fingerPrint.equalsIgnoreCase(trustedServerFingerprint))
			{
				Trace.debug("The fingerprint for host " + host + " is trusted");
				return HostKeyRepository.OK;
			}
			else
			{
				Trace.error("The fingerprint for host " + host + " is not trusted");
				return HostKeyRepository.NOT_INCLUDED; // means we do not trust this host
			}

		}
		
		@Override
		public void add(HostKey host, UserInfo ui)
		{
			// Intentionally left empty as we will not add the new key to the repository
		}
		
		@Override
		public void remove(String host, String type)
		{
			// Intentionally left empty as we do not deal with a repository so nothing to remove
		}

		@Override
		public void remove(String host, String type, byte[] key)
		{
			// Intentionally left empty
		}

		@Override
		public String getKnownHostsRepositoryID()
		{
			return null; // assuming we do not have a known_hosts file
		}

		@Override
		public HostKey[] getHostKey()
		{
			return new HostKey[0]; // this method returns all the known host keys so just return a empty array
		}

		@Override
		public HostKey[] getHostKey(String host, String type)
		{
			return new HostKey[0]; // this method returns all the known host keys for a particular host
		}
		
		/**
		 * Hashes the raw host key blob with SHA-256 and Base64-encodes it without padding: a
		 * 32-byte digest encodes to 44 characters ending in one '=', which leaves 43.
		 */
		private String generateSshSha256Fingerprint(final byte[] key)
		{
			byte[] keySha256Digest = DigestUtils.sha256(key);
			return Base64.getEncoder().encodeToString(keySha256Digest).replace("=", "");
		}
	}

	/**
	 * Supplies the fixed password to JSch; the passphrase is null, every prompt is answered true,
	 * and messages are discarded.
	 */
	private static class MyUserInfo implements UserInfo
	{
		private String pw;
		
		public MyUserInfo(String password)
		{
			pw = password;
		}
		
		@Override
		public String getPassphrase()
		{
			return null;
		}

		@Override
		public String getPassword()
		{
			return pw;
		}

		@Override
		public boolean promptPassphrase(String message)
		{
			return true;
		}

		@Override
		public boolean promptPassword(String message)
		{
			return true;
		}

		@Override
		public boolean promptYesNo(String message)
		{
			return true;
		}

		@Override
		public void showMessage(String message)
		{
			
		}
		
	}
}
