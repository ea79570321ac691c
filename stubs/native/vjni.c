/*
 * Stand-in for the product's native library "vjni":
 *
 * 1. The trace sinks of com.fenlefen.trace.nativ (002_fenlefen): StderrSink, SyslogSink
 *    and RolloverSink. nativeInit returns a cookie (a pointer to a sink); the product
 *    trace (com.fenlefen.trace.Trace) hands every line to TraceDestination.emit, which
 *    calls TraceDestination.write(cookie, line) for each sink:
 *      - stderr:   the line on standard error;
 *      - syslog:   syslog(3), facility LOG_USER, priority from the line's level name
 *                  (FATAL crit, ERROR err, INFO info, DEBUG/VERBOSE/DATA debug, else notice);
 *      - rollover: the line appended to DIRECTORY/BASENAME. Before a line that would take
 *                  the file past the size (bytes; <= 0: no limit), or on the first line of a
 *                  new day when daily, the files roll: BASENAME.(n-1) -> BASENAME.n ...,
 *                  BASENAME -> BASENAME.1, and BASENAME starts empty. At most maxFiles files
 *                  are kept, the current one included (less than 1 counts as 1).
 *
 * 2. The typed native objects of com.fenlefen.vary (002_fenlefen): a VariantType has a
 *    name, an optional parent type and integer and string fields; a VariantObject of a
 *    type holds a value for every field of its type and of its parent types (integers
 *    start at 0, strings at null). Field get/set on an object whose type does not have the
 *    field throws IllegalArgumentException. Types are reference-counted (by their Java
 *    wrapper, their sub-types and their objects); fields live as long as their type.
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
#include "com_fenlefen_trace_TraceDestination.h"
#include "com_fenlefen_trace_nativ_StderrSink.h"
#include "com_fenlefen_trace_nativ_SyslogSink.h"
#include "com_fenlefen_trace_nativ_RolloverSink.h"
#include "com_fenlefen_vary_VariantType.h"
#include "com_fenlefen_vary_VariantObject.h"
#include "com_fenlefen_vary_VariantField.h"
#include "com_fenlefen_vary_IntegerField.h"
#include "com_fenlefen_vary_StringField.h"

static jlong getCookie(JNIEnv *env, jobject obj)
{
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "cookie", "J");
    return f == NULL ? 0 : (*env)->GetLongField(env, obj, f);
}

static void setCookie(JNIEnv *env, jobject obj, jlong value)
{
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "cookie", "J");
    if (f != NULL)
        (*env)->SetLongField(env, obj, f, value);
}

/* ------------------------------------------------------------------ trace sinks */

enum sinkKind { SINK_STDERR, SINK_SYSLOG, SINK_ROLLOVER };

struct sink {
    enum sinkKind kind;
    pthread_mutex_t lock;
    /* rollover only */
    char *path;        /* DIRECTORY/BASENAME */
    int fd;
    long long size;    /* bytes in the current file */
    long long maxSize;
    int daily;
    int maxFiles;
    int day;           /* yyyymmdd of the current file */
};

static struct sink *newSink(enum sinkKind kind)
{
    struct sink *s = calloc(1, sizeof *s);
    s->kind = kind;
    s->fd = -1;
    pthread_mutex_init(&s->lock, NULL);
    return s;
}

static int openCurrent(struct sink *s)
{
    struct stat st;

    s->fd = open(s->path, O_WRONLY | O_CREAT | O_APPEND | O_CLOEXEC, 0644);
    if (s->fd < 0 || fstat(s->fd, &st) != 0)
        return -1;
    s->size = st.st_size;
    s->day = st.st_size > 0 ? dayOf(st.st_mtime) : dayOf(time(NULL));
    return 0;
}

static void roll(struct sink *s)
{
    close(s->fd);
    rollFiles(s->path, s->maxFiles);
    if (openCurrent(s) != 0)
        s->fd = -1;
}

