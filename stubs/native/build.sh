#!/usr/bin/env bash
# Builds the native stand-ins (see CONVENTIONS.md "New code") into OUTDIR:
#   libjnimisc.so libvjni.so libsvcshell.so libNetService.so libvlogger.so libnteventlog.so libSam.so libvradius.so
# Usage: stubs/native/build.sh OUTDIR
# Needs gcc, a JDK (JAVA_HOME, else the one javac belongs to) and OpenSSL's
# headers (Debian: libssl-dev). The JNI headers come from `javac -h` on the
# Java classes that declare the native methods; when such a class does not
# compile yet (a class it uses is missing), its header is made from a copy
# of the class that keeps only its native method declarations.
set -euo pipefail

if [ $# -ne 1 ]; then
    echo "usage: $0 OUTDIR" >&2
    exit 2
fi
here=$(cd "$(dirname "$0")" && pwd)
root=$(cd "$here/../.." && pwd)
mkdir -p "$1"
out=$(cd "$1" && pwd)
if [ -z "${JAVA_HOME:-}" ]; then
    JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT

roots=()
for r in "$root"/00*/src/main/java "$root"/stubs/src/main/java; do
    [ -d "$r" ] && roots+=("$r")
done
sourcepath=$(IFS=:; echo "${roots[*]}")

# source file of a class, e.g. com/fenlefen/vary/VariantType
source_of() {
    local r
    for r in "${roots[@]}"; do
        if [ -f "$r/$1.java" ]; then
            echo "$r/$1.java"
            return
        fi
    done
    echo "build.sh: no source for $1" >&2
    exit 1
}

# headers LIB CLASS... : JNI headers for the classes into $tmp/LIB/h
headers() {
    local lib=$1 c f pkg
    shift
    local files=()
    for c in "$@"; do
        files+=("$(source_of "$c")")
    done
    mkdir -p "$tmp/$lib/h" "$tmp/$lib/classes"
    if javac -h "$tmp/$lib/h" -d "$tmp/$lib/classes" -proc:none -implicit:none -nowarn \
            -encoding UTF-8 -sourcepath "$sourcepath" "${files[@]}" > "$tmp/$lib/javac.log" 2>&1; then
        return
    fi
    echo "build.sh: $lib: classes do not compile yet, headers from their native declarations" >&2
    for c in "$@"; do
        f=$(source_of "$c")
        pkg=$(sed -n 's/^[[:space:]]*package[[:space:]]*\([A-Za-z0-9_.]*\)[[:space:]]*;.*/\1/p' "$f" | head -1)
        mkdir -p "$tmp/$lib/skel/$(dirname "$c")"
        {
            echo "package $pkg;"
            echo "public class $(basename "$c") {"
            grep -E '^[^/*]*\bnative\b[^;]*;' "$f"
            echo "}"
        } > "$tmp/$lib/skel/$c.java"
    done
    rm -rf "$tmp/$lib/h" "$tmp/$lib/classes"
    mkdir -p "$tmp/$lib/h" "$tmp/$lib/classes"
    (cd "$tmp/$lib/skel" && javac -h "$tmp/$lib/h" -d "$tmp/$lib/classes" -proc:none -nowarn -XDsuppressNotes \
        $(for c in "$@"; do echo "$c.java"; done))
}

# library LIB CFILE [LINK FLAGS...]
library() {
    local lib=$1 cfile=$2
    shift 2
    gcc -shared -fPIC -O2 -Wall \
        -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -I"$tmp/$lib/h" \
        -o "$out/lib$lib.so" "$here/$cfile" "$@"
}

headers jnimisc com/fenlefen/common/crypto/PasswordCipher
library jnimisc jnimisc.c -lcrypto

headers vjni com/fenlefen/trace/TraceDestination \
    com/fenlefen/trace/nativ/StderrSink com/fenlefen/trace/nativ/SyslogSink com/fenlefen/trace/nativ/RolloverSink \
    com/fenlefen/vary/VariantType com/fenlefen/vary/VariantObject com/fenlefen/vary/VariantField \
    com/fenlefen/vary/IntegerField com/fenlefen/vary/StringField
library vjni vjni.c -lpthread

headers svcshell com/fenlefen/system/ProcessManager
library svcshell svcshell.c

headers NetService com/fenlefen/dwe/CachedConnection
library NetService NetService.c

headers vlogger com/fenlefen/log/rolloverfile/FileLogger com/fenlefen/log/rolloverfile/XMLFileLogger \
    com/fenlefen/system/Syslog
library vlogger vlogger.c -lpthread

headers nteventlog com/fenlefen/alert/nt/AlertNTProcessor
library nteventlog nteventlog.c -lpthread

headers Sam com/fenlefen/alert/opsec/AlertOPSECProcessor
library Sam Sam.c

headers vradius com/fenlefen/radius/Client com/fenlefen/radius/Packet com/fenlefen/radius/PacketIterator
library vradius vradius.c -lcrypto

echo "build.sh: native stand-ins in $out"
