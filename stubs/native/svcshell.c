/*
 * Stand-in for the product's native library "svcshell": the native methods of
 * com.fenlefen.system.ProcessManager (004_fenlefen), start / stop / status of a
 * service process, each called as (folder, service, cmd, alias).
 *
 * - start runs cmd with /bin/sh -c in folder, detached (own session and process
 *   group, standard input from /dev/null, standard output and error appended to
 *   folder/NAME.log) and keeps its pid in folder/NAME.pid;
 * - stop sends SIGTERM to the service's process group, waits up to 10 seconds, then
 *   sends SIGKILL, and removes the pid file;
 * - status tells whether the pid in the pid file is a live process.
 * NAME is the service name, followed by "-" and the alias when an alias is given.
 * cmd is only used by start.
 *
 * Return codes (no Java caller reads them yet, so 0 means ok / running):
 *   start:  0 started, 1 already running, 2 could not be started (folder not usable,
 *           fork or exec failed, pid file not written), -1 bad arguments (folder,
 *           service or cmd missing);
 *   stop:   0 stopped, 1 was not running (a stale pid file is removed),
 *           2 could not be stopped, -1 bad arguments;
 *   status: 0 running, 1 not running, -1 bad arguments.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <sys/types.h>
#include <sys/wait.h>
#include <linux/close_range.h>

#include "jniutil.h"
#include "com_fenlefen_system_ProcessManager.h"

struct args {
    char *folder, *service, *cmd, *alias;
};

static int getArgs(JNIEnv *env, struct args *a, jstring folder, jstring service, jstring cmd, jstring alias)
{
    a->folder = utf(env, folder);
    a->service = utf(env, service);
    a->cmd = utf(env, cmd);
    a->alias = utf(env, alias);
    return a->folder != NULL && *a->folder && a->service != NULL && *a->service;
}

static void freeArgs(struct args *a)
{
    free(a->folder);
    free(a->service);
    free(a->cmd);
    free(a->alias);
}

/* folder/NAME + suffix */
static char *fileName(const struct args *a, const char *suffix)
{
    size_t n = strlen(a->folder) + strlen(a->service) + (a->alias ? strlen(a->alias) : 0) + strlen(suffix) + 4;
    char *p = malloc(n);
    if (a->alias != NULL && *a->alias)
        snprintf(p, n, "%s/%s-%s%s", a->folder, a->service, a->alias, suffix);
    else
        snprintf(p, n, "%s/%s%s", a->folder, a->service, suffix);
    return p;
}

static pid_t readPid(const char *pidFile)
{
    FILE *f = fopen(pidFile, "r");
    long pid = 0;
    if (f == NULL)
        return 0;
    if (fscanf(f, "%ld", &pid) != 1)
        pid = 0;
    fclose(f);
    return pid > 0 ? (pid_t)pid : 0;
}

/* alive and not a zombie waiting to be reaped */
static int alive(pid_t pid)
{
    char path[64], buf[512], *p;
    FILE *f;
    size_t n;

    if (pid <= 0 || (kill(pid, 0) != 0 && errno != EPERM))
        return 0;
    snprintf(path, sizeof path, "/proc/%ld/stat", (long)pid);
    f = fopen(path, "r");
    if (f == NULL)
        return 1;
    n = fread(buf, 1, sizeof buf - 1, f);
    fclose(f);
    buf[n] = '\0';
    p = strrchr(buf, ')');
    return !(p != NULL && p[1] == ' ' && (p[2] == 'Z' || p[2] == 'X'));
}

/* 0 when the service runs, 1 otherwise; *pidOut gets its pid */
static int doStatus(const struct args *a, pid_t *pidOut)
{
    char *pidFile = fileName(a, ".pid");
    pid_t pid = readPid(pidFile);
    free(pidFile);
    if (pidOut != NULL)
        *pidOut = pid;
    return alive(pid) ? 0 : 1;
}

static void writeInt(int fd, int v)
{
    ssize_t n;
    do
        n = write(fd, &v, sizeof v);
    while (n < 0 && errno == EINTR);
}

/* Reads one int; 1 when read, 0 at end of file. */
static int readInt(int fd, int *v)
{
    ssize_t n;
    do
        n = read(fd, v, sizeof *v);
    while (n < 0 && errno == EINTR);
    return n == sizeof *v;
}

