/*
 * Carries a private key together with its key id, engine, certificate realm and store type, and
 * copies these to and from an entity store record. When writing, the encoded key is encrypted with
 * the password cipher of the currently selected entity store before it is stored. When reading,
 * only the four string fields are restored, and only for keys the entity actually contains.
 */
package com.fenlefen.common.crypto;

import com.fenlefen.client.manager.Manager;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;

import java.security.PrivateKey;

public class PrivateKeyDetails {
    PrivateKey privateKey = null;
    String keyId = null;
    String engine = "";
    String certificateRealm = "";
    /**
     * Defaults to LOCAL. Engine and certificate realm start as empty strings, and the key and key
     * id start as null.
     */
    String storeType = "LOCAL";

    public PrivateKeyDetails() { }

    public PrivateKeyDetails(PrivateKey privateKey, String keyId, String engine, String certificateRealm, String storeType) {
        this.privateKey = privateKey;
        this.keyId = keyId;
        this.engine = engine;
        this.certificateRealm = certificateRealm;
        this.storeType = storeType;
    }

    public String getEngine() {
        return engine;
    }

    public void setEngine(String engine) {
        this.engine = engine;
    }

    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(PrivateKey pk) {
        this.privateKey = pk;
    }

    public String getCertificateRealm() {
        return certificateRealm;
    }

    public void setCertificateRealm(String certificateRealm) {
        this.certificateRealm = certificateRealm;
    }
    
    public String getStoreType() {
        return storeType;
    }

    public void setStoreType(String storeType) {
        this.storeType = storeType;
    }

    /**
     * Engine and storeType are always written. The key, key id and realm are written only when
     * non-null, so a null local value leaves that entity field untouched by this call.
     */
    public void updateToEntity(Entity entity) throws Exception {
        
        if (privateKey != null) {
            // The key's encoded form is encrypted with the cipher of the entity store currently
            // selected in the manager, then stored under "key".
            byte[] rawKey = privateKey.getEncoded();
            PasswordCipher cipher = Manager.getInstance().getSelectedEntityStore().getPasswordCipher();
            byte[] encryptedKey = cipher.encrypt(rawKey);
            entity.setEncryptedValue("key", encryptedKey);
        }
        entity.setStringField("engine", engine);
        
        if (keyId != null)
            entity.setStringField("keyId", keyId);
        if (certificateRealm != null) 
            entity.setStringField("certificateRealm", certificateRealm);
        entity.setStringField("storeType", storeType);
    }

    /**
     * Fields are overwritten only for keys present in the entity, so missing ones keep their
     * current values. The private key field is not read here.
     */
    public void updateFromEntity(Entity entity) throws Exception {
        if (entity == null) {
            return;
        }
        
        ESPK key = entity.getPK();
        // A null primary key or the store's null key leaves every field unchanged, the same as a
        // null entity.
        if (key == null || key.equals(EntityStore.ES_NULL_PK))
            return;

        if (entity.containsKey("engine")) {
            engine = entity.getStringValue("engine");
        } 
        if (entity.containsKey("keyId")) {
            keyId = entity.getStringValue("keyId");
        } 
        if (entity.containsKey("certificateRealm")) {
            certificateRealm = entity.getStringValue("certificateRealm");
        }
        if (entity.containsKey("storeType")) {
            storeType = entity.getStringValue("storeType");
        }
    }
}
