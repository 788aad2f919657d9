#!/usr/bin/env bash
# Installs PostgreSQL 15 + PostGIS 3 (and GDAL's development files, for the build) from Debian's
# packages where missing, starts the server on
# this machine and creates the database, its user and the postgis extension. Safe to run twice.
# Settings (the same defaults as application.yml): IMAGEDB_DB, IMAGEDB_USER, IMAGEDB_PASSWORD.
set -euo pipefail
DB=${IMAGEDB_DB:-imagedb}
DB_USER=${IMAGEDB_USER:-imagedb}
DB_PASSWORD=${IMAGEDB_PASSWORD:-imagedb}

# also GDAL's headers and library, and gcc, for the GDAL JNI library that module stubs builds
if ! dpkg -s postgresql-15 postgresql-15-postgis-3 libgdal-dev gcc >/dev/null 2>&1; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql postgresql-15-postgis-3 libgdal-dev gcc >/dev/null
fi

if ! pg_lsclusters -h | grep -q '^15 *main'; then
    pg_createcluster 15 main >/dev/null
fi
if ! pg_lsclusters -h | grep -q '^15 *main.*online'; then
    pg_ctlcluster 15 main start
fi
for i in $(seq 1 30); do
    su postgres -c "psql -qAtc 'select 1'" >/dev/null 2>&1 && break
    sleep 1
done

psql_admin() { su postgres -c "PGOPTIONS=--client-min-messages=warning psql -v ON_ERROR_STOP=1 -qAt $*"; }
if [ -z "$(psql_admin "-c \"select 1 from pg_roles where rolname='$DB_USER'\"")" ]; then
    psql_admin "-c \"create user $DB_USER with password '$DB_PASSWORD'\""
fi
if [ -z "$(psql_admin "-c \"select 1 from pg_database where datname='$DB'\"")" ]; then
    psql_admin "-c \"create database $DB owner $DB_USER\""
fi
psql_admin "-d $DB -c \"create extension if not exists postgis\""
echo "database $DB ready on localhost:5432 (user $DB_USER)"
