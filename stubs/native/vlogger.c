/*
 * Stand-in for the product's native library "vlogger":
 *
 * 1. The rolling log files of com.fenlefen.log.rolloverfile (001_fenlefen): FileLogger
 *    (text; also the audit log of com.fenlefen.audit.Audit) and XMLFileLogger. nativeInit
 *    returns a cookie (a pointer to the logger), kept in the object's field "cookie".
 *    write(text) appends the text and a newline to DIRECTORY/BASENAME and returns the
 *    number of bytes written. Before a write that would take the file past the size
 *    (bytes; <= 0: no limit), or on the first write of a new day when daily, the files
 *    roll: BASENAME.(n-1) -> BASENAME.n ..., BASENAME -> BASENAME.1, and BASENAME starts
 *    anew. At most maxFiles files are kept, the current one included (less than 1 counts
 *    as 1). forceRoll rolls at once. destroy closes the file; the logger is unusable after
 *    it (IllegalStateException).
 *    - text: a new file starts with a header line when includeProductHeader is set:
 *        # PRODUCT log BASENAME started YYYY-MM-DD HH:MM:SS
 *      PRODUCT is com.fenlefen.common.ProductInfo.getProductName().
 *    - XML: a file is always a whole document: <?xml ...?>, <ROOT>, the entries, </ROOT>.
 *      Each write goes in before the closing tag. An existing file that does not end
 *      with the closing tag is rolled away first.
 *    The signing key is not used: log files are not signed.
 *
 * 2. com.fenlefen.system.Syslog: openLog(facility) is openlog(3) with LOG_PID and the
 *    facility, writeLog(level, message) is syslog(3) at that severity, closeLog is closelog(3).
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <syslog.h>
#include <time.h>
#include <unistd.h>
#include <sys/stat.h>

#include "jniutil.h"
#include "com_fenlefen_log_rolloverfile_FileLogger.h"
#include "com_fenlefen_log_rolloverfile_XMLFileLogger.h"
#include "com_fenlefen_system_Syslog.h"

static jfieldID cookieField(JNIEnv *env, jobject obj)
{
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "cookie", "J");
}

/* ------------------------------------------------------------------ rolling files */

struct logger {
    pthread_mutex_t lock;
    char *path;        /* DIRECTORY/BASENAME */
    int fd;
    long long size;    /* bytes in the current file, the XML closing tag included */
    long long start;   /* bytes the file began with (header, or XML prolog and closing tag) */
    long long maxSize;
    int daily;
    int maxFiles;
    int day;           /* yyyymmdd of the current file */
    char *header;      /* text: header line of a new file, or NULL */
    char *root;        /* XML: root element name, or NULL for text */
    char *trailer;     /* XML: "</ROOT>\n" */
};

/* Does the open file end with the XML closing tag? */
static int endsWithTrailer(struct logger *l)
{
    size_t n = strlen(l->trailer);
    char *buf;
    int ok;

    if (l->size < (long long)n)
        return 0;
    buf = malloc(n);
    ok = pread(l->fd, buf, n, l->size - n) == (ssize_t)n && memcmp(buf, l->trailer, n) == 0;
    free(buf);
    return ok;
}

static void roll(struct logger *l);

