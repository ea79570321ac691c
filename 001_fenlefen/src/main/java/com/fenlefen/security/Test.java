package com.fenlefen.security;

import com.fenlefen.system.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.EncodedKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Cross-provider signature check. The argument "sign" writes signatures with every installed
 * provider. Any other first argument is taken as a provider name, and its signatures are verified
 * against every other provider in both directions.
 */
public class Test {
	static final String[] signAlgs = new String[] { 
		"RSA",
		"DSA",
		"ECDSA"
	};
	
	static final String[] digestAlgs = new String[] { 
		"MD2",
		"MD5",
		"SHA1",
		"SHA224",
		"SHA256",
		"SHA384",
		"SHA512"
	};

	/**
	 * Get the PrivateKey from a file.
	 * The PrivateKey is generated with the given provider.
	 * the keys directory contains pkcs#8 RSA, DSA and ECDSA files.
	 * 
	 * @return a private key
	 * @param provider - the security provider.
	 * @param algo - the algorithm, i.e. RSA, DSA or ECDSA
	 * 
	 * @throws Exception - if something goes wrong.
	 */
	static PrivateKey getPrivateKey(String provider, String algo) throws Exception {
		// read the key & decode it.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The key file is named after the algorithm itself, e.g. keys/RSA.priv, so the names in
		// signAlgs must match the file names.
		try(FileInputStream fis = new FileInputStream("keys/" + algo + ".priv")) {
			// "default" takes the first provider in preference order that supports the algorithm.
			// Any other value must name a registered provider, or getInstance throws.
			KeyFactory factory = "default".equals(provider) ? KeyFactory.getInstance(algo) : KeyFactory.getInstance(algo, provider);
			com.fenlefen.system.Util.relay(fis, bos);
			EncodedKeySpec spec = new PKCS8EncodedKeySpec(bos.toByteArray());
			// generate PrivateKey
			PrivateKey pk = factory.generatePrivate(spec);
			// print out the provider name that was used to generate the key.
			System.out.println("\t\tprovider for key: " + factory.getProvider());
			return pk;
		}
	}
	