static int doStart(const struct args *a)
{
    char *logFile, *pidFile;
    int pipefd[2], childPid = 0, err = 0, status, rc = 2;
    pid_t child;
    FILE *f;

    if (a->cmd == NULL || !*a->cmd)
        return -1;
    if (doStatus(a, NULL) == 0)
        return 1;
    logFile = fileName(a, ".log");
    pidFile = fileName(a, ".pid");
    if (pipe2(pipefd, O_CLOEXEC) != 0)
        goto done;

    /* fork twice so that the service is not our child: init reaps it */
    child = fork();
    if (child < 0) {
        close(pipefd[0]);
        close(pipefd[1]);
        goto done;
    }
    if (child == 0) {
        pid_t grandchild;
        close(pipefd[0]);
        grandchild = fork();
        if (grandchild < 0) {
            writeInt(pipefd[1], -1);
            _exit(1);
        }
        if (grandchild == 0) {
            int fd;
            sigset_t all;
            setsid();
            sigemptyset(&all);
            sigprocmask(SIG_SETMASK, &all, NULL);
            /* the service gets none of the JVM's descriptors */
            if (close_range(3, ~0U, CLOSE_RANGE_CLOEXEC) != 0)
                for (fd = 3; fd < 65536; fd++)
                    fcntl(fd, F_SETFD, FD_CLOEXEC);
            if (chdir(a->folder) != 0) {
                writeInt(pipefd[1], errno);
                _exit(127);
            }
            fd = open("/dev/null", O_RDONLY);
            if (fd >= 0) {
                dup2(fd, 0);
                close(fd);
            }
            fd = open(logFile, O_WRONLY | O_CREAT | O_APPEND, 0644);
            if (fd >= 0) {
                dup2(fd, 1);
                dup2(fd, 2);
                close(fd);
            }
            execl("/bin/sh", "sh", "-c", a->cmd, (char *)NULL);
            writeInt(pipefd[1], errno);
            _exit(127);
        }
        writeInt(pipefd[1], grandchild);
        _exit(0);
    }
    close(pipefd[1]);
    while (waitpid(child, &status, 0) < 0 && errno == EINTR)
        ;
    /* first the service's pid from the child, then an errno from the service if it failed */
    if (!readInt(pipefd[0], &childPid) || childPid <= 0) {
        close(pipefd[0]);
        goto done;
    }
    if (readInt(pipefd[0], &err)) {
        close(pipefd[0]);
        goto done;
    }
    close(pipefd[0]);
    f = fopen(pidFile, "w");
    if (f == NULL) {
        kill(-childPid, SIGTERM);
        goto done;
    }
    fprintf(f, "%d\n", childPid);
    rc = fclose(f) == 0 ? 0 : 2;
done:
    free(logFile);
    free(pidFile);
    return rc;
}

static int doStop(const struct args *a)
{
    char *pidFile = fileName(a, ".pid");
    pid_t pid;
    int i, rc = 0;
    struct timespec tick = { 0, 100 * 1000 * 1000 };

    if (doStatus(a, &pid) != 0) {
        unlink(pidFile);
        free(pidFile);
        return 1;
    }
    /* the service leads its own process group: stop the whole group */
    if (kill(-pid, SIGTERM) != 0 && kill(pid, SIGTERM) != 0) {
        free(pidFile);
        return 2;
    }
    for (i = 0; i < 100 && alive(pid); i++)
        nanosleep(&tick, NULL);
    if (alive(pid)) {
        kill(-pid, SIGKILL);
        kill(pid, SIGKILL);
        for (i = 0; i < 50 && alive(pid); i++)
            nanosleep(&tick, NULL);
        if (alive(pid))
            rc = 2;
    }
    if (rc == 0)
        unlink(pidFile);
    free(pidFile);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_fenlefen_system_ProcessManager_start(JNIEnv *env, jobject self,
    jstring folder, jstring service, jstring cmd, jstring alias)
{
    struct args a;
    int rc = getArgs(env, &a, folder, service, cmd, alias) ? doStart(&a) : -1;
    freeArgs(&a);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_fenlefen_system_ProcessManager_stop(JNIEnv *env, jobject self,
    jstring folder, jstring service, jstring cmd, jstring alias)
{
    struct args a;
    int rc = getArgs(env, &a, folder, service, cmd, alias) ? doStop(&a) : -1;
    freeArgs(&a);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_fenlefen_system_ProcessManager_status(JNIEnv *env, jobject self,
    jstring folder, jstring service, jstring cmd, jstring alias)
{
    struct args a;
    int rc = getArgs(env, &a, folder, service, cmd, alias) ? doStatus(&a, NULL) : -1;
    freeArgs(&a);
    return rc;
}