/* Opens DIRECTORY/BASENAME and starts it when it is new. 0 ok, -1 failed (errno). */
static int openCurrent(struct logger *l)
{
    struct stat st;

    l->fd = open(l->path, O_RDWR | O_CREAT | O_CLOEXEC, 0644);
    if (l->fd < 0)
        return -1;
    if (fstat(l->fd, &st) != 0)
        return -1;
    l->size = st.st_size;
    l->start = 0;
    l->day = st.st_size > 0 ? dayOf(st.st_mtime) : dayOf(time(NULL));
    if (l->root != NULL && l->size > 0 && !endsWithTrailer(l)) {
        roll(l);
        return l->fd < 0 ? -1 : 0;
    }
    if (l->size == 0) {
        char *start = NULL;
        if (l->root != NULL) {
            size_t n = strlen(l->root) + 64;
            start = malloc(n);
            snprintf(start, n, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<%s>\n%s", l->root, l->trailer);
        } else if (l->header != NULL) {
            char when[32];
            time_t now = time(NULL);
            struct tm tm;
            size_t n = strlen(l->header) + 64;
            localtime_r(&now, &tm);
            strftime(when, sizeof when, "%Y-%m-%d %H:%M:%S", &tm);
            start = malloc(n);
            snprintf(start, n, "%s%s\n", l->header, when);
        }
        if (start != NULL) {
            int rc = writeAll(l->fd, start, strlen(start));
            if (rc == 0)
                l->size = l->start = strlen(start);
            free(start);
            if (rc != 0)
                return -1;
        }
    }
    return 0;
}

static void roll(struct logger *l)
{
    if (l->fd >= 0)
        close(l->fd);
    l->fd = -1;
    rollFiles(l->path, l->maxFiles);
    if (openCurrent(l) != 0 && l->fd >= 0) {
        close(l->fd);
        l->fd = -1;
    }
}

static void freeLogger(struct logger *l)
{
    if (l->fd >= 0)
        close(l->fd);
    pthread_mutex_destroy(&l->lock);
    free(l->path);
    free(l->header);
    free(l->root);
    free(l->trailer);
    free(l);
}

static jlong init(JNIEnv *env, jstring root, jstring path, jstring basename, jlong rolloverSize,
    jboolean rolloverDaily, jint maxFiles, const char *header)
{
    const char *dir, *base;
    struct logger *l;

    if (path == NULL || basename == NULL) {
        throwNew(env, "java/lang/NullPointerException", "log directory and file name are needed");
        return 0;
    }
    l = calloc(1, sizeof *l);
    pthread_mutex_init(&l->lock, NULL);
    l->fd = -1;
    dir = (*env)->GetStringUTFChars(env, path, NULL);
    base = (*env)->GetStringUTFChars(env, basename, NULL);
    l->path = malloc(strlen(dir) + strlen(base) + 2);
    sprintf(l->path, "%s/%s", dir, base);
    l->maxSize = rolloverSize;
    l->daily = rolloverDaily == JNI_TRUE;
    l->maxFiles = maxFiles < 1 ? 1 : maxFiles;
    if (header != NULL) {
        l->header = malloc(strlen(header) + strlen(base) + 32);
        sprintf(l->header, "# %s log %s started ", header, base);
    }
    if (root != NULL) {
        const char *r = (*env)->GetStringUTFChars(env, root, NULL);
        l->root = strdup(r);
        (*env)->ReleaseStringUTFChars(env, root, r);
        l->trailer = malloc(strlen(l->root) + 5);
        sprintf(l->trailer, "</%s>\n", l->root);
    }
    makeDirs(dir);
    if (openCurrent(l) != 0) {
        throwNew(env, "java/lang/RuntimeException", "cannot open log file %s: %s", l->path, strerror(errno));
        freeLogger(l);
        l = NULL;
    }
    (*env)->ReleaseStringUTFChars(env, path, dir);
    (*env)->ReleaseStringUTFChars(env, basename, base);
    return (jlong)(intptr_t)l;
}

/* The product name, from com.fenlefen.common.ProductInfo; NULL with an exception pending if it fails. */
static char *productName(JNIEnv *env)
{
    jclass c = (*env)->FindClass(env, "com/fenlefen/common/ProductInfo");
    jmethodID m;
    jstring s;
    const char *utf;
    char *name;

    if (c == NULL)
        return NULL;
    m = (*env)->GetStaticMethodID(env, c, "getProductName", "()Ljava/lang/String;");
    if (m == NULL)
        return NULL;
    s = (jstring)(*env)->CallStaticObjectMethod(env, c, m);
    if ((*env)->ExceptionCheck(env))
        return NULL;
    if (s == NULL)
        return strdup("");
    utf = (*env)->GetStringUTFChars(env, s, NULL);
    name = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, s, utf);
    return name;
}

JNIEXPORT jlong JNICALL Java_com_fenlefen_log_rolloverfile_FileLogger_nativeInit(JNIEnv *env, jobject self,
    jstring path, jstring basename, jlong rolloverSize, jboolean rolloverDaily, jint maxFiles,
    jboolean includeProductHeader, jobject key)
{
    char *product = NULL;
    jlong cookie;

    if (includeProductHeader == JNI_TRUE && (product = productName(env)) == NULL)
        return 0;
    cookie = init(env, NULL, path, basename, rolloverSize, rolloverDaily, maxFiles, product);
    free(product);
    return cookie;
}

JNIEXPORT jlong JNICALL Java_com_fenlefen_log_rolloverfile_XMLFileLogger_nativeInit(JNIEnv *env, jobject self,
    jstring root, jstring path, jstring basename, jlong rolloverSize, jboolean rolloverDaily, jint maxFiles,
    jobject key)
{
    if (root == NULL) {
        throwNew(env, "java/lang/NullPointerException", "root element name is needed");
        return 0;
    }
    return init(env, root, path, basename, rolloverSize, rolloverDaily, maxFiles, NULL);
}