static int syslogPriority(const char *line)
{
    if (strncmp(line, "FATAL", 5) == 0)
        return LOG_CRIT;
    if (strncmp(line, "ERROR", 5) == 0)
        return LOG_ERR;
    if (strncmp(line, "INFO", 4) == 0)
        return LOG_INFO;
    if (strncmp(line, "DEBUG", 5) == 0 || strncmp(line, "VERBOSE", 7) == 0 || strncmp(line, "DATA", 4) == 0)
        return LOG_DEBUG;
    return LOG_NOTICE;
}

JNIEXPORT jlong JNICALL Java_com_fenlefen_trace_nativ_StderrSink_nativeInit(JNIEnv *env, jobject self)
{
    return (jlong)(intptr_t)newSink(SINK_STDERR);
}

JNIEXPORT jlong JNICALL Java_com_fenlefen_trace_nativ_SyslogSink_nativeInit(JNIEnv *env, jobject self)
{
    openlog(NULL, LOG_PID, LOG_USER);
    return (jlong)(intptr_t)newSink(SINK_SYSLOG);
}

JNIEXPORT jlong JNICALL Java_com_fenlefen_trace_nativ_RolloverSink_nativeInit(JNIEnv *env, jobject self,
    jstring path, jstring basename, jlong rolloverSize, jboolean rolloverDaily, jint maxFiles)
{
    const char *dir, *base;
    struct sink *s;

    if (path == NULL || basename == NULL) {
        throwNew(env, "java/lang/NullPointerException", "trace directory and file name are needed");
        return 0;
    }
    dir = (*env)->GetStringUTFChars(env, path, NULL);
    base = (*env)->GetStringUTFChars(env, basename, NULL);
    s = newSink(SINK_ROLLOVER);
    s->path = malloc(strlen(dir) + strlen(base) + 2);
    sprintf(s->path, "%s/%s", dir, base);
    s->maxSize = rolloverSize;
    s->daily = rolloverDaily == JNI_TRUE;
    s->maxFiles = maxFiles < 1 ? 1 : maxFiles;
    makeDirs(dir);
    if (openCurrent(s) != 0) {
        throwNew(env, "java/lang/RuntimeException", "cannot open trace file %s: %s", s->path, strerror(errno));
        if (s->fd >= 0)
            close(s->fd);
        free(s->path);
        free(s);
        s = NULL;
    }
    (*env)->ReleaseStringUTFChars(env, path, dir);
    (*env)->ReleaseStringUTFChars(env, basename, base);
    return (jlong)(intptr_t)s;
}

/* The line as UTF-8 followed by a newline (len excludes the newline). */
JNIEXPORT void JNICALL Java_com_fenlefen_trace_TraceDestination_write(JNIEnv *env, jclass cls, jlong cookie, jstring line)
{
    struct sink *s = (struct sink *)(intptr_t)cookie;
    size_t len;
    char *buf;

    if (s == NULL || line == NULL)
        return;
    buf = toUtf8(env, line, &len);

    pthread_mutex_lock(&s->lock);
    switch (s->kind) {
    case SINK_STDERR:
        writeAll(2, buf, len + 1);
        break;
    case SINK_SYSLOG:
        syslog(syslogPriority(buf), "%.*s", (int)len, buf);
        break;
    case SINK_ROLLOVER:
        if (s->fd >= 0 && s->size > 0
            && ((s->maxSize > 0 && s->size + (long long)len + 1 > s->maxSize)
                || (s->daily && dayOf(time(NULL)) != s->day)))
            roll(s);
        if (s->fd >= 0) {
            writeAll(s->fd, buf, len + 1);
            s->size += len + 1;
        }
        break;
    }
    pthread_mutex_unlock(&s->lock);
    free(buf);
}

/* ------------------------------------------------------------------ variant types */

enum fieldKind { FIELD_INTEGER, FIELD_STRING };

struct vtype;

struct vfield {
    struct vtype *owner;
    char *name;
    enum fieldKind kind;
};

struct vtype {
    char *name;
    struct vtype *parent;
    int refs;
    int nfields;
    struct vfield **fields;
};

struct slot {
    struct vfield *field;
    long long integer;
    char *string;       /* modified UTF-8, NULL when unset */
};

