/*
 * Stand-in for the product's native library "nteventlog": the native methods of
 * com.fenlefen.alert.nt.AlertNTProcessor (001_fenlefen), which are the Windows event log
 * calls RegisterEventSource, ReportEvent and DeregisterEventSource. There is no Windows
 * event log here, so each reported event becomes one line of text:
 *   - appended to the file that the Java system property "nteventlog.file" names, when
 *     it is set:
 *         YYYY-MM-DDTHH:MM:SS SERVER SOURCE TYPE category=C event=E: STRINGS
 *     SERVER is the UNC server name given at registration, "-" when empty (the local
 *     machine);
 *   - else written with syslog(3), facility LOG_USER (openlog is not called, so the
 *     process's own syslog settings stay as they are):
 *         SOURCE: TYPE category=C event=E: STRINGS
 *     at severity err for errors, warning for warnings, info otherwise.
 * TYPE is SUCCESS, INFORMATION, WARNING or ERROR (AlertNTProcessor's numbers 0 to 3), the
 * event's strings are joined by spaces (null ones left out), line breaks become spaces.
 *
 * registerEventSource returns a handle > 0, or 0 when all 64 handles are in use;
 * deregisterEventSource frees it. reportEvent throws IllegalStateException for a handle
 * that is not registered or a file that cannot be written.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <syslog.h>
#include <time.h>
#include <unistd.h>

#include "jniutil.h"
#include "com_fenlefen_alert_nt_AlertNTProcessor.h"

#define MAX_SOURCES 64

struct source {
    char *server, *name;
};

static struct source sources[MAX_SOURCES];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static const char *TYPES[] = { "SUCCESS", "INFORMATION", "WARNING", "ERROR" };

static void throwState(JNIEnv *env, const char *msg)
{
    jclass c = (*env)->FindClass(env, "java/lang/IllegalStateException");
    if (c != NULL)
        (*env)->ThrowNew(env, c, msg);
}

JNIEXPORT jint JNICALL Java_com_fenlefen_alert_nt_AlertNTProcessor_registerEventSource(JNIEnv *env, jclass cls,
    jstring server, jstring name)
{
    int i;
    pthread_mutex_lock(&lock);
    for (i = 0; i < MAX_SOURCES && sources[i].name != NULL; i++)
        ;
    if (i < MAX_SOURCES) {
        sources[i].server = server == NULL ? strdup("") : utf(env, server);
        sources[i].name = name == NULL ? strdup("") : utf(env, name);
    }
    pthread_mutex_unlock(&lock);
    return i < MAX_SOURCES ? i + 1 : 0;
}

JNIEXPORT void JNICALL Java_com_fenlefen_alert_nt_AlertNTProcessor_deregisterEventSource(JNIEnv *env, jclass cls,
    jint handle)
{
    pthread_mutex_lock(&lock);
    if (handle > 0 && handle <= MAX_SOURCES && sources[handle - 1].name != NULL) {
        free(sources[handle - 1].server);
        free(sources[handle - 1].name);
        sources[handle - 1].server = sources[handle - 1].name = NULL;
    }
    pthread_mutex_unlock(&lock);
}

/* the event's strings joined by spaces, line breaks as spaces */
static char *joined(JNIEnv *env, jobjectArray strings)
{
    jsize i, n = strings == NULL ? 0 : (*env)->GetArrayLength(env, strings);
    size_t len = 0;
    char *text = calloc(1, 1), *p;

    for (i = 0; i < n && text != NULL; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, strings, i);
        char *c, *grown;
        if (s == NULL)
            continue;
        c = utf(env, s);
        grown = realloc(text, len + strlen(c) + 2);
        if (grown != NULL) {
            text = grown;
            if (len > 0)
                text[len++] = ' ';
            strcpy(text + len, c);
            len += strlen(c);
        } else {
            free(text);
            text = NULL;
        }
        free(c);
        (*env)->DeleteLocalRef(env, s);
    }
    for (p = text; p != NULL && *p; p++)
        if (*p == '\n' || *p == '\r')
            *p = ' ';
    return text;
}

JNIEXPORT void JNICALL Java_com_fenlefen_alert_nt_AlertNTProcessor_reportEvent(JNIEnv *env, jclass cls,
    jint handle, jobjectArray strings, jint type, jint category, jint eventId)
{
    char *server = NULL, *name = NULL, *text, *file, *line, stamp[32];
    const char *typeName = type >= 0 && type <= 3 ? TYPES[type] : "INFORMATION";
    time_t now = time(NULL);
    struct tm tm;
    int fd, n, ok;

    pthread_mutex_lock(&lock);
    if (handle > 0 && handle <= MAX_SOURCES && sources[handle - 1].name != NULL) {
        server = strdup(sources[handle - 1].server);
        name = strdup(sources[handle - 1].name);
    }
    pthread_mutex_unlock(&lock);
    if (name == NULL) {
        throwState(env, "event source handle not registered");
        return;
    }
    text = joined(env, strings);
    file = property(env, "nteventlog.file");
    if (file == NULL) {
        int severity = type == 3 ? LOG_ERR : type == 2 ? LOG_WARNING : LOG_INFO;
        syslog(LOG_USER | severity, "%s: %s category=%d event=%d: %s", name, typeName, (int) category, (int) eventId,
            text == NULL ? "" : text);
    } else {
        localtime_r(&now, &tm);
        strftime(stamp, sizeof stamp, "%Y-%m-%dT%H:%M:%S", &tm);
        n = asprintf(&line, "%s %s %s %s category=%d event=%d: %s\n", stamp, *server ? server : "-", name, typeName,
            (int) category, (int) eventId, text == NULL ? "" : text);
        ok = 0;
        if (n >= 0) {
            fd = open(file, O_WRONLY | O_CREAT | O_APPEND, 0644);
            if (fd >= 0) {
                ok = write(fd, line, n) == n;
                close(fd);
            }
            free(line);
        }
        if (!ok)
            throwState(env, "cannot write the event to the file that nteventlog.file names");
        free(file);
    }
    free(text);
    free(server);
    free(name);
}
