-- Schema of exawords.sqlite, the recommendation database (RecomDB); it ships empty.
-- Made with: python3 -c "import sqlite3; sqlite3.connect('exawords.sqlite').executescript(open('exawords.sql').read())"
CREATE TABLE ExaAppPackages (AppId INTEGER PRIMARY KEY, AppPackage TEXT);
CREATE TABLE ExaAppConcepts (AppId INTEGER, Phrase TEXT, Relevance REAL);
CREATE TABLE UserConcepts (AppPackage TEXT, Phrase TEXT, Relevance REAL);