	/**
	 * Get the public key that matches the earlier loaded private key.
	 * 
	 * @param provider - the provider to use to generate the key.
	 * @param algo - RSA, DSA or ECDSA
	 * @return a PublicKey
	 * @throws Exception - if anything goes wrong.
	 */
	static PublicKey getPublicKey(String provider, String algo) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// read public key, decode it and generate key
		try(FileInputStream fis = new FileInputStream("keys/" + algo + ".pub")) {
			KeyFactory factory = "default".equals(provider) ? 
					KeyFactory.getInstance(algo) : 
						KeyFactory.getInstance(algo, provider);
							com.fenlefen.system.Util.relay(fis, bos);
							// Public keys are decoded as X.509 SubjectPublicKeyInfo, while private
							// keys are decoded as PKCS#8.
							EncodedKeySpec spec = new X509EncodedKeySpec(bos.toByteArray());
							return factory.generatePublic(spec);
		}
	}

	/**
	 * Both signing and verifying cover these exact bytes. The text is ASCII, so any
	 * ASCII-compatible default charset gives the same 11 bytes.
	 */
	static byte[] signValue = "hello world".getBytes();
	
	/**
	 * Cross check the signature, i.e. a signature done with provider 'from' is verified
	 * using provider 'to'. It's assumed that signing was done to a directory with the same
	 * name as the sign provider that was used to create the signature.
	 * 
	 * @param from - signature provider
	 * @param to - verification provider.
	 * @throws Exception - if something goes wrong.
	 */
	static void doVerify(String from, String to) throws Exception {
		File input = new File("out");
		input = new File(input, from);
		// everything is under directory out/<provider>. So only these exist.
		if(!input.isDirectory())
			return;
		
		System.out.println("verify provider " + from + " with " + to);
		// The loop follows what exists on disk, not signAlgs or digestAlgs, so only combinations
		// that were actually signed get verified.
		File[] signAlgos = input.listFiles();
		// loop over RSA, DSA and ECDSA
		for(File signAlgo : signAlgos) {
			// signature algorithm
			String signAlgoName = signAlgo.getName();
			PublicKey pub;
			// public key
			try {
				// NoSuchAlgorithmException means the verifying provider has no KeyFactory for this
				// algorithm, and that case is skipped silently. Other key errors are printed.
				pub = getPublicKey(to, signAlgoName);
			} catch(NoSuchAlgorithmException nsa) {
				// algorithm not supported by this provider.
				continue;
			} catch(Exception e) {
				// some key issue
				System.out.println("\t\tcan't load key for " + signAlgoName + ": " + e.getMessage());
				continue;
			}
			
			// loop over the digest algorithms, files have name MdAlg
			for(File digestAlgo : signAlgo.listFiles()) {
				// the digest algorithm.
				String digestAlgoName = digestAlgo.getName();
				// read the signature
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				try(FileInputStream content = new FileInputStream(digestAlgo)) {
				com.fenlefen.system.Util.relay(content, bos);
				}
				try {
					// e.g. signer SHA1withRSA using provider 'to'
					Signature sig = Signature.getInstance(digestAlgoName + "with" + signAlgoName, to);		
					sig.initVerify(pub);
					// the message
					sig.update(signValue);
					// verify the signature
					boolean rc = sig.verify(bos.toByteArray());
					System.out.println("Verify " + digestAlgo + ": " + rc);
				} catch(Exception e) {
					System.out.println("verify failed: " + e);
				}
			}
		}
	}

	/**
	 * Run signature over test data in order to create files with signatures. The signature
	 * is stored in a file out/<provider>/<signAlg>/<digestAlg>. The provider field is contained
	 * in subdirectories which name is the name of the provider that does the signing. The digestAlg
	 * field matches the digest algorithm that is used, i.e. MD5, SHA1, SHA224, etc.
	 * 
	 * @param provider - the provider to use ("default" or a provider name).
	 * @throws Exception - if something goes wrong.
	 */
	static void doSign(String provider) throws Exception {
		System.out.println("sign for provider " + provider);
		File outDir = new File("out");
		outDir = new File(outDir, provider);
		
		// loop over RSA, DSA and ECDSA
		for(String signAlgo : signAlgs) {
			File signDir = new File(outDir, signAlgo);
			System.out.println("\tdo for signature algo " + signAlgo);
			PrivateKey key;
			
			// get private key. If we don't support that algorithm, then the key can't
			// be loaded.
			try {
				// On failure the key stays null. The digest loop still runs, so unsupported
				// Signature algorithms are reported, but no file is written.
				key = getPrivateKey(provider, signAlgo);
			} catch(Exception e) {
				System.out.println("\tCan't load private key");
				e.printStackTrace();
				key = null;
			}
			// loop over digest algorithms
			for(String digestAlgo : digestAlgs) {
			System.out.println("\tdo for digest algo " + digestAlgo);			
					String algo = digestAlgo + "with" + signAlgo;
					try {
						Signature sig;
						if(!"default".equals(provider)) {
							sig = Signature.getInstance(algo, provider);
						} else {
							sig = Signature.getInstance(algo);
						}
						// init with the private key.
						if(key != null) {
							sig.initSign(key);
							sig.update(signValue);
							byte[] buf = sig.sign();
							// Directories are created only once a signature exists, so
							// out/<provider>/<alg> holds only combinations that worked, which is
							// what doVerify walks.
							if(!outDir.isDirectory())
								outDir.mkdirs();
							if(!signDir.isDirectory())
								signDir.mkdir();
							try(FileOutputStream fos = new FileOutputStream(new File(signDir, digestAlgo))) {
								fos.write(buf);
							}
						}
					} catch(NoSuchAlgorithmException nsa) {
						System.out.println("\t\tnot supported");
					} catch(Exception e) {
						e.printStackTrace();
					}
			}
		}
	}
	
	public static void main(String[]args) throws Exception {
		// Providers come back in JCA preference order.
		Provider []allProviders = Security.getProviders();
		String []providerNames = new String[allProviders.length];
		int i = 0;
		for(Provider p : allProviders) {
			providerNames[i++] = p.getName();
		}
		
		if(args[0].equals("sign")) {
			for(String providerName : providerNames) {
				doSign(providerName);
			}
		} else {
			for(String p : providerNames) {
				if(!p.equals(args[0])) {
					// Each pair is checked both ways, args[0] to p and p to args[0].
					doVerify(args[0], p);
					doVerify(p, args[0]);
				}
			}
		}
	}
}
