/*
 * Stand-in for the product's native library "jnimisc": the native methods of
 * com.fenlefen.common.crypto.PasswordCipher (003_fenlefen). The crypto is done by
 * OpenSSL's libcrypto.
 *
 * The cipher keeps its passphrase in the char[] field "password" (encoded here as
 * UTF-8), its mode in "mode" (Mode.id: 1 = SHA1_3DES, 2 = SHA512_AES_PBKDF2) and the
 * master keys in the byte[] fields domainMK/domainSalt (the key it encrypts with) and
 * configMK/configSalt (the key derived for cipher text it found under another key).
 *
 * Cipher text formats (the first byte names the mode, so decrypt does not depend on
 * the cipher's current mode):
 *   SHA512_AES_PBKDF2: 0x02 | salt(16) | iv(12) | AES-256-GCM(plain) | tag(16)
 *       key = PBKDF2-HMAC-SHA512(passphrase, salt, 10000 rounds, 32 bytes): the
 *       master key; the 17 header bytes are authenticated too.
 *   SHA1_3DES:         0x01 | salt(8) | 3DES-CBC(plain | SHA-1(plain))
 *       key and iv = EVP_BytesToKey(des-ede3-cbc, SHA-1, salt, passphrase, 1000).
 *
 * Exceptions, as PasswordCipher.decrypt expects them:
 *   - cipher text whose salt is neither domainSalt nor configSalt: RuntimeException
 *     "cipher text was encrypted with key different from current PasswordCipher key"
 *     (decrypt then calls deriveConfigMKN and decrypts again);
 *   - a wrong passphrase or altered cipher text: javax.crypto.BadPaddingException
 *     (a GeneralSecurityException, thrown as is through decrypt);
 *   - cipher text in no known format and other failures: RuntimeException, which
 *     decrypt turns into a GeneralSecurityException with the same message.
 *
 * isInstanceN: the process runs as a gateway instance when VINSTDIR is set (system
 * property, else environment), as com.fenlefen.common.Config looks it up.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/rand.h>
#include <openssl/sha.h>
#include <openssl/crypto.h>

#include "jniutil.h"
#include "com_fenlefen_common_crypto_PasswordCipher.h"

#define DIFFERENT_KEY "cipher text was encrypted with key different from current PasswordCipher key"

#define AES_MODE 2
#define DES_MODE 1
#define AES_SALT 16
#define AES_IV 12
#define AES_TAG 16
#define AES_KEY 32
#define AES_HDR (1 + AES_SALT)
#define PBKDF2_ROUNDS 10000
#define DES_SALT 8
#define DES_ROUNDS 1000

static jbyteArray toArray(JNIEnv *env, const unsigned char *buf, int len)
{
    jbyteArray a = (*env)->NewByteArray(env, len);
    if (a != NULL)
        (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *)buf);
    return a;
}

/* A byte[] field of the cipher, copied into a malloc'd buffer (NULL when empty). */
static unsigned char *getBytes(JNIEnv *env, jobject self, const char *name, int *len)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID f = (*env)->GetFieldID(env, cls, name, "[B");
    jbyteArray a = (*env)->GetObjectField(env, self, f);
    unsigned char *buf;

    *len = a == NULL ? 0 : (*env)->GetArrayLength(env, a);
    if (*len == 0)
        return NULL;
    buf = malloc(*len);
    (*env)->GetByteArrayRegion(env, a, 0, *len, (jbyte *)buf);
    return buf;
}

static void setBytes(JNIEnv *env, jobject self, const char *name, const unsigned char *buf, int len)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID f = (*env)->GetFieldID(env, cls, name, "[B");
    jbyteArray a = toArray(env, buf, len);
    if (a != NULL)
        (*env)->SetObjectField(env, self, f, a);
}

static void freeSecret(unsigned char *buf, int len)
{
    if (buf != NULL) {
        OPENSSL_cleanse(buf, len);
        free(buf);
    }
}

/* The passphrase (char[] password) as UTF-8. */
static unsigned char *getPassword(JNIEnv *env, jobject self, int *outLen)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID f = (*env)->GetFieldID(env, cls, "password", "[C");
    jcharArray a = (*env)->GetObjectField(env, self, f);
    jsize n = a == NULL ? 0 : (*env)->GetArrayLength(env, a);
    jchar *chars = malloc((n ? n : 1) * sizeof(jchar));
    unsigned char *out = malloc(n * 3 + 1);

    if (n)
        (*env)->GetCharArrayRegion(env, a, 0, n, chars);
    *outLen = (int)utf8Of(chars, n, (char *)out);
    OPENSSL_cleanse(chars, n * sizeof(jchar));
    free(chars);
    return out;
}

