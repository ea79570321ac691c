package com.fenlefen.store.pgpkeypairs;

import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;

/**
 * This class caches PGP keys
 *
 */
public class PGPKeyPairs implements LoadableModule {
    /**
     * Keyed by alias and null until configure runs. If an alias appears twice, the last pair read
     * replaces the earlier one.
     */
    private Map<String, PGPKeyPair> aliasToKeyPair;

    public PGPKeyPairs() {
    }

    /**
     * Null before configure finishes and again after unload.
     */
    private static PGPKeyPairs instance = null;
    public static PGPKeyPairs getInstance() {
        return instance;
    }

    /**
     * Gets all the currently loaded key pairs
     * @return List<PGPKeyPair> - All the keys that are currently loaded into the system
     */
    public List<PGPKeyPair> getKeyPairs() {
        // Returns a new list, so callers can change it without touching the cache.
        List<PGPKeyPair> v = new ArrayList<>();
        Iterator<PGPKeyPair> e = aliasToKeyPair.values().iterator();

        while (e.hasNext()) {
            PGPKeyPair kp = e.next();
            v.add(kp);
        }

        return v;
    }


    public PGPKeyPair getKeyPairFromAlias(String alias){
        return aliasToKeyPair.get(alias);
    }

    /**
     * Configure the PGP module
     * @param pack - context for configuration
     * @param entity - entity stating where the keys went to be found
     * @throws com.fenlefen.es.EntityStoreException - This occurs when there is difficulties in accessing the key store
     */
    public void configure(ConfigContext pack, Entity entity) throws EntityStoreException {
        try {
            Trace.debug("PGPKeyPairs: Configuring");
            EntityStore es = pack.getStore();

            // List all the key pairs so we can load them
            EntityType keyPairType = es.getTypeForName("PGPKeyPair");
            Collection<ESPK> keyPairPks = es.listChildren(entity.getPK(), keyPairType);
            int size = keyPairPks.size();
            // A new map replaces the old one on each configure, sized to the number of child
            // entities.
            aliasToKeyPair = new HashMap<String, PGPKeyPair>(size);
            Iterator<ESPK> ii = keyPairPks.iterator();
            while (ii.hasNext()) {
                ESPK pk = ii.next();
                Entity keyPairEntity = es.getEntity(pk);
                String alias = keyPairEntity.getStringValue("alias");
                byte publicKey[] = keyPairEntity.getBinaryValue("publicKey");
                // The private key is stored encrypted and decrypted through the config context, so
                // the cache holds the decrypted bytes.
                byte privateKey[] = keyPairEntity.getEncryptedValue("privateKey");
                privateKey = pack.decrypt(privateKey);
                PGPKeyPair kp = new PGPKeyPair(alias, privateKey, publicKey);
                aliasToKeyPair.put(alias, kp);
            }

        } catch (Exception e) {
            // One unreadable key pair aborts the whole load, and instance is then left unchanged.
            throw new EntityStoreException("Error loading pgpkeypairs: ", e);
        }
        Trace.debug("pgpkeypairs configured");
        // Published only after every pair has loaded.
        instance = this;
    }

    /**
     * Deals with reading a private PGP key
     * @param bytes - The PGP key
     * @return PGPSecretKeyRingCollection - An accessible format for what has been read in
     * @throws IOException - This will occur is the PGP encoded message has errors
     * @throws PGPException - This occurs when there is a problem with BouncyCastle
     */
    public PGPSecretKeyRingCollection readPrivateKey(byte[] bytes) throws IOException, PGPException{
        PGPSecretKeyRingCollection pgpSec = null;

        //Convert from the byte array to something PGP can handle
        try (InputStream keyIn = new ByteArrayInputStream(bytes)) {
            // getDecoderStream accepts both ASCII-armoured and binary key data.
            try (InputStream ds = PGPUtil.getDecoderStream(keyIn)) {
                pgpSec = new PGPSecretKeyRingCollection(ds, new BcKeyFingerprintCalculator());
            }
        }
        return pgpSec;
    }

    /**
     * Read in a PGP encoded private key
     * @param pgpSec - The secret and private keys
     * @param keyID - The ID of the key being found
     * @param pass - The pass phrase to decrypt it
     * @return PGPPrivateKey - The private key from that encoded message
     * @throws PGPException - This occurs if there is a problem with BouncyCastle
     * @throws NoSuchProviderException - This happens if there is a problem getting the needed cryptographic provider
     */
    public PGPPrivateKey findSecretKey(PGPSecretKeyRingCollection pgpSec, long keyID, char[] pass) throws PGPException, NoSuchProviderException {
        // An unknown keyID gives null rather than an exception.
        PGPSecretKey pgpSecKey = pgpSec.getSecretKey(keyID);
        if (pgpSecKey == null) {
            return null;
        }
        // Needs the BouncyCastle provider registered under the name "BC". A failure to decrypt
        // with the passphrase comes back as a PGPException.
        return pgpSecKey.extractPrivateKey(new JcePBESecretKeyDecryptorBuilder().setProvider("BC").build(pass));
    }

    public void unload() {
        Trace.debug("unloading pgpkeypairs");
        instance = null;
    }

    /**
     * Nothing is cached here. The pairs are loaded only by configure.
     */
    public void load(LoadableModule parent, String name) {
        Trace.debug("loading pgpkeypairs");
    }
}
