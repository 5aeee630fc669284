#!/usr/bin/env python3
"""Build the game's string files from their text sources.

tools/texts/menu.txt        -> src/main/resources/menu.s         (GameCanvas.labels, 122 entries)
tools/texts/strings.txt     -> src/main/resources/strings.s      (GameCanvas.itemLabels, 301 entries)
tools/texts/playersdata.txt -> src/main/resources/playersdata.s  (GameCanvas.hints, 115 entries)

Text source: UTF-8, one entry per line, so entry i is line i+1; an empty line is an empty entry.
Every line ends with a newline (also the last one). Inside a line, "\\n" stands for a line break
and "\\\\" for a backslash.

Output, as read by GameCanvas.readStrings:
    u16 little-endian  entry count
    per entry: u16 little-endian byte length, then that many bytes of UTF-8 (no terminator)

Usage: python3 tools/make_strings.py          write the .s files
       python3 tools/make_strings.py --check  only check that the .s files are up to date
"""

import os
import re
import struct
import sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TEXTS = os.path.join(ROOT, "tools", "texts")
RESOURCES = os.path.join(ROOT, "src", "main", "resources")

# (source, output, number of entries the game reads)
FILES = [
    ("menu.txt", "menu.s", 122),
    ("strings.txt", "strings.s", 301),
    ("playersdata.txt", "playersdata.s", 115),
]

# Placeholders that GameCanvas.getText fills; any other "##x" is replaced by nothing.
PLACEHOLDERS = set("E?!%+&$(@")

LEVELS = 11


class TextError(Exception):
    pass


def unescape(line, where):
    out = []
    i = 0
    while i < len(line):
        c = line[i]
        if c == "\\":
            nxt = line[i + 1] if i + 1 < len(line) else ""
            if nxt == "n":
                out.append("\n")
            elif nxt == "\\":
                out.append("\\")
            else:
                raise TextError("%s: unknown escape '\\%s'" % (where, nxt))
            i += 2
        else:
            out.append(c)
            i += 1
    return "".join(out)


def read_entries(name, count):
    path = os.path.join(TEXTS, name)
    with open(path, "rb") as f:
        data = f.read()
    text = data.decode("utf-8")
    if text.startswith("\ufeff"):
        raise TextError("%s: remove the byte order mark" % name)
    if not text.endswith("\n"):
        raise TextError("%s: the last line must end with a newline" % name)
    lines = text[:-1].split("\n")
    if len(lines) != count:
        raise TextError("%s: %d lines, expected %d (line N = entry N-1)" % (name, len(lines), count))
    return [unescape(line.rstrip("\r"), "%s:%d" % (name, n + 1)) for n, line in enumerate(lines)]


def encode(entries):
    out = [struct.pack("<H", len(entries))]
    for entry in entries:
        raw = entry.encode("utf-8")
        if len(raw) > 0xFFFF:
            raise TextError("entry too long: %r..." % entry[:40])
        out.append(struct.pack("<H", len(raw)))
        out.append(raw)
    return b"".join(out)


def check_strings(entries):
    for i, entry in enumerate(entries):
        if "}" in entry:
            raise TextError("strings.txt:%d: the game turns '}' into '$'; write '$'" % (i + 1))
        for m in re.finditer("##", entry):
            key = entry[m.end():m.end() + 1]
            if key not in PLACEHOLDERS:
                raise TextError("strings.txt:%d: unknown placeholder '##%s'" % (i + 1, key))


def check_players(entries, menu):
    def number(i):
        if not re.fullmatch("[0-9]+", entries[i]):
            raise TextError("playersdata.txt:%d: expected plain digits, got %r" % (i + 1, entries[i]))
        return int(entries[i])

    for i in range(7, 39):
        if not entries[i]:
            raise TextError("playersdata.txt:%d: a first name is missing" % (i + 1))
    for half in (range(7, 23), range(23, 39)):
        names = [entries[i] for i in half]
        if len(set(names)) != len(names):
            raise TextError("playersdata.txt: first names %d-%d must be distinct" % (half[0], half[-1]))
    for n in range(16):
        if not entries[39 + n]:
            raise TextError("playersdata.txt:%d: occupation of character %d missing" % (40 + n, n))
        if number(55 + n) not in (20, 30, 40, 50, 60):
            raise TextError("playersdata.txt:%d: personality must be 20, 30, 40, 50 or 60" % (56 + n))
    for level in range(LEVELS):
        base = 71 + 4 * level
        ids = [number(base + k) for k in range(3)]
        if any(i > 15 for i in ids) or len(set(ids)) != 3:
            raise TextError("playersdata.txt:%d: level %d needs 3 distinct ids 0-15" % (base + 1, level))
        target = "${:,}".format(number(base + 3))
        blurb = menu[78 + level]
        if target not in blurb:
            raise TextError("menu.txt:%d: level %d description should name its target %s (playersdata.txt:%d)"
                            % (79 + level, level, target, base + 4))


def build():
    texts = {}
    for source, _, count in FILES:
        texts[source] = read_entries(source, count)
    check_strings(texts["strings.txt"])
    check_players(texts["playersdata.txt"], texts["menu.txt"])
    for source, entries in texts.items():
        for n, entry in enumerate(entries):
            if any(ord(c) > 126 or (ord(c) < 32 and c != "\n") for c in entry):
                print("warning: %s:%d has characters outside printable ASCII" % (source, n + 1),
                      file=sys.stderr)
    return [(output, encode(texts[source])) for source, output, _ in FILES]


def main(argv):
    check_only = "--check" in argv[1:]
    try:
        outputs = build()
    except TextError as e:
        print("make_strings: " + str(e), file=sys.stderr)
        return 1
    stale = []
    for output, data in outputs:
        path = os.path.join(RESOURCES, output)
        if check_only:
            try:
                with open(path, "rb") as f:
                    if f.read() == data:
                        continue
            except IOError:
                pass
            stale.append(output)
        else:
            os.makedirs(RESOURCES, exist_ok=True)
            with open(path, "wb") as f:
                f.write(data)
            print("wrote %s (%d bytes)" % (os.path.relpath(path, ROOT), len(data)))
    if stale:
        print("make_strings: out of date: %s (run python3 tools/make_strings.py)" % ", ".join(stale),
              file=sys.stderr)
        return 1
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv))