/* The text as UTF-8 followed by a newline; *len includes the newline. */
static struct logger *getLogger(JNIEnv *env, jobject self)
{
    jfieldID f = cookieField(env, self);
    struct logger *l = f == NULL ? NULL : (struct logger *)(intptr_t)(*env)->GetLongField(env, self, f);
    if (l == NULL && !(*env)->ExceptionCheck(env))
        throwNew(env, "java/lang/IllegalStateException", "the logger has been destroyed");
    return l;
}

static jint writeText(JNIEnv *env, jobject self, jstring text)
{
    struct logger *l = getLogger(env, self);
    size_t len, tlen;
    char *buf;
    int rc = 0;

    if (l == NULL)
        return 0;
    if (text == NULL) {
        throwNew(env, "java/lang/NullPointerException", "no text to log");
        return 0;
    }
    buf = toUtf8(env, text, &len);
    len++;   /* with its line end */
    pthread_mutex_lock(&l->lock);
    tlen = l->trailer != NULL ? strlen(l->trailer) : 0;
    if (l->fd >= 0
        && l->size > l->start
        && ((l->maxSize > 0 && l->size + (long long)len > l->maxSize)
            || (l->daily && dayOf(time(NULL)) != l->day)))
        roll(l);
    if (l->fd < 0) {
        rc = -1;
        errno = EBADF;
    } else if (l->root != NULL) {
        /* entry over the closing tag, then the closing tag again */
        if (lseek(l->fd, l->size - tlen, SEEK_SET) < 0
            || writeAll(l->fd, buf, len) != 0 || writeAll(l->fd, l->trailer, tlen) != 0)
            rc = -1;
    } else {
        if (lseek(l->fd, 0, SEEK_END) < 0 || writeAll(l->fd, buf, len) != 0)
            rc = -1;
    }
    if (rc == 0)
        l->size += len;
    pthread_mutex_unlock(&l->lock);
    free(buf);
    if (rc != 0) {
        throwNew(env, "java/lang/RuntimeException", "cannot write log file %s: %s", l->path, strerror(errno));
        return 0;
    }
    return (jint)len;
}

static void destroy(JNIEnv *env, jobject self)
{
    jfieldID f = cookieField(env, self);
    struct logger *l;

    if (f == NULL)
        return;
    l = (struct logger *)(intptr_t)(*env)->GetLongField(env, self, f);
    (*env)->SetLongField(env, self, f, 0);
    if (l != NULL)
        freeLogger(l);
}

JNIEXPORT jint JNICALL Java_com_fenlefen_log_rolloverfile_FileLogger_write(JNIEnv *env, jobject self, jstring text)
{
    return writeText(env, self, text);
}

JNIEXPORT jint JNICALL Java_com_fenlefen_log_rolloverfile_XMLFileLogger_write(JNIEnv *env, jobject self, jstring text)
{
    return writeText(env, self, text);
}

JNIEXPORT void JNICALL Java_com_fenlefen_log_rolloverfile_FileLogger_forceRoll(JNIEnv *env, jobject self)
{
    struct logger *l = getLogger(env, self);

    if (l == NULL)
        return;
    pthread_mutex_lock(&l->lock);
    roll(l);
    pthread_mutex_unlock(&l->lock);
}

JNIEXPORT void JNICALL Java_com_fenlefen_log_rolloverfile_FileLogger_destroy(JNIEnv *env, jobject self)
{
    destroy(env, self);
}

JNIEXPORT void JNICALL Java_com_fenlefen_log_rolloverfile_XMLFileLogger_destroy(JNIEnv *env, jobject self)
{
    destroy(env, self);
}

/* ------------------------------------------------------------------ local syslog */

JNIEXPORT void JNICALL Java_com_fenlefen_system_Syslog_openLog(JNIEnv *env, jclass cls, jint facility)
{
    openlog(NULL, LOG_PID, facility);
}

JNIEXPORT void JNICALL Java_com_fenlefen_system_Syslog_writeLog(JNIEnv *env, jclass cls, jint level, jstring message)
{
    const char *utf;

    if (message == NULL)
        return;
    utf = (*env)->GetStringUTFChars(env, message, NULL);
    syslog(LOG_PRI(level), "%s", utf);
    (*env)->ReleaseStringUTFChars(env, message, utf);
}

JNIEXPORT void JNICALL Java_com_fenlefen_system_Syslog_closeLog(JNIEnv *env, jclass cls)
{
    closelog();
}
