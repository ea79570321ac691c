/*
 * Stand-in for the product's native library "vradius": the native methods of
 * com.fenlefen.radius.Client, Packet and PacketIterator (001_fenlefen). It speaks
 * RADIUS itself (RFC 2865) over UDP; MD5 and the random request authenticator come
 * from OpenSSL's libcrypto.
 *
 * A Packet's "cookie" points at a struct packet: its code and its attributes in
 * order (type, up to 253 value bytes). The Map view groups the attributes by type,
 * in the order each type first appears.
 *
 * Values going in (put, putString, putAll) may be a String, which the attribute
 * type's encode(String) turns into one of the others, a byte[] (as is), a Number
 * (4 bytes, network order) or a java.net.InetAddress (its address bytes). Values
 * coming out are, by the registered attribute type: Integer for Numeric and
 * Enumerated, java.net.InetAddress for InetAddress, else byte[].
 *
 * Client.transmit sends the packet as an Access-Request to each server in turn
 * (source address/port from the Client's constructor when given): random request
 * authenticator, User-Password hidden with the shared secret (RFC 2865 5.2). Each
 * server is tried 1 + retries times, waiting "timeout" seconds for a reply whose
 * identifier and response authenticator match; other datagrams are dropped. The
 * reply comes back as a new Packet; when no server answers, transmit throws a
 * RuntimeException.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <stdio.h>
#include <unistd.h>
#include <poll.h>
#include <time.h>
#include <netdb.h>
#include <sys/socket.h>
#include <netinet/in.h>
#include <openssl/evp.h>
#include <openssl/rand.h>

#include "jniutil.h"
#include "com_fenlefen_radius_Client.h"
#include "com_fenlefen_radius_Packet.h"
#include "com_fenlefen_radius_PacketIterator.h"

#define MAX_VALUE 253
#define MAX_PACKET 4096
#define HDR 20
#define USER_PASSWORD 2
#define MAX_PASSWORD 128

struct attr {
    int type;
    int len;
    unsigned char data[MAX_VALUE];
};

struct packet {
    int code;
    int n, cap;
    struct attr *attrs;
};

struct server {
    char *address;
    unsigned short port;
    char *secret;
    int retries;
    int timeout;
};

struct client {
    unsigned short port;
    char *src;
    int n;
    struct server *servers;
    unsigned int id;
};

struct iter {
    struct packet p;
    int pos;
};

static jfieldID cookieField(JNIEnv *env, jobject obj)
{
    jclass c = (*env)->GetObjectClass(env, obj);
    return (*env)->GetFieldID(env, c, "cookie", "J");
}

static void *getCookie(JNIEnv *env, jobject obj)
{
    jfieldID f = cookieField(env, obj);
    return f == NULL ? NULL : (void *)(intptr_t)(*env)->GetLongField(env, obj, f);
}

static void setCookie(JNIEnv *env, jobject obj, void *p)
{
    jfieldID f = cookieField(env, obj);
    if (f != NULL)
        (*env)->SetLongField(env, obj, f, (jlong)(intptr_t)p);
}

static struct packet *getPacket(JNIEnv *env, jobject obj)
{
    struct packet *p = getCookie(env, obj);
    if (p == NULL && !(*env)->ExceptionCheck(env))
        throwNew(env, "java/lang/IllegalStateException", "RADIUS packet disposed");
    return p;
}

/* ---- attribute list ---- */

static struct attr *addAttr(struct packet *p)
{
    if (p->n == p->cap) {
        int cap = p->cap ? p->cap * 2 : 8;
        struct attr *a = realloc(p->attrs, cap * sizeof *a);
        if (a == NULL)
            return NULL;
        p->attrs = a;
        p->cap = cap;
    }
    memset(&p->attrs[p->n], 0, sizeof p->attrs[p->n]);
    return &p->attrs[p->n++];
}

static void removeType(struct packet *p, int type)
{
    int i, j = 0;
    for (i = 0; i < p->n; i++)
        if (p->attrs[i].type != type)
            p->attrs[j++] = p->attrs[i];
    p->n = j;
}