static int getModeId(JNIEnv *env, jobject self)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID f = (*env)->GetFieldID(env, cls, "mode", "Lcom/fenlefen/common/crypto/PasswordCipher$Mode;");
    jobject mode = (*env)->GetObjectField(env, self, f);
    if (mode == NULL)
        return 0;
    return (*env)->GetIntField(env, mode, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, mode), "id", "I"));
}

/* Master key for a salt: PBKDF2-HMAC-SHA512 of the passphrase. */
static int deriveKey(JNIEnv *env, jobject self, const unsigned char *salt, unsigned char *key)
{
    int pwLen, ok;
    unsigned char *pw = getPassword(env, self, &pwLen);
    ok = PKCS5_PBKDF2_HMAC((const char *)pw, pwLen, salt, AES_SALT, PBKDF2_ROUNDS, EVP_sha512(), AES_KEY, key);
    freeSecret(pw, pwLen);
    if (!ok)
        throwNew(env, "java/lang/RuntimeException", "master key derivation failed");
    return ok;
}

static int isAesCipherText(const unsigned char *data, int len)
{
    return len >= AES_HDR + AES_IV + AES_TAG && data[0] == AES_MODE;
}

JNIEXPORT jboolean JNICALL Java_com_fenlefen_common_crypto_PasswordCipher_isInstanceN(JNIEnv *env, jobject self)
{
    char *v = property(env, "VINSTDIR");
    const char *e = getenv("VINSTDIR");
    int set = (v != NULL && *v) || (e != NULL && *e);

    free(v);
    return set ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_fenlefen_common_crypto_PasswordCipher_generateDomainMKN(JNIEnv *env, jobject self)
{
    unsigned char salt[AES_SALT], key[AES_KEY];

    if (RAND_bytes(salt, sizeof salt) != 1) {
        throwNew(env, "java/lang/RuntimeException", "no random data for the domain master key salt");
        return;
    }
    if (!deriveKey(env, self, salt, key))
        return;
    setBytes(env, self, "domainSalt", salt, AES_SALT);
    setBytes(env, self, "domainMK", key, AES_KEY);
    OPENSSL_cleanse(key, sizeof key);
}

JNIEXPORT void JNICALL Java_com_fenlefen_common_crypto_PasswordCipher_deriveConfigMKN(JNIEnv *env, jobject self, jbyteArray data)
{
    unsigned char hdr[AES_HDR], key[AES_KEY];
    jsize len;

    if (data == NULL) {
        throwNew(env, "java/lang/NullPointerException", "cipher text is null");
        return;
    }
    len = (*env)->GetArrayLength(env, data);
    if (len >= AES_HDR)
        (*env)->GetByteArrayRegion(env, data, 0, AES_HDR, (jbyte *)hdr);
    if (len < AES_HDR + AES_IV + AES_TAG || hdr[0] != AES_MODE) {
        throwNew(env, "java/lang/RuntimeException", "cipher text carries no master key salt");
        return;
    }
    if (!deriveKey(env, self, hdr + 1, key))
        return;
    setBytes(env, self, "configSalt", hdr + 1, AES_SALT);
    setBytes(env, self, "configMK", key, AES_KEY);
    OPENSSL_cleanse(key, sizeof key);
}

static jbyteArray encryptAes(JNIEnv *env, jobject self, const unsigned char *plain, int plainLen)
{
    int keyLen, saltLen, len, total = AES_HDR + AES_IV + plainLen + AES_TAG;
    unsigned char *key = getBytes(env, self, "domainMK", &keyLen);
    unsigned char *salt = getBytes(env, self, "domainSalt", &saltLen);
    unsigned char *out = malloc(total);
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    jbyteArray result = NULL;

    if (keyLen != AES_KEY || saltLen != AES_SALT) {
        throwNew(env, "java/lang/RuntimeException", "no domain master key");
        goto done;
    }
    out[0] = AES_MODE;
    memcpy(out + 1, salt, AES_SALT);
    if (RAND_bytes(out + AES_HDR, AES_IV) != 1
        || !EVP_EncryptInit_ex(ctx, EVP_aes_256_gcm(), NULL, NULL, NULL)
        || !EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_IVLEN, AES_IV, NULL)
        || !EVP_EncryptInit_ex(ctx, NULL, NULL, key, out + AES_HDR)
        || !EVP_EncryptUpdate(ctx, NULL, &len, out, AES_HDR)
        || !EVP_EncryptUpdate(ctx, out + AES_HDR + AES_IV, &len, plain, plainLen)
        || !EVP_EncryptFinal_ex(ctx, out + AES_HDR + AES_IV + len, &len)
        || !EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_GET_TAG, AES_TAG, out + total - AES_TAG)) {
        throwNew(env, "java/lang/RuntimeException", "AES encryption failed");
        goto done;
    }
    result = toArray(env, out, total);
