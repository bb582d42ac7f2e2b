-- Stand-in for TrinityCore's databases auth, characters and world: only the tables
-- and columns that talvimex reads or writes, and the user of config.json. No rows.
CREATE DATABASE IF NOT EXISTS auth;
CREATE TABLE IF NOT EXISTS auth.account (
	id INT UNSIGNED NOT NULL AUTO_INCREMENT PRIMARY KEY,
	username VARCHAR(32) NOT NULL UNIQUE,
	sha_pass_hash VARCHAR(40) NOT NULL DEFAULT ''
);
CREATE TABLE IF NOT EXISTS auth.realmlist (
	id INT UNSIGNED NOT NULL AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(32) NOT NULL UNIQUE,
	population FLOAT NOT NULL DEFAULT 0,
	gamebuild INT UNSIGNED NOT NULL DEFAULT 12340
);

CREATE DATABASE IF NOT EXISTS characters;
CREATE TABLE IF NOT EXISTS characters.characters (
	guid INT UNSIGNED NOT NULL PRIMARY KEY,
	name VARCHAR(12) NOT NULL
);
CREATE TABLE IF NOT EXISTS characters.mail (
	id INT UNSIGNED NOT NULL PRIMARY KEY,
	sender INT UNSIGNED NOT NULL DEFAULT 0,
	receiver INT UNSIGNED NOT NULL DEFAULT 0,
	subject LONGTEXT,
	body LONGTEXT
);

CREATE DATABASE IF NOT EXISTS world;
CREATE TABLE IF NOT EXISTS world.item_template (
	entry INT UNSIGNED NOT NULL PRIMARY KEY,
	name VARCHAR(255) NOT NULL DEFAULT ''
);

CREATE USER IF NOT EXISTS 'talvimex'@'localhost' IDENTIFIED BY 'talvimex';
GRANT ALL ON auth.* TO 'talvimex'@'localhost';
GRANT ALL ON characters.* TO 'talvimex'@'localhost';
GRANT ALL ON world.* TO 'talvimex'@'localhost';