static int hasType(struct packet *p, int type)
{
    int i;
    for (i = 0; i < p->n; i++)
        if (p->attrs[i].type == type)
            return 1;
    return 0;
}

/* true when attribute i is the first of its type */
static int firstOfType(struct packet *p, int i)
{
    int j;
    for (j = 0; j < i; j++)
        if (p->attrs[j].type == p->attrs[i].type)
            return 0;
    return 1;
}

static int distinctTypes(struct packet *p)
{
    int i, n = 0;
    for (i = 0; i < p->n; i++)
        n += firstOfType(p, i);
    return n;
}

/* ---- Java values ---- */

static int isInstance(JNIEnv *env, jobject o, const char *cls)
{
    jclass c = (*env)->FindClass(env, cls);
    return c != NULL && (*env)->IsInstanceOf(env, o, c);
}

/* adds v to a collection; 0 on success, else an exception is pending */
static int addTo(JNIEnv *env, jobject collection, jobject v)
{
    jclass c = (*env)->FindClass(env, "java/util/Collection");
    (*env)->CallBooleanMethod(env, collection, (*env)->GetMethodID(env, c, "add", "(Ljava/lang/Object;)Z"), v);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

/* the code of an AttributeType, or -1 when key is none */
static int attrCode(JNIEnv *env, jobject key)
{
    jclass c = (*env)->FindClass(env, "com/fenlefen/radius/AttributeType");
    if (key == NULL || c == NULL || !(*env)->IsInstanceOf(env, key, c))
        return -1;
    return (*env)->GetIntField(env, key, (*env)->GetFieldID(env, c, "code", "I"));
}

/* the registered AttributeType for a code, or a new one named "unknown" */
static jobject typeObject(JNIEnv *env, int code)
{
    jclass c = (*env)->FindClass(env, "com/fenlefen/radius/AttributeType");
    jmethodID from = (*env)->GetStaticMethodID(env, c, "fromType", "(I)Lcom/fenlefen/radius/AttributeType;");
    jobject t = (*env)->CallStaticObjectMethod(env, c, from, (jint)code);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        t = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(ILjava/lang/String;)V"),
                              (jint)code, (*env)->NewStringUTF(env, "unknown"));
    }
    return t;
}

/* the Java value of an attribute, typed by its registered AttributeType */
static jobject decode(JNIEnv *env, struct attr *a)
{
    jobject t = typeObject(env, a->type);
    jobject v = NULL;
    if (t == NULL)
        return NULL;
    if (a->len == 4 && (isInstance(env, t, "com/fenlefen/radius/attributes/Numeric")
                        || isInstance(env, t, "com/fenlefen/radius/attributes/Enumerated"))) {
        jclass ic = (*env)->FindClass(env, "java/lang/Integer");
        jint n = (jint)(((unsigned)a->data[0] << 24) | ((unsigned)a->data[1] << 16)
                        | ((unsigned)a->data[2] << 8) | a->data[3]);
        v = (*env)->CallStaticObjectMethod(env, ic, (*env)->GetStaticMethodID(env, ic, "valueOf", "(I)Ljava/lang/Integer;"), n);
    } else if ((a->len == 4 || a->len == 16) && isInstance(env, t, "com/fenlefen/radius/attributes/InetAddress")) {
        jclass ac = (*env)->FindClass(env, "java/net/InetAddress");
        jbyteArray b = (*env)->NewByteArray(env, a->len);
        (*env)->SetByteArrayRegion(env, b, 0, a->len, (jbyte *)a->data);
        v = (*env)->CallStaticObjectMethod(env, ac, (*env)->GetStaticMethodID(env, ac, "getByAddress", "([B)Ljava/net/InetAddress;"), b);
    } else {
        jbyteArray b = (*env)->NewByteArray(env, a->len);
        if (b != NULL)
            (*env)->SetByteArrayRegion(env, b, 0, a->len, (jbyte *)a->data);
        v = b;
    }
    (*env)->DeleteLocalRef(env, t);
    return v;
}

