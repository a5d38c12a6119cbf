#!/usr/bin/env python3
"""Writes the game's placeholder art and sounds: flat-colour rectangles, outlines and lines.

src/main/resources/r/<id> (big-endian): palette index [count:4][palette id:4]...; palette: RGB
triples, entry 0 transparent; image header [0][pixel id:4][palette]; pixels [w:2][h:2][8 zero
bytes][w*h palette indices]; sprites in AnimatedSprite.decodeSprite's 2-byte form (encode);
PNG images; 8 kHz 8-bit mono WAVs.  src/main/resources/logo_12.png, logo_3.png: splash PNGs.
"""
import os
import struct
import zlib

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
OUT = {}  # resource id (int) or file name (str) -> bytes

PALETTE_INDEX = 1245209
PALETTE_IDS = [1245211, 1245212, 1245213, 1245214]
PIXEL_BASE = 20 << 16

# Palette entries: 0 transparent, 1..5 shades light to dark, 6 outline, 7 highlight.
HUES = [(200, 130, 70), (80, 130, 210), (90, 175, 80), (160, 115, 180)]


def palette(r, g, b):
    shades = [tuple(min(255, int(v * f)) for v in (r, g, b)) for f in (1.25, 1.1, 0.95, 0.8, 0.65)]
    return [(0, 0, 0)] + shades + [(r // 4, g // 4, b // 4), (245, 245, 235)]


PALETTES = [palette(*h) for h in HUES]


def pixel(pattern, x, y, w, h):
    if pattern == 'tiles':  # a row of 23x23 tiles, tile k in shade k+1
        return 6 if x % 23 in (0, 22) or y in (0, 22) else 1 + x // 23
    if pattern == 'brick':
        return 6 if y % 8 == 7 or (x + (y // 8) * 6) % 12 == 0 else 4
    if pattern in ('cap', 'cap2'):
        return 7 if y < 2 else 6 if y == h - 1 else (2 if pattern == 'cap' else 3)
    if pattern == 'check':
        return 1 + ((x // 8 + y // 8) & 1)
    if pattern == 'dot':
        return 7 if 6 <= x < 8 and 6 <= y < 8 else 0
    if pattern == 'icon':
        return 6 if x in (0, w - 1) or y in (0, h - 1) else 7 if 2 <= x < 5 and 2 <= y < 5 else 3


GROUPS = [720919, 720921, 720905, 720907, 720909, 720911, 720913, 720915, 720917,
          720925, 720926, 720927, 720928, 720929, 720930, 720931]  # Board.loadGroup's order
MENU_ICONS = [65546, 65548, 65550, 65552, 65554, 65556, 65558, 65560, 131073, 131077, 131083, 131085]
IMAGES = {  # header id: (width, height, pattern, palette)
    131140: (23, 6, 'cap', 0), 131142: (23, 6, 'cap2', 0),
    131171: (23, 23, 'brick', 0), 131176: (23, 23, 'brick', 1), 131181: (23, 23, 'brick', 2),
    720923: (32, 32, 'check', 3), 131075: (12, 12, 'icon', 1), 131079: (32, 24, 'icon', 2),
    786437: (16, 16, 'dot', 3),
}
IMAGES.update({i: (16, 16, 'icon', n % 4) for n, i in enumerate(MENU_ICONS)})
IMAGES.update({i: (115, 23, 'tiles', n % 4) for n, i in enumerate(GROUPS)})


def write_images():
    OUT[PALETTE_INDEX] = struct.pack('>5I', len(PALETTES), *PALETTE_IDS)
    for pid, pal in zip(PALETTE_IDS, PALETTES):
        OUT[pid] = bytes(c for rgb in pal for c in rgb)
    for n, hid in enumerate(sorted(IMAGES)):
        w, h, pattern, pal = IMAGES[hid]
        data = bytes(pixel(pattern, x, y, w, h) for y in range(h) for x in range(w))
        OUT[PIXEL_BASE + n] = struct.pack('>HH', w, h) + bytes(8) + data
        OUT[hid] = bytes([0]) + struct.pack('>I', PIXEL_BASE + n) + bytes([pal])


def png(w, h, pix, pal):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = b''.join(b'\0' + bytes(pix[y * w:(y + 1) * w]) for y in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', bytes(c for rgb in pal for c in rgb)) + chunk(b'tRNS', b'\0')
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def panel_png(w, h, pal, split=0):
    """An outlined panel; with split, a second panel from that column on."""
    def at(x, y):
        right = split and x >= split
        x0, x1 = (split, w) if right else (0, split or w)
        return 6 if x in (x0, x1 - 1) or y in (0, h - 1) else 4 if right else 2
    return png(w, h, [at(x, y) for y in range(h) for x in range(w)], PALETTES[pal])


def wav(samples=1600, rate=8000):  # 0.2 s of silence
    return (b'RIFF' + struct.pack('<I', 36 + samples) + b'WAVEfmt '
            + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate, 1, 8)
            + b'data' + struct.pack('<I', samples) + b'\x80' * samples)


def write_files():
    OUT[65537] = panel_png(120, 40, 0)
    OUT[65538] = panel_png(100, 60, 1)
    OUT[65539] = panel_png(100, 60, 2)
    OUT['logo_12.png'] = panel_png(116 + 61, 77, 3, split=116)
    OUT['logo_3.png'] = panel_png(61, 54, 0)
    for i in range(65540, 65545):
        OUT[i] = wav()


# Sprites: (bounds (x0, y0, x1, y1) around the paint origin, frames, ms per frame or None).
# A frame is (shapes, {rect type: (x, y, w, h)}); shapes and rects are relative to the origin.
def fill(x, y, w, h, c):
    return (1, c, x, y, w, h)


def edge(x, y, w, h, c):  # drawRect covers w+1 x h+1 pixels
    return (2, c, x, y, w - 1, h - 1)


def line(x1, y1, x2, y2, c):
    return (3, c, x1, y1, x2, y2)


def dark(c):
    return (c >> 1) & 0x7F7F7F


def light(c):
    return c | 0x404040


def block(x, y, w, h, c):
    return [fill(x, y, w, h, c), edge(x, y, w, h, dark(c))]


def spr(bounds, frames, speed=None, rects=None):
    """frames: shape lists or (shapes, rects) pairs.  Rect types 0..5 default to the bounds;
    rects (and a frame's own rects) override them, None drops one."""
    x0, y0, x1, y1 = bounds
    base = {t: (x0, y0, x1 - x0, y1 - y0) for t in range(6)}
    base.update(rects or {})
    out = []
    for f in frames:
        shapes, own = f if isinstance(f, tuple) else (f, {})
        r = dict(base)
        r.update(own)
        out.append((shapes, {t: v for t, v in r.items() if v is not None}))
    if len(out) > 1 and speed is None:
        speed = 32767
    return (bounds, out, speed)


ANCHORS = {'c': (0.5, 0.5), 'tl': (0, 0), 'bc': (0.5, 1)}


def box(w, h, c, n=1, speed=None, at='c', rects=None):
    """An outlined rectangle; with n frames a light mark moves across it."""
    ax, ay = ANCHORS[at]
    x0, y0 = -int(w * ax), -int(h * ay)
    frames = [block(x0, y0, w, h, c) + [fill(x0 + 1 + k * (w - 4) // max(n - 1, 1), y0 + 1, 2, 2, light(c))]
              for k in range(n)]
    return spr((x0, y0, x0 + w, y0 + h), frames, speed if n > 1 else None, rects)


def pulse(r, c, n, speed):
    """An outline square growing over n frames."""
    sizes = [r * (k + 1) // n for k in range(n)]
    return spr((-r, -r, r, r), [[edge(-s, -s, 2 * s, 2 * s, c)] for s in sizes], speed)


PIECE = [0xE04040, 0x40A0E0, 0x40C040, 0xE0C020, 0xC060C0, 0x40C0C0, 0xF08030]
WHITE, YELLOW = 0xFFFFFF, 0xFFE040

SOLID = {  # id: (x0, y0, x1, y1, colour), one outlined rectangle filling the bounds
    131168: (0, 0, 4, 23, 0x706050), 131173: (0, 0, 4, 23, 0x706050), 131178: (0, 0, 4, 23, 0x706050),
    131170: (-4, 0, 0, 23, 0x706050), 131175: (-4, 0, 0, 23, 0x706050), 131180: (-4, 0, 0, 23, 0x706050),
    589851: (-42, 2, 42, 14, 0x303030), 655368: (-72, -50, 72, 50, 0x405070),
    851988: (-13, -10, 13, 10, 0xD0C8B0), 1114126: (0, 0, 16, 6, 0xC09050),
    1179667: (0, 0, 8, 24, 0x604830), 1179676: (0, 0, 16, 24, 0x806040),
    1179673: (0, 0, 8, 24, 0x604830), 1179665: (-48, 0, 48, 24, 0x907050), 65563: (0, 0, 6, 6, 0x806040),
}
BOXES = {  # id: box() arguments
    327760: (10, 12, 0xF0F040, 2, 400), 327762: (4, 4, WHITE, 2, 200),
    262173: (8, 6, 0x60C040, 2, 150), 262180: (8, 6, 0xC09030, 2, 150),
    262167: (8, 6, 0x60C040, 2, 150), 262174: (8, 6, 0xC09030, 2, 150),
    589846: (6, 14, WHITE, 2, 250, 'tl'), 655369: (6, 14, 0xFFFF80, 4, 80, 'tl'), 852035: (12, 12, 0xFFD020),
    262188: (40, 12, 0xF0F0FF), 262190: (40, 12, 0xF0F0FF), 65562: (40, 14, 0xF8F8FF),
    1245195: (8, 4, 0x404040), 1245193: (8, 4, 0x404040), 1114130: (8, 8, WHITE, 2, 200),
    1179724: (16, 16, 0xFFD020), 589865: (10, 10, 0x505050),
    1179670: (4, 10, WHITE, 2, 300, 'tl'), 1179672: (4, 10, 0xFFFF00, 4, 100, 'tl'),
}
PULSES = {  # id: pulse() arguments (radius, colour, frames, ms)
    327785: (12, WHITE, 4, 100), 131144: (10, 0xA0A0A0, 5, 70), 131150: (10, YELLOW, 5, 70),
    131159: (10, WHITE, 5, 70), 262181: (5, 0xE0E0FF, 2, 200), 262183: (5, 0xE0E0FF, 2, 200),
    589872: (14, 0xFFFF80, 3, 120), 589866: (16, WHITE, 6, 80), 524321: (3, 0xFFFFA0, 3, 100),
    852043: (8, WHITE, 3, 60),
}
S = {i: spr(b[:4], [block(b[0], b[1], b[2] - b[0], b[3] - b[1], b[4])]) for i, b in SOLID.items()}
S.update({i: box(*a) for i, a in BOXES.items()})
S.update({i: pulse(*a) for i, a in PULSES.items()})

# Numbers: frames 0..9 digits, 10 blank, 11 plus, 12 minus; 327783's frame 10 is an "x".
SEG = {'a': (0, 0, 6, 2), 'b': (4, 0, 2, 5), 'c': (4, 5, 2, 5), 'd': (0, 8, 6, 2),
       'e': (0, 5, 2, 5), 'f': (0, 0, 2, 5), 'g': (0, 4, 6, 2)}
DIGITS = ['abcdef', 'bc', 'abged', 'abgcd', 'fgbc', 'afgcd', 'afgedc', 'abc', 'abcdefg', 'abcdfg']


def digits(c, extra):
    return spr((0, 0, 7, 10), [[fill(*SEG[s], c) for s in d] for d in DIGITS] + extra)


for i, c in ((852013, WHITE), (327766, YELLOW)):
    S[i] = digits(c, [[], [fill(0, 4, 6, 2, c), fill(2, 2, 2, 6, c)], [fill(0, 4, 6, 2, c)]])
S[327783] = digits(0xFFFF40, [[fill(x, y, 2, 2, 0xFFFF40)
                               for x, y in ((0, 2), (4, 2), (2, 4), (0, 6), (4, 6))]])

# Popup counter sequences.
for i, n, speed, c in ((1179718, 4, 150, 0x40A0E0), (1179713, 4, 150, 0xE08040), (1179721, 2, 400, 0x60C060)):
    S[i] = spr((0, -16, 20, 4), [block(2, -14 + f % 2, 16, 16, c) + [fill(6, -10 + f % 2, 8, 3, WHITE)]
                                 for f in range(n)], speed)

# Players (11 tilt frames), miss marks and combo halo (lines only: drawn rotated).
PLAYERS = {131124: 0xE04040, 131131: 0x4080E0, 131132: 0x40B040, 131133: 0xE0B020,
           131134: 0xB050C0, 131135: 0x30B0B0, 131136: 0xF07020}
for i, c in PLAYERS.items():
    S[i] = spr((-8, -10, 8, 10), [block(-5, -3, 10, 13, c) + block(-4 + (f - 5) * 3 // 5, -10, 8, 7, light(c))
                                  for f in range(11)])
for i in (131137, 131138, 131139):
    S[i] = spr((-8, -10, 8, 10), [[line(x, -6, x + 4, -2, 0xFF2020), line(x, -2, x + 4, -6, 0xFF2020)]
                                  for x in (-7, 3)])
S[327784] = spr((-14, -14, 14, 14), [[line(-s, -s, s, -s, 0xFFFF80), line(s, -s, s, s, 0xFFFF80),
                                      line(s, s, -s, s, 0xFFFF80), line(-s, s, -s, -s, 0xFFFF80)]
                                     for s in (14, 12, 10, 8, 6, 4)])

# Platforms: a row of sequences per type (moving, idle, jump-off; left/right).  Rect 0 (the
# standing anchor) and the body come from pathTable2, here in units of 8192 (23/17 px).
KEY_PAIRS = [[131115, 131102, 327720, 327739, 327695, 327691],
             [131089, 131116, 327697, 327719, 327687, 327696],
             [720898, 720897, 327790, 327795, 327779, 327794],
             [327796, 393222, 327681, 262192, 327682, 327686],
             [393233, 458758]]
PATH_TABLE2 = [  # [type][sequence] = (start x, start y, box x, box width)
    [(1, -14, -12, 27), (-3, -14, -16, 27), (-1, -25, -13, 25), (0, -25, -12, 25),
     (-2, -27, -11, 18), (1, -27, -7, 18)],
    [(0, -20, -12, 23), (-2, -20, -12, 24), (-1, -25, -12, 24), (-1, -25, -12, 24),
     (-1, -25, -13, 24), (0, -25, -10, 22)],
    [(-3, -9, -14, 22), (3, -9, -8, 22), (-2, -7, -13, 22), (1, -7, -11, 24),
     (-4, -12, -15, 22), (3, -12, -7, 22)],
    [(-1, -19, -11, 22), (-1, -19, -11, 22), (-1, -19, -11, 22), (-1, -19, -11, 22),
     (0, -32, -13, 25), (-2, -29, -13, 24)],
    [(-29, -18, -38, 20), (-31, -18, -40, 20)]]
PLATFORM_COLOURS = [0xA06030, 0x3070C0, 0x40A040, 0x9050B0, 0xD04030]
for t, ids in enumerate(KEY_PAIRS):
    for seq, i in enumerate(ids):
        sx, sy, bx, bw = (round(v * 23 / 17) for v in PATH_TABLE2[t][seq])
        x0, x1, top = min(bx, sx - 8), max(bx + bw, sx + 8), sy + 10
        status = seq >> 1 if t < 4 else seq  # 0 moving, 1 idle, 2 jump-off
        n, speed = ((5, 150), (1, None), (3, 80))[status]
        c = PLATFORM_COLOURS[t]
        frames = [block(x0, top + (2 * k if status == 2 else 0), x1 - x0, 9, c)
                  + [fill(x0 + 1 + k * (x1 - x0 - 5) // max(n - 1, 1), top + 1, 3, 3, light(c))]
                  for k in range(n)]
        S[i] = spr((x0, top, x1, top + 9 + (2 * n if status == 2 else 0)), frames, speed, {0: (sx, sy, 1, 1)})

# Around the platforms: arrows, swing mount and hook (rects: rope ends), shadows.
for i, x, y in ((327740, -27, -9), (327746, 21, -9), (327747, -27, -17), (327753, 21, -17)):
    S[i] = spr((x - 1, y - 1, x + 7, y + 8), [[fill(x + k, y + 1, 4, 6, YELLOW)] for k in (0, 2)], 150)
for i, c in ((327754, 0x806040), (327757, 0x605040)):
    S[i] = spr((-12, -3, 12, 1), [block(-12, -3, 24, 4, c)], rects={1: (-10, 0, 1, 1), 2: (10, 0, 1, 1)})
S[327758] = spr((-16, -4, 16, 0), [block(-16, -4, 4, 4, 0x806040) + block(12, -4, 4, 4, 0x806040)],
                rects={2: (-14, -2, 1, 1), 3: (14, -2, 1, 1)})
for i in (131183, 131185):
    S[i] = spr((-14, 5, 14, 9), [[fill(-14, 5, 28, 4, 0x303030)]])

# Effects around the player.
for k, i in enumerate([852038, 852039, 852025, 852034, 852037]):
    S[i] = spr((-12, 6, 12, 14), [[fill(-8 + (k - 2) * 2 + f, 8 + f, 16 - 2 * f, 6 - f, 0xE0E0E0)]
                                  for f in range(4)], 80)
S[852040] = spr((-5, -16, 5, -6), [block(-5 + f, -16 + f, 10 - 2 * f, 10 - 2 * f, 0xFFD020)
                                   for f in range(4)], 100)
S[262158] = spr((-6, -6, 6, 6), [[fill(-6 + f, -6 + f, 3, 3, 0xFF3030), fill(3 - f, -6 + f, 3, 3, 0xFF3030)]
                                 for f in range(6)], 100)

# HUD, origin at the screen's top centre.  589862's rects: 0 bar, 1 score, 2 powerup, 3 count.
BAR = (-40, 4, 80, 8)
S[589857] = spr((-40, 4, 40, 12), [[fill(*BAR, 0x40D040)]])
S[589862] = spr((-42, 2, 42, 14), [[edge(-42, 2, 84, 12, WHITE)]],
                rects={0: BAR, 1: (-17, 3, 35, 10), 2: (48, 8, 1, 1), 3: (56, 3, 21, 10)})
for i, c in ((589859, 0xE08040), (589864, YELLOW), (589858, WHITE)):
    S[i] = spr((-5, -5, 5, 5), [[fill(-s, -s, 2 * s, 2 * s, c)] for s in (5, 4, 4, 3, 2, 1)])

# Results frame (rect 0: where stars and score go) and stars per piece type (frame f: f // 2 stars).
S[1179662] = spr((-30, -30, 30, 30), [[edge(-30, -30, 60, 60, WHITE), edge(-28, -28, 56, 56, 0xC0C0C0)]],
                 rects={0: (0, 0, 1, 1)})
for k, i in enumerate(range(851999, 852006)):
    S[i] = spr((-33, -26, 33, -16), [[(fill if j < f // 2 else edge)(-32 + j * 11, -25, 9, 9, PIECE[k])
                                      for j in range(6)] for f in range(13)])

# Tower background: ground strip (rect 0 only on frames that end a range), band edge, scenery.
S[196608] = spr((0, -44, 46, 4), [(block(8, -12 - 10 * (f % 4), 30, 12 + 10 * (f % 4), PIECE[f // 4]),
                                   {0: (0, -44, 46, 48) if f % 4 == 3 else None}) for f in range(12)])
S[262157] = spr((-30, -23, 30, 23),
                [[fill(-30, -12, 60, 24, 0), fill(-20, -18, 16, 6, 0), fill(4, -16, 20, 4, 0)]],
                rects={0: (30, -12, 0, 24), 1: (-30, -12, 0, 24)})
for k, i in enumerate([262186, 786433, 1179727, 1245191, 1245190, 1245192]):
    S[i] = box(16 + 4 * k, 20 + 6 * k, (0x506080, 0x607050, 0x705060, 0x608070, 0x807060, 0x506070)[k],
               2 if i == 786433 else 1, 500, 'bc')
# Row decorations, level-file kinds 1..15.
DECOR = [1179693, 1179680, 1179687, 1179691, 1179689, 1179703, 1179705, 1179707, 1179695, 1179702,
         1179711, 1179709, 1245197, 1245199, 1245201]
for k, i in enumerate(DECOR):
    c = PIECE[k] if k < 7 else 0x808080 + 0x101010 * (k - 7)
    S[i] = box(14, 14, c, 2, 300, rects={0: (0, -7, 1, 1)})

# Map: 0..2 stages (frame = percent done), 3 the 675x450 map, 16 total progress, the rest landmarks.
STAGE_IDS = [524308, 524310, 458759, 327765, 393227, 393231, 393223, 393229, 393225, 589844, 589830,
             655364, 655366, 589870, 655375, 589873, 589824, 655373, 655379, 655382, 720899, 720901,
             655384, 720932, 786435, 1179725]
RING = {k: (x, y, 1, 1) for k, (x, y) in enumerate([(-14, -26), (14, -26), (-16, -12), (16, -12),
                                                    (-10, 2), (10, 2)])}
for k, i in enumerate(STAGE_IDS):
    if k <= 2 or k == 16:
        w, h = (28, 40) if k <= 2 else (60, 40)
        S[i] = spr((-w // 2, -h, w // 2, 0), [[fill(-w // 2, -h * f // 10, w, h * f // 10, PIECE[k % 7]),
                                               edge(-w // 2, -h, w, h, WHITE)] for f in range(11)],
                   rects=RING)
    elif k == 3:
        S[i] = spr((0, 0, 675, 450), [[fill(0, 0, 675, 450, 0x3070B0), fill(30, 30, 615, 390, 0x70A050),
                                       edge(30, 30, 615, 390, 0x305020)]], rects={2: (40, 30, 595, 390)})
    elif k in (9, 13, 15):
        S[i] = box(80, 40, (0x609048, 0x808858, 0x688060)[k % 3])
    elif k == 14:
        S[i] = box(10, 14, 0x207020, at='bc')
    else:
        S[i] = box(24, 24, PIECE[k % 7], 2, 500, 'bc', RING)
for i in (524315, 524314, 524312, 524320, 524317):  # stage markers, the last two locked
    c = 0xA0A0A0 if i in (524320, 524317) else YELLOW
    S[i] = spr((-5, -56, 5, -44), [block(-5, -56 + f * 2, 10, 10, c) for f in (0, 1)], 250)


def strip(frames, ms, rx0, rx1, width=900):
    """A map strip; rects 0 and 1 are its two landmarks."""
    land = [fill(0, 0, width, 30, 0x607040)] + block(rx0, -24, 12, 24, 0xE0C020) \
        + block(rx1, -24, 12, 24, 0xE04040)
    return spr((0, -30, width, 30), [land + [fill(f * (width - 8) // (frames - 1), -10, 8, 10, WHITE)]
                                     for f in range(frames)],
               ms, {0: (rx0, -24, 12, 24), 1: (rx1, -24, 12, 24)})


S[917504] = strip(60, 283, 310, 680)
S[1114112] = strip(64, 187, 557, 750)
S[1114128] = spr((0, 0, 32, 32), [[fill(14, 14, 4, 4, 0xF0E0C0)]])
# Scroll arrows.
S[1114131] = spr((0, -7, 12, 7), [[fill(d + 2 * j, -1 - 2 * j, 2, 2 + 4 * j, YELLOW) for j in range(4)]
                                  for d in (3, 2, 1, 0)], 60)
S[1114134] = spr((-12, -7, 0, 7), [[fill(-d - 2 * j - 2, -1 - 2 * j, 2, 2 + 4 * j, YELLOW) for j in range(4)]
                                   for d in (3, 2, 1, 0)], 60)

# Board cells: 7 piece types (colour) x 7 pip counts, then tools and marks.
CELL = (-13, -10, 13, 10)
CELL_CODES = [786439, 786441, 786446, 786451] + list(range(786456, 786486)) + list(range(851968, 851983))
for k, i in enumerate(CELL_CODES):
    S[i] = spr(CELL, [block(-13, -10, 26, 20, PIECE[k // 7])
                      + [fill(-9 + 3 * j, 5, 2, 2, WHITE) for j in range(k % 7)]])
S[851983] = spr(CELL, [block(-13, -10, 26, 20, 0x808080) + block(-9, -6, 8, 8, 0xE04040)
                       + block(1, -2, 8, 8, 0x40A0E0)])
S[851986] = spr(CELL, [block(-13, -10, 26, 20, 0x808080)
                       + [line(-6, -5, 6, 5, WHITE), line(-6, 5, 6, -5, WHITE)]])
S[851990] = spr((-15, -12, 15, 12), [[edge(-15, -12, 30, 24, WHITE), edge(-14, -11, 28, 22, WHITE)]])
S[851994] = spr(CELL, [block(6, -12, 7, 7, 0xFF4040)])
S[851995] = spr(CELL, [[edge(-13, -10, 26, 20, 0xFFFF00), edge(-12, -9, 24, 18, 0xFFFF00),
                        fill(-9, -6, 18, 12, 0xFFFFA0)]])
S[655377] = spr((-15, -12, 15, 12), [[edge(-15, -12, 30, 24, c), edge(-14, -11, 28, 22, c)]
                                     for c in (WHITE, 0xFFFF00)], 200)
for k, i in enumerate([852006, 852007, 852008, 852009, 852010, 852011, 852012, 852041]):
    S[i] = box(16, 16, PIECE[k] if k < 7 else 0x909090)
for k, i in enumerate([1114137, 1179649, 1179653, 1179654, 1179655, 1179656, 1179657, 1179658]):
    S[i] = box(16, 16, PIECE[k] if k < 7 else 0x808080, 2, 300)
# Board layouts (never painted): rect 0 board origin, 1..4 the panels' icon and number, 5 token.
for i, size in ((1179659, 3), (1179661, 5), (1179660, 6)):
    S[i] = spr((-88, -70, 88, 70), [[]], rects={
        0: (-(size - 1) * 29 // 2, (size - 1) * 11, 1, 1), 1: (-70, -50, 1, 1), 2: (-84, -38, 28, 10),
        3: (70, -50, 1, 1), 4: (56, -38, 28, 10), 5: (-70, -10, 1, 1)})
# Board header bar frame (rect 0 bar, 1 score) and fill; text panel cursor.
S[1179674] = spr((-42, 2, 42, 12), [[edge(-42, 2, 84, 10, WHITE)]],
                 rects={0: (-40, 4, 80, 6), 1: (-17, 13, 35, 10)})
S[1179678] = spr((-40, 4, 40, 10), [[fill(-40, 4, 80, 6, 0x40D040)]])
S[65564] = spr((0, 0, 6, 9), [[fill(0, 0, 2, 9, YELLOW), fill(2, 1, 2, 7, YELLOW), fill(4, 3, 2, 3, YELLOW)]])


def encode(sprite):
    """[size:2, bit 14 = timed][frame count, if timed][-x0 -y0 width height: 2 each], then per
    frame: [-1][ms:2] if timed, [shape count][rect count], rects [type][x y w h: 2 each] from the
    origin, shapes [kind: 1 fill, 2 outline, 3 line][colour:3][x y w h: 2 each] from the bounds'
    top-left (a line's w h is its end point).  size counts the decoder's shorts."""
    (x0, y0, x1, y1), frames, speed = sprite
    timed = speed is not None
    size, body = 5 + 2 * len(frames), b''
    for shapes, rects in frames:
        if timed:
            body += struct.pack('>bh', -1, speed)
        body += bytes([len(shapes), len(rects)])
        body += b''.join(struct.pack('>B4h', t, *rects[t]) for t in sorted(rects))
        for kind, c, a, b, w, h in shapes:
            if kind == 3:
                w, h = w - x0, h - y0
            body += struct.pack('>BBH4h', kind, c >> 16, c & 0xFFFF, a - x0, b - y0, w, h)
        size += 2 + 5 * len(rects) + 7 * len(shapes)
    head = struct.pack('>H', size | (0x4000 if timed else 0)) + (bytes([len(frames)]) if timed else b'')
    return head + struct.pack('>4h', -x0, -y0, x1 - x0, y1 - y0) + body


def main():
    write_images()
    write_files()
    for i, sprite in S.items():
        OUT[i] = encode(sprite)
    os.makedirs(os.path.join(RES, 'r'), exist_ok=True)
    for key, data in OUT.items():
        name = key if isinstance(key, str) else os.path.join('r', str(key))
        with open(os.path.join(RES, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()
