#!/usr/bin/env bash
# Stand-in for TrinityCore's databases: installs MariaDB from Debian's packages where it is
# missing, starts it, and loads stubs/trinitycore.sql. Safe to run twice.
set -e
cd "$(dirname "$0")"
if ! dpkg -s mariadb-server >/dev/null 2>&1; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
mariadb-admin ping >/dev/null 2>&1 || service mariadb start
mariadb < trinitycore.sql