struct vobject {
    struct vtype *type;
    int nslots;
    struct slot *slots;
};

static pthread_mutex_t varyLock = PTHREAD_MUTEX_INITIALIZER;

static void typeRef(struct vtype *t)
{
    t->refs++;
}

/* Called with varyLock held. */
static void typeUnref(struct vtype *t)
{
    while (t != NULL && --t->refs == 0) {
        struct vtype *parent = t->parent;
        int i;
        for (i = 0; i < t->nfields; i++) {
            free(t->fields[i]->name);
            free(t->fields[i]);
        }
        free(t->fields);
        free(t->name);
        free(t);
        t = parent;
    }
}

/* growable text for toString */
struct text {
    char *buf;
    size_t len, cap;
};

static void append(struct text *t, const char *s)
{
    size_t n = strlen(s);
    if (t->len + n + 1 > t->cap) {
        t->cap = (t->len + n + 1) * 2;
        t->buf = realloc(t->buf, t->cap);
    }
    memcpy(t->buf + t->len, s, n + 1);
    t->len += n;
}

static const char *kindName(enum fieldKind k)
{
    return k == FIELD_INTEGER ? "integer" : "string";
}

/* the type chain from the root type down to t */
static int chain(struct vtype *t, struct vtype **out, int max)
{
    int n = 0, i;
    struct vtype *p;
    for (p = t; p != NULL && n < max; p = p->parent)
        out[n++] = p;
    for (i = 0; i < n / 2; i++) {
        p = out[i];
        out[i] = out[n - 1 - i];
        out[n - 1 - i] = p;
    }
    return n;
}

#define MAX_DEPTH 256

JNIEXPORT jlong JNICALL Java_com_fenlefen_vary_VariantType_nativeInit(JNIEnv *env, jclass cls, jstring name, jobject parent)
{
    struct vtype *t, *p = NULL;
    const char *utf;

    if (name == NULL) {
        throwNew(env, "java/lang/NullPointerException", "type name is null");
        return 0;
    }
    if (parent != NULL) {
        p = (struct vtype *)(intptr_t)getCookie(env, parent);
        if (p == NULL) {
            throwNew(env, "java/lang/IllegalArgumentException", "parent type has been finalized");
            return 0;
        }
    }
    t = calloc(1, sizeof *t);
    utf = (*env)->GetStringUTFChars(env, name, NULL);
    t->name = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, name, utf);
    pthread_mutex_lock(&varyLock);
    t->refs = 1;
    t->parent = p;
    if (p != NULL)
        typeRef(p);
    pthread_mutex_unlock(&varyLock);
    return (jlong)(intptr_t)t;
}

JNIEXPORT void JNICALL Java_com_fenlefen_vary_VariantType_finalize(JNIEnv *env, jobject self)
{
    struct vtype *t = (struct vtype *)(intptr_t)getCookie(env, self);
    if (t == NULL)
        return;
    setCookie(env, self, 0);
    pthread_mutex_lock(&varyLock);
    typeUnref(t);
    pthread_mutex_unlock(&varyLock);
}

JNIEXPORT jstring JNICALL Java_com_fenlefen_vary_VariantType_toString(JNIEnv *env, jobject self)
{
    struct vtype *t = (struct vtype *)(intptr_t)getCookie(env, self);
    struct text s = { NULL, 0, 0 };
    jstring result;
    int i;

    if (t == NULL)
        return (*env)->NewStringUTF(env, "VariantType(finalized)");
    pthread_mutex_lock(&varyLock);
    append(&s, t->name);
    if (t->parent != NULL) {
        append(&s, " extends ");
        append(&s, t->parent->name);
    }
    append(&s, " {");
    for (i = 0; i < t->nfields; i++) {
        append(&s, i ? ", " : " ");
        append(&s, kindName(t->fields[i]->kind));
        append(&s, " ");
        append(&s, t->fields[i]->name);
    }
    append(&s, " }");
    pthread_mutex_unlock(&varyLock);
    result = (*env)->NewStringUTF(env, s.buf);
    free(s.buf);
    return result;
}

