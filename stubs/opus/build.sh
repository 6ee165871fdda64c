#!/bin/sh
# Builds the native library opx64 (Opus.java's JNI methods over the system libopus)
# into target/native/libopx64.so. Needs gcc, a JDK and libopus-dev.
# Usage: stubs/opus/build.sh [PROJECT_ROOT]   (default: two levels above this script)
set -e
here=$(cd "$(dirname "$0")" && pwd)
root=${1:-$(cd "$here/../.." && pwd)}
if [ -z "$JAVA_HOME" ]; then
    JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
mkdir -p "$root/target/native"
gcc -shared -fPIC -O2 -Wall \
    -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o "$root/target/native/libopx64.so" "$here/opx64.c" -lopus
echo "built $root/target/native/libopx64.so"