done:
    EVP_CIPHER_CTX_free(ctx);
    freeSecret(key, keyLen);
    free(salt);
    free(out);
    return result;
}

static jbyteArray decryptAes(JNIEnv *env, jobject self, const unsigned char *data, int dataLen)
{
    int keyLen = 0, saltLen, len, plainLen = dataLen - AES_HDR - AES_IV - AES_TAG;
    unsigned char *key = NULL, *salt, tag[AES_TAG];
    unsigned char *plain = malloc(plainLen + 1);
    EVP_CIPHER_CTX *ctx = NULL;
    jbyteArray result = NULL;

    /* the key the cipher text was made with: the domain key, else the derived config key */
    salt = getBytes(env, self, "domainSalt", &saltLen);
    if (saltLen == AES_SALT && memcmp(salt, data + 1, AES_SALT) == 0)
        key = getBytes(env, self, "domainMK", &keyLen);
    free(salt);
    if (key == NULL) {
        salt = getBytes(env, self, "configSalt", &saltLen);
        if (saltLen == AES_SALT && memcmp(salt, data + 1, AES_SALT) == 0)
            key = getBytes(env, self, "configMK", &keyLen);
        free(salt);
    }
    if (key == NULL || keyLen != AES_KEY) {
        throwNew(env, "java/lang/RuntimeException", "%s", DIFFERENT_KEY);
        goto done;
    }
    memcpy(tag, data + dataLen - AES_TAG, AES_TAG);
    ctx = EVP_CIPHER_CTX_new();
    if (!EVP_DecryptInit_ex(ctx, EVP_aes_256_gcm(), NULL, NULL, NULL)
        || !EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_IVLEN, AES_IV, NULL)
        || !EVP_DecryptInit_ex(ctx, NULL, NULL, key, data + AES_HDR)
        || !EVP_DecryptUpdate(ctx, NULL, &len, data, AES_HDR)
        || !EVP_DecryptUpdate(ctx, plain, &len, data + AES_HDR + AES_IV, plainLen)
        || !EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_TAG, AES_TAG, tag)) {
        throwNew(env, "java/lang/RuntimeException", "AES decryption failed");
        goto done;
    }
    if (EVP_DecryptFinal_ex(ctx, plain + len, &len) <= 0) {
        throwNew(env, "javax/crypto/BadPaddingException", "cannot decrypt: wrong passphrase or altered cipher text");
        goto done;
    }
    result = toArray(env, plain, plainLen);
done:
    EVP_CIPHER_CTX_free(ctx);
    freeSecret(key, keyLen);
    freeSecret(plain, plainLen + 1);
    return result;
}

/* 3DES key and iv from the passphrase and salt (SHA-1 based EVP_BytesToKey). */
static int desKey(JNIEnv *env, jobject self, const unsigned char *salt, unsigned char *key, unsigned char *iv)
{
    int pwLen, ok;
    unsigned char *pw = getPassword(env, self, &pwLen);
    ok = EVP_BytesToKey(EVP_des_ede3_cbc(), EVP_sha1(), salt, pw, pwLen, DES_ROUNDS, key, iv) > 0;
    freeSecret(pw, pwLen);
    return ok;
}

