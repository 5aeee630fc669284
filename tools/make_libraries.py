#!/usr/bin/env python3
"""Writes the game's binary libraries into src/main/resources/.

A library (read by GameCanvas.loadLibrary):
    u16 LE  N = number of entries + 1
    u32 LE  offset of each entry and the end offset (N values, counted from the first entry)
    bytes   the entries back to back

A sprite entry (read by SpriteSheet.load); every number is one byte:
    font style      javax.microedition.lcdui.Font style | size (0 for art)
    frame count     then width, height of each frame (placeholder art: a frame draws nothing,
                    but a screen-sized frame is a backdrop filled with its palette's colour)
    anim count      then per animation: step count, then (frame, ticks) per step
    palette count   then r, g, b of each palette (a font draws its text in that colour)

A char map entry is raw bytes: the glyph index of each character from ' ' (32) to 127.
A sound entry is a short silent MIDI file.

Usage: python3 tools/make_libraries.py   (from the repository root or anywhere)
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

# Font styles (javax.microedition.lcdui.Font constants)
SMALL, MEDIUM, LARGE, BOLD = 8, 0, 16, 1

GREY = 0x808080
# Text colours by palette, readable on the black screen and on the white message boxes.
TEXT = [
    0x7A7A7A,  # 0 normal text
    0x3A7BD5,  # 1 captions
    0xB8860B,  # 2 prompts, amounts
    0x3C9A3C,  # 3 questions
    0x9A5BC8,  # 4 page numbers, menu items
    0x00938F,  # 5
    0x2E9E5E,  # 6 money ("^6$")
    0xD46A00,  # 7 titles
    0xD03030,  # 8 killer ("^8A KILLER^0")
    0x7A7A7A,  # 9 soft keys
    0x3A7BD5,  # 10 value grid
    0xD03030,  # 11 "Killer"
    0xD46A00,  # 12 value grid, selected
]


def font(style, first=None, count=10):
    """A font: no frames, a colour per palette (at least 10, so every ^digit code has one)."""
    colours = TEXT[:max(count, 10)]
    if first is not None:
        colours = [first] + colours[1:]
    return sprite(palettes=colours, style=style)


def grey(n):
    return [GREY] * n


def sizes(count, default, special=None):
    """count frame sizes: default, except {index or range: (width, height)}."""
    out = [default] * count
    for key, size in (special or {}).items():
        for i in (key if isinstance(key, range) else [key]):
            out[i] = size
    return out


def anim(frames, ticks):
    """An animation showing each frame for the given number of game ticks."""
    return [(f, ticks) for f in frames]


def sprite(frames=(), anims=(), palettes=(GREY,), style=0):
    out = bytearray([style, len(frames)])
    for w, h in frames:
        out += bytes([w, h])
    out.append(len(anims))
    for a in anims:
        out.append(len(a))
        for f, t in a:
            assert f < len(frames), "animation step uses a missing frame"
            out += bytes([f, t])
    out.append(len(palettes))
    for c in palettes:
        out += bytes([c >> 16 & 255, c >> 8 & 255, c & 255])
    return bytes(out)


def charmap():
    return bytes(range(96))


def silent_midi():
    """Format 0, one track, 96 ticks per quarter note at 120 bpm: half a second of silence."""
    track = bytes([0x00, 0xFF, 0x51, 0x03, 0x07, 0xA1, 0x20,  # tempo 500000 us per quarter note
                   0x60, 0xFF, 0x2F, 0x00])                    # 96 ticks later: end of track
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(track)) + track)


def library(entries):
    offsets = [0]
    for e in entries:
        offsets.append(offsets[-1] + len(e))
    return (struct.pack("<H", len(offsets)) + b"".join(struct.pack("<I", o) for o in offsets)
            + b"".join(entries))


SCREEN = (176, 208)
# Backdrop colours of the screen-sized frames
NIGHT, STUDIO = 0x000000, 0x0C1430

# Each library: its entries in order, with the GameCanvas field that takes each one.
LIBRARIES = {
    "g": [
        # 0 titleLayer: loading picture drawn at the screen centre
        sprite(frames=[SCREEN], palettes=[NIGHT]),
        # 1 loadingBar: loading bar, 10 cells 16 px apart; 0 empty, 4 full, anim 0 fills a cell, anim 1 the last
        sprite(frames=[(14, 14)] * 5, anims=[anim([1, 2, 3], 1), anim([1, 2, 3, 4], 1)]),
        # 2 headerFont: "NN%", dialog buttons, menu titles (palettes 0-2)
        font(SMALL | BOLD),
        # 3 headerFont.charMap
        charmap(),
    ],
    "fn": [
        # 0 textFont: the main font, palettes 0-12
        font(SMALL, count=13),
        # 1 textFont.charMap (also messageFont's)
        charmap(),
        # 2 textFont2: amounts and ball values
        font(SMALL, first=0xB8860B),
        # 3 textFont2.charMap (also jackpotFont's)
        charmap(),
        # 4 jackpotFont: the large jackpot amount (palettes 0-1)
        font(LARGE | BOLD, first=0xB8860B),
        # 5 messageFont: the text of the speech bubbles, drawn on white
        font(SMALL, first=0x000000),
    ],
    "menu": [
        # 0 cursorImage: menu cursor beside the selected item, anims 4-5
        sprite(frames=[(10, 10)] * 2, anims=[anim([0, 1], 3)] * 6),
        # 1 frameSprites: panel corners 6/7/9/10, arrows 14/15, Bin-or-Win panels 23/24/26, portrait frame 27
        sprite(frames=sizes(28, (8, 8), {6: (6, 6), 7: (6, 6), 9: (6, 6), 10: (6, 6), 14: (9, 14), 15: (9, 14),
                                         23: (60, 40), 24: (60, 40), 26: (60, 40), 27: (40, 46)}),
               anims=[anim([0, 1], 3)] * 4 + [anim([23, 24], 3)] * 2, palettes=grey(3)),
        # 2 moreArrow: blinking "more text" arrow under the speech bubble
        sprite(frames=[(8, 6)], anims=[anim([0], 4)]),
        # 3 softKeyBars: soft key backgrounds 0/1, title bar 2, label 11
        sprite(frames=sizes(12, (8, 8), {0: (40, 16), 1: (40, 16), 2: (176, 20), 10: (30, 12), 11: (60, 14)})),
        # 4 iconSheet: nine-slice parts 12-19 and 26-33, menu icons 20-25, value grid 38-43/68,
        #   card panels 57-59/69-70, name entry button 60/61 and icon 63; anims: up/down arrows, 2, 4
        sprite(frames=sizes(71, (16, 16), {range(12, 20): (11, 11), range(20, 26): (12, 14), range(26, 34): (11, 11),
                                           range(38, 44): (60, 18), 68: (60, 18), 55: (148, 30), 56: (148, 30),
                                           range(57, 60): (174, 60), range(69, 71): (174, 60),
                                           60: (100, 20), 61: (100, 20), 63: (24, 24), 64: (24, 24)}),
               anims=[anim([0, 1], 3), anim([0, 1], 3), anim([38, 39], 2), anim([0], 3), anim([63, 64], 3)]),
        # 5 iconLayer: the four choice icons of the name entry
        sprite(frames=[(48, 48)] * 4),
        # 6 ScreenRefs (high-score screens)
        sprite(frames=[SCREEN], anims=[anim([0], 3)], palettes=[STUDIO]),
        # 7 pressKeyIcon: blinking "press a key" icon, anims 0-2
        sprite(frames=[(12, 12)] * 2, anims=[anim([0, 1], 4)] * 3),
        # 8 newLabel: "NEW" beside More games
        sprite(frames=[(16, 10)]),
        # 9 patternTile: the tile of fillPattern, palettes 0-2
        sprite(frames=[(16, 16)], palettes=grey(3)),
    ],
    "s": [
        # 0 activeButton: menu background, palette 0 main menu, 1 other screens
        sprite(frames=[SCREEN], palettes=[NIGHT, STUDIO]),
    ],
    "l": [
        # 0 firstSplash, 1 secondSplash: splash pictures
        sprite(frames=[SCREEN], palettes=[NIGHT]),
        sprite(frames=[SCREEN], palettes=[NIGHT]),
    ],
    "ig2": [
        # 0 the host (host.mainImage): anims 0-16
        sprite(frames=[(60, 100)] * 4, anims=[anim([0, 1, 2, 1], 3)] * 17),
        # 1 roundTitles: round titles 0-3, anims 0-1
        sprite(frames=[(150, 40)] * 4, anims=[anim([0], 2), anim([0, 1, 2, 3], 2)]),
    ],
    "ig": [
        # 0 dialogueBackdrop, 1 studioBackdrop: studio backgrounds, palettes 0-3
        sprite(frames=[SCREEN], palettes=[STUDIO] * 4),
        sprite(frames=[SCREEN], palettes=[STUDIO] * 4),
        # 2 panelSprites: reel marker 0, panels 1/2, cursors 3, highlight 16 (palettes 2-5)
        sprite(frames=sizes(17, (8, 8), {0: (20, 20), 1: (176, 70), 2: (176, 70), 3: (12, 12), 16: (176, 70)}),
               anims=[anim([0, 3], 2)], palettes=grey(6)),
        # 3 coinSprite: the coin of a voted-off player, anim 0
        sprite(frames=[(32, 32)] * 8, anims=[anim(range(8), 2)]),
        # 4 arrowSprite: speech bubble corners 0-3, pointers 4-8; anims 19, 20, 22
        sprite(frames=[(8, 8)] * 4 + [(12, 10)] * 5,
               anims=[anim([0], 3)] * 19 + [anim([4, 5], 3)] * 2 + [anim([0], 3), anim([6, 7], 3)],
               palettes=grey(3)),
        # 5 boardSprite: selection cursors, frames 4-5, anims 0-1
        sprite(frames=[(16, 16)] * 4 + [(176, 10), (40, 20)], anims=[anim([0, 1], 3), anim([2, 3], 3)]),
    ],
    "ig3": [
        # 0 tableSprite: table 4, anim 0
        sprite(frames=[(20, 20)] * 4 + [SCREEN], anims=[anim([0, 1], 3)], palettes=[STUDIO]),
        # 1 ballSprites: balls, 0-18 large and 19-37 small; reveal anims 0-8 large, 9-17 small, 18.
        #   A reveal's last step lasts one tick, so that its finished flag (which advanceAnim raises
        #   each time that step's ticks run out) stays up for every turned ball that shares the cursor.
        sprite(frames=[(32, 32)] * 19 + [(22, 22)] * 19,
               anims=[anim([2, 3, 4, 5, 6], 2) + anim([7], 1)] * 9
               + [anim([21, 22, 23, 24, 25], 2) + anim([26], 1)] * 9
               + [anim([0, 1], 2)]),
        # 2 studioLights: studio lights, anim 0, palettes cycled
        sprite(frames=[(176, 40)] * 2, anims=[anim([0, 1], 4)], palettes=grey(4)),
        # 3 cursorSprite: truth / lie marks, anims 2-5
        sprite(frames=[(16, 16)] * 4, anims=[anim([0], 3)] * 2 + [anim([0, 1], 3), anim([1], 3)] * 2,
               palettes=grey(2)),
        # 4 highlightImage: dialog buttons 0-3, palettes 0-3 (pulse)
        sprite(frames=[(60, 20)] * 4, palettes=grey(4)),
        # 5 barSprites: ball trays and slots, anims 0-11, palettes 0-6
        sprite(frames=[(26, 26)] * 2 + [(34, 30)] * 2, anims=[anim([0, 1], 3)] * 2 + [anim([2, 3], 3)] * 10,
               palettes=grey(7)),
        # 6 confettiSprite: confetti, anims 0-1
        sprite(frames=[(6, 6)] * 4, anims=[anim([0, 1], 2), anim([2, 3], 2)]),
    ],
    "ig4": [],
}

# /ig4: bodies of characters 0-7 and 8-15 (13 frames and 6 anims per pose, 8 poses),
# their heads (a frame per pose, 6 palettes), and the vote cards (anims 0-1 of 7 steps).
BODY = sprite(frames=[(40, 70)] * (8 * 13),
              anims=[anim([p * 13 + k, p * 13 + k + 1], 4) for p in range(8) for k in range(6)])
HEAD = sprite(frames=[(20, 20)] * 8, palettes=grey(6))
LIBRARIES["ig4"] = [
    BODY,  # 0 firstBodies
    BODY,  # 1 secondBodies
    HEAD,  # 2 firstHeads
    HEAD,  # 3 secondHeads
    # 4 frameSprite: vote cards
    sprite(frames=[(36, 40)] * 7, anims=[anim(range(7), 2)] * 2, palettes=grey(2)),
]

# /sound: 19 sounds, entry 5 is never loaded
LIBRARIES["sound"] = [b"" if i == 5 else silent_midi() for i in range(19)]


def main():
    os.makedirs(OUT, exist_ok=True)
    for name, entries in LIBRARIES.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(library(entries))


if __name__ == "__main__":
    main()