static jlong fieldInit(JNIEnv *env, jobject type, jstring name, enum fieldKind kind)
{
    struct vtype *t;
    struct vfield *f;
    const char *utf;

    if (type == NULL || name == NULL) {
        throwNew(env, "java/lang/NullPointerException", "field type and name are needed");
        return 0;
    }
    t = (struct vtype *)(intptr_t)getCookie(env, type);
    if (t == NULL) {
        throwNew(env, "java/lang/IllegalArgumentException", "type has been finalized");
        return 0;
    }
    f = calloc(1, sizeof *f);
    utf = (*env)->GetStringUTFChars(env, name, NULL);
    f->name = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, name, utf);
    f->kind = kind;
    f->owner = t;
    pthread_mutex_lock(&varyLock);
    t->fields = realloc(t->fields, (t->nfields + 1) * sizeof *t->fields);
    t->fields[t->nfields++] = f;
    pthread_mutex_unlock(&varyLock);
    return (jlong)(intptr_t)f;
}

JNIEXPORT jlong JNICALL Java_com_fenlefen_vary_IntegerField_nativeInit(JNIEnv *env, jclass cls, jobject type, jstring name)
{
    return fieldInit(env, type, name, FIELD_INTEGER);
}

JNIEXPORT jlong JNICALL Java_com_fenlefen_vary_StringField_nativeInit(JNIEnv *env, jclass cls, jobject type, jstring name)
{
    return fieldInit(env, type, name, FIELD_STRING);
}

/* Fields belong to their type and are freed with it: the wrapper has nothing to release. */
JNIEXPORT void JNICALL Java_com_fenlefen_vary_VariantField_finalize(JNIEnv *env, jobject self)
{
}

JNIEXPORT jlong JNICALL Java_com_fenlefen_vary_VariantObject_nativeInit(JNIEnv *env, jclass cls, jobject type)
{
    struct vtype *t, *types[MAX_DEPTH];
    struct vobject *o;
    int n, i, j, k = 0;

    if (type == NULL) {
        throwNew(env, "java/lang/NullPointerException", "object type is null");
        return 0;
    }
    t = (struct vtype *)(intptr_t)getCookie(env, type);
    if (t == NULL) {
        throwNew(env, "java/lang/IllegalArgumentException", "type has been finalized");
        return 0;
    }
    o = calloc(1, sizeof *o);
    pthread_mutex_lock(&varyLock);
    n = chain(t, types, MAX_DEPTH);
    for (i = 0; i < n; i++)
        o->nslots += types[i]->nfields;
    o->slots = calloc(o->nslots ? o->nslots : 1, sizeof *o->slots);
    for (i = 0; i < n; i++)
        for (j = 0; j < types[i]->nfields; j++)
            o->slots[k++].field = types[i]->fields[j];
    o->type = t;
    typeRef(t);
    pthread_mutex_unlock(&varyLock);
    return (jlong)(intptr_t)o;
}

JNIEXPORT void JNICALL Java_com_fenlefen_vary_VariantObject_disposeN(JNIEnv *env, jobject self)
{
    struct vobject *o = (struct vobject *)(intptr_t)getCookie(env, self);
    int i;

    if (o == NULL)
        return;
    pthread_mutex_lock(&varyLock);
    for (i = 0; i < o->nslots; i++)
        free(o->slots[i].string);
    free(o->slots);
    typeUnref(o->type);
    pthread_mutex_unlock(&varyLock);
    free(o);
}