/* stores the value's bytes in a; 0 on success, else an exception is pending */
static int encode(JNIEnv *env, jobject key, jobject value, struct attr *a)
{
    jobject v = value;
    int ok = 0;
    char msg[160];

    if (v != NULL && isInstance(env, v, "java/lang/String")) {
        jclass c = (*env)->GetObjectClass(env, key);
        v = (*env)->CallObjectMethod(env, key, (*env)->GetMethodID(env, c, "encode", "(Ljava/lang/String;)Ljava/lang/Object;"), value);
        if ((*env)->ExceptionCheck(env))
            return -1;
    }
    if (v == NULL) {
        ok = 0;
    } else if (isInstance(env, v, "[B")) {
        jsize n = (*env)->GetArrayLength(env, v);
        if (n <= MAX_VALUE) {
            (*env)->GetByteArrayRegion(env, v, 0, n, (jbyte *)a->data);
            a->len = n;
            ok = 1;
        }
    } else if (isInstance(env, v, "java/lang/Number")) {
        jclass c = (*env)->FindClass(env, "java/lang/Number");
        jint n = (*env)->CallIntMethod(env, v, (*env)->GetMethodID(env, c, "intValue", "()I"));
        if ((*env)->ExceptionCheck(env))
            return -1;
        a->data[0] = (unsigned char)(n >> 24);
        a->data[1] = (unsigned char)(n >> 16);
        a->data[2] = (unsigned char)(n >> 8);
        a->data[3] = (unsigned char)n;
        a->len = 4;
        ok = 1;
    } else if (isInstance(env, v, "java/net/InetAddress")) {
        jclass c = (*env)->FindClass(env, "java/net/InetAddress");
        jbyteArray b = (*env)->CallObjectMethod(env, v, (*env)->GetMethodID(env, c, "getAddress", "()[B"));
        jsize n;
        if ((*env)->ExceptionCheck(env))
            return -1;
        n = (*env)->GetArrayLength(env, b);
        (*env)->GetByteArrayRegion(env, b, 0, n, (jbyte *)a->data);
        a->len = n;
        ok = 1;
    }
    if (!ok) {
        snprintf(msg, sizeof msg, "RADIUS attribute %d: value cannot be encoded", a->type);
        throwNew(env, "java/lang/IllegalArgumentException", "%s", msg);
        return -1;
    }
    return 0;
}

/* a new ArrayList of the values of the given type */
static jobject valueList(JNIEnv *env, struct packet *p, int type)
{
    jclass lc = (*env)->FindClass(env, "java/util/ArrayList");
    jobject list = (*env)->NewObject(env, lc, (*env)->GetMethodID(env, lc, "<init>", "()V"));
    int i;
    for (i = 0; i < p->n && list != NULL; i++) {
        if (p->attrs[i].type == type) {
            jobject v = decode(env, &p->attrs[i]);
            if ((*env)->ExceptionCheck(env) || addTo(env, list, v) != 0)
                return NULL;
            (*env)->DeleteLocalRef(env, v);
        }
    }
    return list;
}

/* replaces the values of key by those of the list; returns the old ones or null */
static jobject putList(JNIEnv *env, struct packet *p, jobject key, jobject values)
{
    int type = attrCode(env, key);
    jobject old = NULL;
    jclass lc = (*env)->FindClass(env, "java/util/List");
    jint i, n;
    struct packet tmp = { p->code, 0, 0, NULL };

    if (type < 0 || type > 255) {
        throwNew(env, "java/lang/IllegalArgumentException", "not a RADIUS attribute type");
        return NULL;
    }
    n = values == NULL ? 0 : (*env)->CallIntMethod(env, values, (*env)->GetMethodID(env, lc, "size", "()I"));
    if ((*env)->ExceptionCheck(env))
        return NULL;
    for (i = 0; i < n; i++) {
        jobject v = (*env)->CallObjectMethod(env, values, (*env)->GetMethodID(env, lc, "get", "(I)Ljava/lang/Object;"), i);
        struct attr *a = (*env)->ExceptionCheck(env) ? NULL : addAttr(&tmp);
        if (a == NULL) {
            if ((*env)->ExceptionCheck(env)) {
                free(tmp.attrs);
                return NULL;
            }
            throwNew(env, "java/lang/OutOfMemoryError", "RADIUS packet");
            free(tmp.attrs);
            return NULL;
        }
        a->type = type;
        if (encode(env, key, v, a) != 0) {
            free(tmp.attrs);
            return NULL;
        }
        (*env)->DeleteLocalRef(env, v);
    }
    if (hasType(p, type))
        old = valueList(env, p, type);
    removeType(p, type);
    for (i = 0; i < tmp.n; i++) {
        struct attr *a = addAttr(p);
        if (a == NULL) {
            throwNew(env, "java/lang/OutOfMemoryError", "RADIUS packet");
            break;
        }
        *a = tmp.attrs[i];
    }
    free(tmp.attrs);
    return old;
}

