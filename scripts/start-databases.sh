#!/usr/bin/env bash
# Installs PostgreSQL and MariaDB from Debian's packages when they are missing, starts them on
# localhost and creates the user and databases that the tests and the example use.
set -euo pipefail

if ! command -v pg_ctlcluster >/dev/null || ! command -v mariadb >/dev/null; then
    export DEBIAN_FRONTEND=noninteractive
    apt-get update -q
    apt-get install -y -q postgresql mariadb-server
fi

PG_VERSION=$(ls /usr/lib/postgresql | sort -n | tail -1)
if ! pg_lsclusters -h | grep -q "^$PG_VERSION main"; then
    pg_createcluster "$PG_VERSION" main
fi
pg_ctlcluster "$PG_VERSION" main status >/dev/null 2>&1 || pg_ctlcluster "$PG_VERSION" main start

if ! mariadb-admin ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    (mysqld_safe --bind-address=127.0.0.1 >/dev/null 2>&1 &)
    for _ in $(seq 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi

su postgres -c "psql -q -v ON_ERROR_STOP=1" <<'SQL'
SELECT 'CREATE ROLE mickey LOGIN CREATEDB PASSWORD ''mickey''' WHERE NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'mickey')\gexec
SELECT 'CREATE DATABASE mickey_app OWNER mickey' WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = 'mickey_app')\gexec
SELECT 'CREATE DATABASE mickey_dest OWNER mickey' WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = 'mickey_dest')\gexec
SQL

mariadb <<'SQL'
CREATE USER IF NOT EXISTS 'mickey'@'localhost' IDENTIFIED BY 'mickey';
CREATE USER IF NOT EXISTS 'mickey'@'127.0.0.1' IDENTIFIED BY 'mickey';
GRANT ALL PRIVILEGES ON `mickey\_%`.* TO 'mickey'@'localhost';
GRANT ALL PRIVILEGES ON `mickey\_%`.* TO 'mickey'@'127.0.0.1';
CREATE DATABASE IF NOT EXISTS mickey_app;
CREATE DATABASE IF NOT EXISTS mickey_dest;
SQL
echo "PostgreSQL $PG_VERSION and MariaDB are running on localhost"