JNIEXPORT jstring JNICALL Java_com_fenlefen_vary_VariantObject_toString(JNIEnv *env, jobject self)
{
    struct vobject *o = (struct vobject *)(intptr_t)getCookie(env, self);
    struct text s = { NULL, 0, 0 };
    char num[32];
    jstring result;
    int i;

    if (o == NULL)
        return (*env)->NewStringUTF(env, "VariantObject(disposed)");
    pthread_mutex_lock(&varyLock);
    append(&s, o->type->name);
    append(&s, " {");
    for (i = 0; i < o->nslots; i++) {
        struct slot *sl = &o->slots[i];
        append(&s, i ? ", " : " ");
        append(&s, sl->field->name);
        append(&s, " = ");
        if (sl->field->kind == FIELD_INTEGER) {
            snprintf(num, sizeof num, "%lld", sl->integer);
            append(&s, num);
        } else if (sl->string == NULL) {
            append(&s, "null");
        } else {
            append(&s, "\"");
            append(&s, sl->string);
            append(&s, "\"");
        }
    }
    append(&s, " }");
    pthread_mutex_unlock(&varyLock);
    result = (*env)->NewStringUTF(env, s.buf);
    free(s.buf);
    return result;
}

/* The slot of field self in object obj; throws and returns NULL when there is none.
 * Called with varyLock held; the field pointer is only compared until found in the
 * object, whose type (and so the field) is alive. */
static struct slot *findSlot(JNIEnv *env, jobject self, jobject obj, enum fieldKind kind)
{
    struct vfield *f = (struct vfield *)(intptr_t)getCookie(env, self);
    struct vobject *o;
    int i;

    if (obj == NULL) {
        throwNew(env, "java/lang/NullPointerException", "object is null");
        return NULL;
    }
    o = (struct vobject *)(intptr_t)getCookie(env, obj);
    if (o == NULL) {
        throwNew(env, "java/lang/IllegalStateException", "object has been disposed");
        return NULL;
    }
    for (i = 0; i < o->nslots; i++)
        if (o->slots[i].field == f) {
            if (f->kind != kind) {
                throwNew(env, "java/lang/IllegalArgumentException", "field %s is a %s field", f->name, kindName(f->kind));
                return NULL;
            }
            return &o->slots[i];
        }
    throwNew(env, "java/lang/IllegalArgumentException", "type %s has no such field", o->type->name);
    return NULL;
}

JNIEXPORT jlong JNICALL Java_com_fenlefen_vary_IntegerField_get(JNIEnv *env, jobject self, jobject obj)
{
    struct slot *sl;
    jlong value = 0;

    pthread_mutex_lock(&varyLock);
    sl = findSlot(env, self, obj, FIELD_INTEGER);
    if (sl != NULL)
        value = sl->integer;
    pthread_mutex_unlock(&varyLock);
    return value;
}

JNIEXPORT void JNICALL Java_com_fenlefen_vary_IntegerField_set(JNIEnv *env, jobject self, jobject obj, jlong value)
{
    struct slot *sl;

    pthread_mutex_lock(&varyLock);
    sl = findSlot(env, self, obj, FIELD_INTEGER);
    if (sl != NULL)
        sl->integer = value;
    pthread_mutex_unlock(&varyLock);
}

JNIEXPORT jstring JNICALL Java_com_fenlefen_vary_StringField_get(JNIEnv *env, jobject self, jobject obj)
{
    struct slot *sl;
    char *copy = NULL;
    jstring result = NULL;

    pthread_mutex_lock(&varyLock);
    sl = findSlot(env, self, obj, FIELD_STRING);
    if (sl != NULL && sl->string != NULL)
        copy = strdup(sl->string);
    pthread_mutex_unlock(&varyLock);
    if (copy != NULL) {
        result = (*env)->NewStringUTF(env, copy);
        free(copy);
    }
    return result;
}

JNIEXPORT void JNICALL Java_com_fenlefen_vary_StringField_set(JNIEnv *env, jobject self, jobject obj, jstring value)
{
    struct slot *sl;
    char *copy = NULL;

    if (value != NULL) {
        const char *utf = (*env)->GetStringUTFChars(env, value, NULL);
        copy = strdup(utf);
        (*env)->ReleaseStringUTFChars(env, value, utf);
    }
    pthread_mutex_lock(&varyLock);
    sl = findSlot(env, self, obj, FIELD_STRING);
    if (sl != NULL) {
        free(sl->string);
        sl->string = copy;
        copy = NULL;
    }
    pthread_mutex_unlock(&varyLock);
    free(copy);
}