static jbyteArray encryptDes(JNIEnv *env, jobject self, const unsigned char *plain, int plainLen)
{
    unsigned char key[EVP_MAX_KEY_LENGTH], iv[EVP_MAX_IV_LENGTH], digest[SHA_DIGEST_LENGTH];
    int len, tail, max = 1 + DES_SALT + plainLen + SHA_DIGEST_LENGTH + 8;
    unsigned char *out = malloc(max);
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    jbyteArray result = NULL;

    out[0] = DES_MODE;
    SHA1(plain, plainLen, digest);
    if (RAND_bytes(out + 1, DES_SALT) != 1 || !desKey(env, self, out + 1, key, iv)
        || !EVP_EncryptInit_ex(ctx, EVP_des_ede3_cbc(), NULL, key, iv)
        || !EVP_EncryptUpdate(ctx, out + 1 + DES_SALT, &len, plain, plainLen)
        || !EVP_EncryptUpdate(ctx, out + 1 + DES_SALT + len, &tail, digest, SHA_DIGEST_LENGTH)
        || (len += tail, !EVP_EncryptFinal_ex(ctx, out + 1 + DES_SALT + len, &tail))) {
        throwNew(env, "java/lang/RuntimeException", "3DES encryption failed");
    } else {
        result = toArray(env, out, 1 + DES_SALT + len + tail);
    }
    EVP_CIPHER_CTX_free(ctx);
    OPENSSL_cleanse(key, sizeof key);
    free(out);
    return result;
}

static jbyteArray decryptDes(JNIEnv *env, jobject self, const unsigned char *data, int dataLen)
{
    unsigned char key[EVP_MAX_KEY_LENGTH], iv[EVP_MAX_IV_LENGTH], digest[SHA_DIGEST_LENGTH];
    int len = 0, tail = 0, bodyLen = dataLen - 1 - DES_SALT;
    unsigned char *plain = malloc(bodyLen + 8);
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    jbyteArray result = NULL;

    if (!desKey(env, self, data + 1, key, iv)
        || !EVP_DecryptInit_ex(ctx, EVP_des_ede3_cbc(), NULL, key, iv)
        || !EVP_DecryptUpdate(ctx, plain, &len, data + 1 + DES_SALT, bodyLen)) {
        throwNew(env, "java/lang/RuntimeException", "3DES decryption failed");
        goto done;
    }
    if (EVP_DecryptFinal_ex(ctx, plain + len, &tail) <= 0 || (len += tail) < SHA_DIGEST_LENGTH
        || (SHA1(plain, len - SHA_DIGEST_LENGTH, digest),
            CRYPTO_memcmp(digest, plain + len - SHA_DIGEST_LENGTH, SHA_DIGEST_LENGTH) != 0)) {
        throwNew(env, "javax/crypto/BadPaddingException", "cannot decrypt: wrong passphrase or altered cipher text");
        goto done;
    }
    result = toArray(env, plain, len - SHA_DIGEST_LENGTH);
done:
    EVP_CIPHER_CTX_free(ctx);
    OPENSSL_cleanse(key, sizeof key);
    freeSecret(plain, bodyLen + 8);
    return result;
}

static unsigned char *getData(JNIEnv *env, jbyteArray data, int *len)
{
    unsigned char *buf;
    if (data == NULL) {
        throwNew(env, "java/lang/NullPointerException", "data is null");
        return NULL;
    }
    *len = (*env)->GetArrayLength(env, data);
    buf = malloc(*len + 1);
    (*env)->GetByteArrayRegion(env, data, 0, *len, (jbyte *)buf);
    return buf;
}

JNIEXPORT jbyteArray JNICALL Java_com_fenlefen_common_crypto_PasswordCipher_encryptN(JNIEnv *env, jobject self, jbyteArray data)
{
    int len, mode = getModeId(env, self);
    unsigned char *plain = getData(env, data, &len);
    jbyteArray result = NULL;

    if (plain == NULL)
        return NULL;
    if (mode == AES_MODE)
        result = encryptAes(env, self, plain, len);
    else if (mode == DES_MODE)
        result = encryptDes(env, self, plain, len);
    else
        throwNew(env, "java/lang/RuntimeException", "unknown PasswordCipher mode");
    freeSecret(plain, len + 1);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_fenlefen_common_crypto_PasswordCipher_decryptN(JNIEnv *env, jobject self, jbyteArray data)
{
    int len;
    unsigned char *in = getData(env, data, &len);
    jbyteArray result = NULL;

    if (in == NULL)
        return NULL;
    if (isAesCipherText(in, len))
        result = decryptAes(env, self, in, len);
    else if (len >= 1 + DES_SALT + 8 && in[0] == DES_MODE && (len - 1 - DES_SALT) % 8 == 0)
        result = decryptDes(env, self, in, len);
    else
        throwNew(env, "java/lang/RuntimeException", "cipher text is not in a known PasswordCipher format");
    free(in);
    return result;
}
