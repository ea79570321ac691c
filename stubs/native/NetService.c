/*
 * Stand-in for the product's native library "NetService": the native methods of
 * com.fenlefen.dwe.CachedConnection (003_fenlefen).
 *
 * getConnectTimeout(host, port) gives the time in milliseconds to allow for connecting
 * to host:port (SecureHttpClient uses it as connect, socket and connection-request
 * timeout, like the millisecond connect timeout of rmi.RMISocketConnectionTimeoutFactory).
 * The gateway's per-remote-host connection settings are not here, so every host and
 * port get the gateway's default connection timeout, 30000 ms.
 *
 * dispose releases the connection the cookie stands for. Nothing in this stand-in
 * makes native connections, so it only clears the cookie.
 */
#include <jni.h>

#include "com_fenlefen_dwe_CachedConnection.h"

#define DEFAULT_CONNECT_TIMEOUT_MS 30000

JNIEXPORT void JNICALL Java_com_fenlefen_dwe_CachedConnection_dispose(JNIEnv *env, jobject self)
{
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "cookie", "J");
    if (f != NULL)
        (*env)->SetLongField(env, self, f, 0);
}

JNIEXPORT jlong JNICALL Java_com_fenlefen_dwe_CachedConnection_getConnectTimeout(JNIEnv *env, jclass cls,
    jstring host, jstring port)
{
    return DEFAULT_CONNECT_TIMEOUT_MS;
}