static jobject newPacketObject(JNIEnv *env, struct packet *p)
{
    jclass c = (*env)->FindClass(env, "com/fenlefen/radius/Packet");
    jmethodID ctor = (*env)->GetMethodID(env, c, "<init>", "(J)V");
    return (*env)->NewObject(env, c, ctor, (jlong)(intptr_t)p);
}

static void freePacket(struct packet *p)
{
    if (p != NULL) {
        free(p->attrs);
        free(p);
    }
}

/* ---- Packet ---- */

JNIEXPORT jlong JNICALL Java_com_fenlefen_radius_Packet_init(JNIEnv *env, jclass cls, jobject client, jint type)
{
    struct packet *p = calloc(1, sizeof *p);
    if (p == NULL) {
        throwNew(env, "java/lang/OutOfMemoryError", "RADIUS packet");
        return 0;
    }
    p->code = type;
    return (jlong)(intptr_t)p;
}

JNIEXPORT void JNICALL Java_com_fenlefen_radius_Packet_dispose(JNIEnv *env, jobject self)
{
    struct packet *p = getCookie(env, self);
    setCookie(env, self, NULL);
    freePacket(p);
}

JNIEXPORT jint JNICALL Java_com_fenlefen_radius_Packet_getTypeCode(JNIEnv *env, jobject self)
{
    struct packet *p = getPacket(env, self);
    return p == NULL ? 0 : p->code;
}

JNIEXPORT void JNICALL Java_com_fenlefen_radius_Packet_get(JNIEnv *env, jobject self, jobject key, jobject values)
{
    struct packet *p = getPacket(env, self);
    int type = attrCode(env, key), i;
    if (p == NULL || type < 0)
        return;
    for (i = 0; i < p->n; i++) {
        if (p->attrs[i].type == type) {
            jobject v = decode(env, &p->attrs[i]);
            if ((*env)->ExceptionCheck(env) || addTo(env, values, v) != 0)
                return;
            (*env)->DeleteLocalRef(env, v);
        }
    }
}

JNIEXPORT jint JNICALL Java_com_fenlefen_radius_Packet_size(JNIEnv *env, jobject self)
{
    struct packet *p = getPacket(env, self);
    return p == NULL ? 0 : distinctTypes(p);
}

JNIEXPORT jobject JNICALL Java_com_fenlefen_radius_Packet_put(JNIEnv *env, jobject self, jobject key, jobject values)
{
    struct packet *p = getPacket(env, self);
    return p == NULL ? NULL : putList(env, p, key, values);
}

JNIEXPORT jstring JNICALL Java_com_fenlefen_radius_Packet_getString(JNIEnv *env, jobject self, jobject key)
{
    struct packet *p = getPacket(env, self);
    int type = attrCode(env, key), i;
    if (p == NULL || type < 0)
        return NULL;
    for (i = 0; i < p->n; i++) {
        if (p->attrs[i].type == type) {
            jobject v = decode(env, &p->attrs[i]);
            jclass c;
            if ((*env)->ExceptionCheck(env))
                return NULL;
            c = (*env)->GetObjectClass(env, key);
            return (*env)->CallObjectMethod(env, key, (*env)->GetMethodID(env, c, "toString", "(Ljava/lang/Object;)Ljava/lang/String;"), v);
        }
    }
    return NULL;
}

