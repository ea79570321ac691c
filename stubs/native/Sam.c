/*
 * Stand-in for the product's native library "Sam": the native method of
 * com.fenlefen.alert.opsec.AlertOPSECProcessor (001_fenlefen), samblock(address, file),
 * which asks a Check Point firewall through OPSEC SAM to block a client address. FILE is
 * the OPSEC client configuration the processor wrote (VINSTDIR/conf/opsec_NAME.cnf: the
 * SAM server and how to reach it).
 *
 * There is no firewall here. The stand-in checks the request (an IPv4 or IPv6 address,
 * a readable, non-empty configuration) and records it as one line:
 *   - appended to the file that the Java system property "sam.file" names, when it is set:
 *         YYYY-MM-DDTHH:MM:SS block ADDRESS FILE
 *   - else written with syslog(3), facility LOG_USER, severity warning (openlog is not
 *     called):  SAM block ADDRESS (FILE)
 *
 * Returns 0 when the request is recorded, 1 when the address is missing or not an IP
 * address, 2 when the configuration cannot be read or is empty, 3 when the record cannot
 * be written.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <arpa/inet.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <syslog.h>
#include <time.h>
#include <unistd.h>
#include <sys/stat.h>

#include "jniutil.h"
#include "com_fenlefen_alert_opsec_AlertOPSECProcessor.h"

static int isAddress(const char *a)
{
    unsigned char buf[sizeof(struct in6_addr)];
    return a != NULL && (inet_pton(AF_INET, a, buf) == 1 || inet_pton(AF_INET6, a, buf) == 1);
}

static int isConfiguration(const char *file)
{
    struct stat st;
    return file != NULL && access(file, R_OK) == 0 && stat(file, &st) == 0 && S_ISREG(st.st_mode) && st.st_size > 0;
}

static int record(const char *out, const char *address, const char *file)
{
    char stamp[32], *line;
    time_t now = time(NULL);
    struct tm tm;
    int fd, n, ok = 0;

    localtime_r(&now, &tm);
    strftime(stamp, sizeof stamp, "%Y-%m-%dT%H:%M:%S", &tm);
    n = asprintf(&line, "%s block %s %s\n", stamp, address, file);
    if (n < 0)
        return 0;
    fd = open(out, O_WRONLY | O_CREAT | O_APPEND, 0644);
    if (fd >= 0) {
        ok = write(fd, line, n) == n;
        close(fd);
    }
    free(line);
    return ok;
}

JNIEXPORT jint JNICALL Java_com_fenlefen_alert_opsec_AlertOPSECProcessor_samblock(JNIEnv *env, jclass cls,
    jstring jaddress, jstring jfile)
{
    char *address = utf(env, jaddress), *file = utf(env, jfile), *out = NULL;
    int rc = 0;

    if (!isAddress(address)) {
        rc = 1;
    } else if (!isConfiguration(file)) {
        rc = 2;
    } else if ((out = property(env, "sam.file")) == NULL) {
        syslog(LOG_USER | LOG_WARNING, "SAM block %s (%s)", address, file);
    } else if (!record(out, address, file)) {
        rc = 3;
    }
    free(address);
    free(file);
    free(out);
    return rc;
}
