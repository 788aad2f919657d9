#!/usr/bin/env bash
# Starts the program with what it needs: the database (scripts/setup-db.sh), the stand-in for
# the outside HTTP servers (stubs/servers, port IMAGEDB_STANDIN_PORT, default 18090) and the
# program itself (port IMAGEDB_PORT, default 8090). Builds the jar first when it is missing.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/setup-db.sh
[ -f 001_api/target/image-db.jar ] || mvn -q -B install -DskipTests
java stubs/servers/StandInServers.java "${IMAGEDB_STANDIN_PORT:-18090}" stubs/servers/users.tsv &
STANDIN=$!
trap 'kill $STANDIN 2>/dev/null' EXIT
# GDAL (stubs/gdal-jni): the JNI library, and longitude-first axis order as the code writes WKT;
# Beijing time, the zone of the code and of its JSON (spring.jackson.time-zone)
OSR_DEFAULT_AXIS_MAPPING_STRATEGY=TRADITIONAL_GIS_ORDER \
    java -Duser.timezone=Asia/Shanghai -Djava.library.path="$PWD/stubs/target/native" -jar 001_api/target/image-db.jar "$@"