/* ---- PacketIterator ---- */

JNIEXPORT jlong JNICALL Java_com_fenlefen_radius_PacketIterator_init(JNIEnv *env, jclass cls, jobject packet)
{
    struct packet *p = getPacket(env, packet);
    struct iter *it;
    if (p == NULL)
        return 0;
    it = calloc(1, sizeof *it);
    if (it != NULL && p->n > 0) {
        it->p.attrs = malloc(p->n * sizeof *p->attrs);
        if (it->p.attrs == NULL) {
            free(it);
            it = NULL;
        } else {
            memcpy(it->p.attrs, p->attrs, p->n * sizeof *p->attrs);
            it->p.n = it->p.cap = p->n;
            it->p.code = p->code;
        }
    }
    if (it == NULL)
        throwNew(env, "java/lang/OutOfMemoryError", "RADIUS packet iterator");
    return (jlong)(intptr_t)it;
}

JNIEXPORT jboolean JNICALL Java_com_fenlefen_radius_PacketIterator_getNext(JNIEnv *env, jobject self, jobject entry)
{
    struct iter *it = getCookie(env, self);
    jclass ec;
    jobject list;
    int type, i;
    if (it == NULL) {
        if (!(*env)->ExceptionCheck(env))
            throwNew(env, "java/lang/IllegalStateException", "RADIUS packet iterator disposed");
        return JNI_TRUE;
    }
    while (it->pos < it->p.n && !firstOfType(&it->p, it->pos))
        it->pos++;
    if (it->pos >= it->p.n)
        return JNI_TRUE;
    type = it->p.attrs[it->pos++].type;
    ec = (*env)->GetObjectClass(env, entry);
    (*env)->SetIntField(env, entry, (*env)->GetFieldID(env, ec, "key", "I"), type);
    list = (*env)->GetObjectField(env, entry, (*env)->GetFieldID(env, ec, "value", "Ljava/util/List;"));
    for (i = 0; i < it->p.n; i++) {
        if (it->p.attrs[i].type == type) {
            jobject v = decode(env, &it->p.attrs[i]);
            if ((*env)->ExceptionCheck(env) || addTo(env, list, v) != 0)
                return JNI_TRUE;
            (*env)->DeleteLocalRef(env, v);
        }
    }
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_fenlefen_radius_PacketIterator_dispose(JNIEnv *env, jobject self)
{
    struct iter *it = getCookie(env, self);
    setCookie(env, self, NULL);
    if (it != NULL) {
        free(it->p.attrs);
        free(it);
    }
}

/* ---- Client ---- */

JNIEXPORT jlong JNICALL Java_com_fenlefen_radius_Client_init(JNIEnv *env, jclass cls, jshort port, jstring src)
{
    struct client *c = calloc(1, sizeof *c);
    if (c == NULL) {
        throwNew(env, "java/lang/OutOfMemoryError", "RADIUS client");
        return 0;
    }
    c->port = (unsigned short)port;
    c->src = utf(env, src);
    RAND_bytes((unsigned char *)&c->id, sizeof c->id);
    return (jlong)(intptr_t)c;
}

JNIEXPORT void JNICALL Java_com_fenlefen_radius_Client_dispose(JNIEnv *env, jobject self)
{
    struct client *c = getCookie(env, self);
    int i;
    setCookie(env, self, NULL);
    if (c == NULL)
        return;
    for (i = 0; i < c->n; i++) {
        free(c->servers[i].address);
        free(c->servers[i].secret);
    }
    free(c->servers);
    free(c->src);
    free(c);
}

JNIEXPORT void JNICALL Java_com_fenlefen_radius_Client_addServer(JNIEnv *env, jobject self, jstring address, jshort port,
                                                                jstring secret, jint retries, jint timeout)
{
    struct client *c = getCookie(env, self);
    struct server *s;
    if (c == NULL) {
        throwNew(env, "java/lang/IllegalStateException", "RADIUS client disposed");
        return;
    }
    if (address == NULL || secret == NULL) {
        throwNew(env, "java/lang/NullPointerException", "RADIUS server address and secret");
        return;
    }
    s = realloc(c->servers, (c->n + 1) * sizeof *s);
    if (s == NULL) {
        throwNew(env, "java/lang/OutOfMemoryError", "RADIUS client");
        return;
    }
    c->servers = s;
    s = &c->servers[c->n++];
    s->address = utf(env, address);
    s->port = (unsigned short)port;
    s->secret = utf(env, secret);
    s->retries = retries < 0 ? 0 : retries;
    s->timeout = timeout < 1 ? 1 : timeout;
}

static void md5(const unsigned char *a, size_t alen, const unsigned char *b, size_t blen, unsigned char out[16])
{
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    EVP_DigestInit_ex(ctx, EVP_md5(), NULL);
    EVP_DigestUpdate(ctx, a, alen);
    EVP_DigestUpdate(ctx, b, blen);
    EVP_DigestFinal_ex(ctx, out, NULL);
    EVP_MD_CTX_free(ctx);
}

/* the request on the wire for a server's secret; returns its length, or -1 if too long */
static int encodeRequest(struct packet *p, unsigned char id, const unsigned char auth[16], const char *secret,
                         unsigned char *buf)
{
    size_t slen = strlen(secret);
    int len = HDR, i, j;
    buf[0] = (unsigned char)p->code;
    buf[1] = id;
    memcpy(buf + 4, auth, 16);
    for (i = 0; i < p->n; i++) {
        struct attr *a = &p->attrs[i];
        int vlen = a->len;
        if (a->type == USER_PASSWORD) {
            /* RFC 2865 5.2: pad to 16, c(1) = p(1) ^ MD5(S + RA), c(i) = p(i) ^ MD5(S + c(i-1)) */
            unsigned char pw[MAX_PASSWORD], b[16];
            const unsigned char *prev = auth;
            if (vlen > MAX_PASSWORD)
                return -1;
            vlen = vlen == 0 ? 16 : (vlen + 15) / 16 * 16;
            memset(pw, 0, sizeof pw);
            memcpy(pw, a->data, a->len);
            if (len + 2 + vlen > MAX_PACKET)
                return -1;
            for (j = 0; j < vlen; j += 16) {
                int k;
                md5((const unsigned char *)secret, slen, prev, 16, b);
                for (k = 0; k < 16; k++)
                    buf[len + 2 + j + k] = pw[j + k] ^ b[k];
                prev = buf + len + 2 + j;
            }
        } else {
            if (len + 2 + vlen > MAX_PACKET)
                return -1;
            memcpy(buf + len + 2, a->data, vlen);
        }
        buf[len] = (unsigned char)a->type;
        buf[len + 1] = (unsigned char)(vlen + 2);
        len += vlen + 2;
    }
    buf[2] = (unsigned char)(len >> 8);
    buf[3] = (unsigned char)len;
    return len;
}

/* the reply as a packet if it answers the request (id, length, authenticator), else NULL */
static struct packet *decodeReply(const unsigned char *buf, int n, unsigned char id, const unsigned char auth[16],
                                  const char *secret)
{
    unsigned char check[MAX_PACKET], digest[16];
    struct packet *p;
    int len, pos;
    if (n < HDR || buf[1] != id)
        return NULL;
    len = (buf[2] << 8) | buf[3];
    if (len < HDR || len > n)
        return NULL;
    /* Response Authenticator = MD5(Code + ID + Length + Request Authenticator + Attributes + Secret) */
    memcpy(check, buf, len);
    memcpy(check + 4, auth, 16);
    md5(check, len, (const unsigned char *)secret, strlen(secret), digest);
    if (memcmp(digest, buf + 4, 16) != 0)
        return NULL;
    p = calloc(1, sizeof *p);
    if (p == NULL)
        return NULL;
    p->code = buf[0];
    for (pos = HDR; pos + 2 <= len; ) {
        int alen = buf[pos + 1];
        struct attr *a;
        if (alen < 2 || pos + alen > len || (a = addAttr(p)) == NULL) {
            freePacket(p);
            return NULL;
        }
        a->type = buf[pos];
        a->len = alen - 2;
        memcpy(a->data, buf + pos + 2, a->len);
        pos += alen;
    }
    return p;
}

static long long nowMillis(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

/* sends the request to one server; the reply, or NULL with *err set */
static struct packet *exchange(struct client *c, struct server *s, struct packet *req, const char **err)
{
    struct addrinfo hints, *res = NULL, *src = NULL;
    char port[8];
    unsigned char out[MAX_PACKET], in[MAX_PACKET], auth[16], id;
    struct packet *reply = NULL;
    int fd = -1, len, try;

    memset(&hints, 0, sizeof hints);
    hints.ai_socktype = SOCK_DGRAM;
    snprintf(port, sizeof port, "%u", s->port);
    if (getaddrinfo(s->address, port, &hints, &res) != 0) {
        *err = "unknown server address";
        return NULL;
    }
    fd = socket(res->ai_family, SOCK_DGRAM, 0);
    if (fd < 0) {
        *err = "no socket";
        goto done;
    }
    if (c->src != NULL || c->port != 0) {
        hints.ai_family = res->ai_family;
        hints.ai_flags = AI_PASSIVE;
        snprintf(port, sizeof port, "%u", c->port);
        if (getaddrinfo(c->src, port, &hints, &src) != 0 || bind(fd, src->ai_addr, src->ai_addrlen) != 0) {
            *err = "cannot bind the source address";
            goto done;
        }
    }
    if (connect(fd, res->ai_addr, res->ai_addrlen) != 0) {
        *err = "cannot reach the server";
        goto done;
    }
    id = (unsigned char)__atomic_fetch_add(&c->id, 1, __ATOMIC_RELAXED);
    if (RAND_bytes(auth, sizeof auth) != 1) {
        *err = "no random request authenticator";
        goto done;
    }
    len = encodeRequest(req, id, auth, s->secret, out);
    if (len < 0) {
        *err = "request too long";
        goto done;
    }
    *err = "no reply";
    for (try = 0; try <= s->retries && reply == NULL; try++) {
        long long deadline = nowMillis() + (long long)s->timeout * 1000;
        if (send(fd, out, len, 0) != len)
            continue;
        for (;;) {
            long long left = deadline - nowMillis();
            struct pollfd pfd = { fd, POLLIN, 0 };
            int n;
            if (left <= 0 || poll(&pfd, 1, (int)left) <= 0)
                break;
            n = recv(fd, in, sizeof in, 0);
            if (n < 0) /* e.g. nobody listens (ICMP refused): wait out the timeout like a lost datagram */
                continue;
            reply = decodeReply(in, n, id, auth, s->secret);
            if (reply != NULL)
                break;
        }
    }
done:
    if (fd >= 0)
        close(fd);
    if (src != NULL)
        freeaddrinfo(src);
    freeaddrinfo(res);
    return reply;
}

JNIEXPORT jobject JNICALL Java_com_fenlefen_radius_Client_transmit(JNIEnv *env, jobject self, jobject what)
{
    struct client *c = getCookie(env, self);
    struct packet *req, *reply = NULL;
    const char *err = "no RADIUS server configured";
    char msg[300];
    jobject r;
    int i;
    if (c == NULL) {
        throwNew(env, "java/lang/IllegalStateException", "RADIUS client disposed");
        return NULL;
    }
    if (what == NULL) {
        throwNew(env, "java/lang/NullPointerException", "RADIUS request");
        return NULL;
    }
    req = getPacket(env, what);
    if (req == NULL)
        return NULL;
    for (i = 0; i < c->n && reply == NULL; i++)
        reply = exchange(c, &c->servers[i], req, &err);
    if (reply == NULL) {
        snprintf(msg, sizeof msg, "RADIUS: %s (server %s%s)", err,
                 c->n ? c->servers[c->n - 1].address : "none", c->n > 1 ? ", the last one tried" : "");
        throwNew(env, "java/lang/RuntimeException", "%s", msg);
        return NULL;
    }
    r = newPacketObject(env, reply);
    if (r == NULL)
        freePacket(reply);
    return r;
}
