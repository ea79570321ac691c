package com.fenlefen.store.keypairs;

import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.trace.Trace;

import java.util.HashMap;
import java.util.Map;

/**
 * This class caches the SSH key pairs of the configuration: the children of type
 * "KeyPair" (fields publicKey, binary, and privateKey, encrypted) of its entity.
 */
public class KeyPairs implements LoadableModule {
    /**
     * Null until configure succeeds, and null again after unload.
     */
    private static KeyPairs instance = null;

    private Map<ESPK, KeyPair> pkToKeyPair;

    public static KeyPairs getInstance() {
        return instance;
    }

    /**
     * Gets a loaded key pair
     * @param pk - the key pair's entity
     * @return KeyPair - the key pair, null if pk names none
     */
    public KeyPair getKeyPair(ESPK pk) {
        // Valid only after configure has succeeded; before that the map is null.
        return pkToKeyPair.get(pk);
    }

    public void configure(ConfigContext pack, Entity entity) throws EntityStoreException {
        Trace.debug("KeyPairs: Configuring");
        try {
            EntityStore es = pack.getStore();
            Map<ESPK, KeyPair> keyPairs = new HashMap<ESPK, KeyPair>();
            for (ESPK pk : es.listChildren(entity.getPK(), es.getTypeForName("KeyPair"))) {
                Entity keyPairEntity = es.getEntity(pk);
                byte[] publicKey = keyPairEntity.getBinaryValue("publicKey");
                // The private key is stored encrypted and decrypted once, here; the cache holds it
                // in clear form.
                byte[] privateKey = pack.decrypt(keyPairEntity.getEncryptedValue("privateKey"));
                keyPairs.put(pk, new KeyPair(privateKey, publicKey));
            }
            // The map is built in full and then swapped in, so a failure part way leaves the
            // previous map in place.
            pkToKeyPair = keyPairs;
        } catch (Exception e) {
            // Any failure, including decryption, becomes an EntityStoreException, and instance is
            // then left as it was.
            throw new EntityStoreException("Error loading keypairs: ", e);
        }
        Trace.debug("keypairs configured");
        // This is set last, so getInstance only ever returns a configured module.
        instance = this;
    }

    public void load(LoadableModule parent, String name) {
        Trace.debug("loading keypairs");
    }

    public void unload() {
        Trace.debug("unloading keypairs");
        instance = null;
    }
}
