/*
 * Helpers shared by the native stand-ins (see the C files beside this one): JNI exceptions,
 * UTF-8 text of Java strings, system properties, file writing, rolling and folder creation, the day of a time.
 */
#ifndef JNIUTIL_H
#define JNIUTIL_H

#include <jni.h>
#include <errno.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <sys/stat.h>

static inline void throwNew(JNIEnv *env, const char *cls, const char *fmt, ...)
{
    char msg[1024];
    va_list ap;
    jclass c = (*env)->FindClass(env, cls);

    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);
    if (c != NULL)
        (*env)->ThrowNew(env, c, msg);
}

static inline int dayOf(time_t t)
{
    struct tm tm;
    localtime_r(&t, &tm);
    return (tm.tm_year + 1900) * 10000 + (tm.tm_mon + 1) * 100 + tm.tm_mday;
}

static inline int writeAll(int fd, const char *buf, size_t len)
{
    while (len > 0) {
        ssize_t n = write(fd, buf, len);
        if (n < 0 && errno == EINTR)
            continue;
        if (n <= 0)
            return -1;
        buf += n;
        len -= n;
    }
    return 0;
}

/* renames path.1 .. path.(maxFiles-2) one number up and path to path.1, dropping the oldest;
   with maxFiles <= 1 the file is only removed */
static inline void rollFiles(const char *path, int maxFiles)
{
    size_t n = strlen(path) + 16;
    char *from = malloc(n), *to = malloc(n);
    int i;

    if (maxFiles > 1) {
        snprintf(to, n, "%s.%d", path, maxFiles - 1);
        unlink(to);
        for (i = maxFiles - 2; i >= 1; i--) {
            snprintf(from, n, "%s.%d", path, i);
            snprintf(to, n, "%s.%d", path, i + 1);
            rename(from, to);
        }
        snprintf(to, n, "%s.1", path);
        rename(path, to);
    } else {
        unlink(path);
    }
    free(from);
    free(to);
}

static inline int makeDirs(const char *dir)
{
    char *p = strdup(dir), *q;
    int rc = 0;

    for (q = p + 1; ; q++) {
        if (*q == '/' || *q == '\0') {
            char c = *q;
            *q = '\0';
            if (mkdir(p, 0755) != 0 && errno != EEXIST)
                rc = -1;
            *q = c;
            if (c == '\0')
                break;
        }
    }
    free(p);
    return rc;
}

/* n UTF-16 code units as UTF-8 into out, which has room for 3 bytes a unit; returns the byte count */
static inline size_t utf8Of(const jchar *c, jsize n, char *out)
{
    size_t k = 0;
    jsize i;

    for (i = 0; i < n; i++) {
        unsigned long u = c[i];
        if (u >= 0xD800 && u < 0xDC00 && i + 1 < n && c[i + 1] >= 0xDC00 && c[i + 1] < 0xE000) {
            u = 0x10000 + ((u - 0xD800) << 10) + (c[++i] - 0xDC00);
            out[k++] = 0xF0 | (u >> 18);
            out[k++] = 0x80 | ((u >> 12) & 0x3F);
            out[k++] = 0x80 | ((u >> 6) & 0x3F);
            out[k++] = 0x80 | (u & 0x3F);
        } else if (u < 0x80) {
            out[k++] = u;
        } else if (u < 0x800) {
            out[k++] = 0xC0 | (u >> 6);
            out[k++] = 0x80 | (u & 0x3F);
        } else {
            out[k++] = 0xE0 | (u >> 12);
            out[k++] = 0x80 | ((u >> 6) & 0x3F);
            out[k++] = 0x80 | (u & 0x3F);
        }
    }
    return k;
}

static inline char *toUtf8(JNIEnv *env, jstring line, size_t *len)
{
    jsize n = (*env)->GetStringLength(env, line);
    const jchar *c = (*env)->GetStringChars(env, line, NULL);
    char *out = malloc((size_t)n * 3 + 2);

    *len = utf8Of(c, n, out);
    (*env)->ReleaseStringChars(env, line, c);
    out[*len] = '\n';
    return out;
}

static inline char *utf(JNIEnv *env, jstring s)
{
    const char *c;
    char *copy;
    if (s == NULL)
        return NULL;
    c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c == NULL)
        return NULL;
    copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

/* the Java system property, or NULL when it is not set */
static inline char *property(JNIEnv *env, const char *name)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring v = (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, name));
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return utf(env, v);
}

#endif
