#!/usr/bin/env python3
"""Builds the app's generated assets into the folder given as the first argument (target/assets).

- html.zip: the web templates of src/main/html, unpacked by TemplateHtmlInstaller into files/html.
  Entries are relative to src/main/html ("version" is top-level), each folder entry comes before
  the files in it (CommonUtil.unzipStream makes no parent folders), times are fixed.
- filteredapps: gzip text, one package name a line, from filteredapps.txt here (non-game apps
  AppListManager hides).
- pkgs: gzip of an SQLite database with table pkgs(pkg_name), the known game packages
  AppListManager copies to databases/pkgs.db: the packageName of every game in the stand-in
  server's catalogue (stubs/server/catalogue.json).

Python 3 standard library only; run from the project root.
"""

import gzip
import json
import os
import sqlite3
import sys
import tempfile
import zipfile

HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.dirname(os.path.dirname(os.path.dirname(HERE)))
HTML_DIR = os.path.join(ROOT, "src", "main", "html")
CATALOGUE = os.path.join(ROOT, "stubs", "server", "catalogue.json")
ZIP_TIME = (2014, 1, 1, 0, 0, 0)


def write_gzip(path, data):
    with open(path, "wb") as out:
        with gzip.GzipFile(filename="", mode="wb", fileobj=out, mtime=0) as gz:
            gz.write(data)


def build_html_zip(path):
    with zipfile.ZipFile(path, "w", zipfile.ZIP_DEFLATED) as zf:
        for folder, dirs, files in os.walk(HTML_DIR):
            dirs.sort()
            rel = os.path.relpath(folder, HTML_DIR).replace(os.sep, "/")
            if rel != ".":
                zf.writestr(zipfile.ZipInfo(rel + "/", ZIP_TIME), b"")
            for name in sorted(files):
                entry = name if rel == "." else rel + "/" + name
                info = zipfile.ZipInfo(entry, ZIP_TIME)
                info.compress_type = zipfile.ZIP_DEFLATED
                with open(os.path.join(folder, name), "rb") as f:
                    zf.writestr(info, f.read())


def build_filteredapps(path):
    names = []
    with open(os.path.join(HERE, "filteredapps.txt"), encoding="utf-8") as f:
        for line in f:
            line = line.strip()
            if line and not line.startswith("#"):
                names.append(line)
    write_gzip(path, ("\n".join(names) + "\n").encode("utf-8"))


def build_pkgs(path):
    with open(CATALOGUE, encoding="utf-8") as f:
        games = json.load(f)["games"]
    fd, db_path = tempfile.mkstemp(suffix=".db")
    os.close(fd)
    os.remove(db_path)
    try:
        db = sqlite3.connect(db_path)
        db.execute("CREATE TABLE pkgs (pkg_name text primary key)")
        db.executemany("INSERT OR REPLACE INTO pkgs (pkg_name) VALUES (?)",
                       [(g["packageName"],) for g in games])
        # the version DatabaseProvider opens it with, so no upgrade runs on the copy
        db.execute("PRAGMA user_version = 1")
        db.commit()
        db.close()
        with open(db_path, "rb") as f:
            write_gzip(path, f.read())
    finally:
        os.remove(db_path)


def main():
    out = sys.argv[1]
    os.makedirs(out, exist_ok=True)
    build_html_zip(os.path.join(out, "html.zip"))
    build_filteredapps(os.path.join(out, "filteredapps"))
    build_pkgs(os.path.join(out, "pkgs"))


if __name__ == "__main__":
    main()
