#!/usr/bin/env python3
"""Writes the game's placeholder art and sounds, then checks them.

Outputs (all binary):
  src/main/resources/r/<id>   resource <id> as raw bytes (GameResources.loadResource):
                              palette index and palettes, image headers and their pixel data,
                              sprites (AnimatedSprite.decodeSprite), PNGs (getImage), WAVs.
  src/main/resources/logo_12.png, logo_3.png   splash images (ScreenLayout.drawSplash).

Everything is a flat-colour placeholder: rectangles, outlines and lines.  Formats and sizes
come from the parsers and callers in src/main/java; the check at the end decodes every file
the way the Java code does and asserts the constraints the callers put on the data.

Run:  python3 tools/make_art.py      (stdlib only; rewrites the files each time)
"""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
RES = os.path.normpath(os.path.join(HERE, '..', 'src', 'main', 'resources'))
JAVA = os.path.normpath(os.path.join(HERE, '..', 'src', 'main', 'java'))

OUT = {}  # resource id (int) or class-path file name (str) -> bytes

# Free ids (no Java file names them; check() verifies it): palettes follow the map points
# (1245210) in pack 19, pixel data uses the otherwise unused pack 20.
PALETTE_INDEX = 1245209
PALETTE_IDS = [1245211, 1245212, 1245213, 1245214]
PIXEL_BASE = 20 << 16  # 1310720

# ---------------------------------------------------------------- palettes
# Entry 0 is transparent (encodePng's tRNS), 1..5 are shades light to dark, 6 a dark outline,
# 7 a highlight.  Hues: 0 brown, 1 blue, 2 green, 3 violet.
HUES = [(200, 130, 70), (80, 130, 210), (90, 175, 80), (160, 115, 180)]


def palette(r, g, b):
    shades = [tuple(min(255, int(v * f)) for v in (r, g, b)) for f in (1.25, 1.1, 0.95, 0.8, 0.65)]
    return [(0, 0, 0)] + shades + [(r // 4, g // 4, b // 4), (245, 245, 235)]


PALETTES = [palette(*h) for h in HUES]

# ---------------------------------------------------------------- indexed images
# Image header: [0][pixel resource id: 4 bytes big-endian][palette index] (loadSpriteImage,
# Board.loadGroup).  Pixel data: [w:2][h:2], 8 header bytes, then w*h palette indices.


def pixel(pattern, x, y, w, h):
    border = x in (0, w - 1) or y in (0, h - 1)
    if pattern == 'tiles':  # a row of 23x23 tiles, tile k in shade k+1 (Board.loadGroup)
        return 6 if x % 23 in (0, 22) or y in (0, 22) else 1 + x // 23
    if pattern == 'brick':  # wall / fill tile
        return 6 if y % 8 == 7 or (x + (y // 8) * 6) % 12 == 0 else 4
    if pattern in ('cap', 'cap2'):  # ledge strip drawn on the row tops
        return 7 if y < 2 else 6 if y == h - 1 else (2 if pattern == 'cap' else 3)
    if pattern == 'check':
        return 1 + ((x // 8 + y // 8) & 1)
    if pattern == 'dot':  # mostly transparent so the menu gradient shows
        return 7 if 6 <= x < 8 and 6 <= y < 8 else 0
    if pattern == 'icon':
        return 6 if border else 7 if 2 <= x < 5 and 2 <= y < 5 else 3
    raise ValueError(pattern)


# Tile groups in Board.loadGroup's order: 115x23 sheets of exactly 5 tiles.
GROUPS = [720919, 720921, 720905, 720907, 720909, 720911, 720913, 720915, 720917,
          720925, 720926, 720927, 720928, 720929, 720930, 720931]
MENU_ICONS = [65546, 65548, 65550, 65552, 65554, 65556, 65558, 65560, 131073, 131077, 131083, 131085]

IMAGES = {  # header id: (width, height, pattern, palette)
    131140: (23, 6, 'cap', 0), 131142: (23, 6, 'cap2', 0),          # row-top caps (tileImages)
    131171: (23, 23, 'brick', 0), 131176: (23, 23, 'brick', 1),     # edgeImages, one per theme,
    131181: (23, 23, 'brick', 2),                                   # also fill tile 2
    720923: (32, 32, 'check', 3),                                   # board background (tiled)
    131075: (12, 12, 'icon', 1),                                    # soft-key button image
    131079: (32, 24, 'icon', 2),                                    # picture on screen 2
    786437: (16, 16, 'dot', 3),                                     # tiled over the menu gradient
}
IMAGES.update({i: (16, 16, 'icon', n % 4) for n, i in enumerate(MENU_ICONS)})
IMAGES.update({i: (115, 23, 'tiles', n % 4) for n, i in enumerate(GROUPS)})


def write_images():
    OUT[PALETTE_INDEX] = struct.pack('>I', len(PALETTES)) + b''.join(struct.pack('>I', i) for i in PALETTE_IDS)
    for pid, pal in zip(PALETTE_IDS, PALETTES):
        OUT[pid] = bytes(c for rgb in pal for c in rgb)
    for n, hid in enumerate(sorted(IMAGES)):
        w, h, pattern, pal = IMAGES[hid]
        data = bytes(pixel(pattern, x, y, w, h) for y in range(h) for x in range(w))
        OUT[PIXEL_BASE + n] = struct.pack('>HH', w, h) + bytes(8) + data
        OUT[hid] = bytes([0]) + struct.pack('>I', PIXEL_BASE + n) + bytes([pal])


# ---------------------------------------------------------------- PNG files and sounds
def png(w, h, pix, pal):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = b''.join(b'\0' + bytes(pix[y * w:(y + 1) * w]) for y in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', bytes(c for rgb in pal for c in rgb)) + chunk(b'tRNS', b'\0')
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def panel_png(w, h, pal, split=0):
    """A flat panel with an outline; with split, a second panel from that column on."""
    def at(x, y):
        right = split and x >= split
        x0, x1 = (split, w) if right else (0, split or w)
        return 6 if x in (x0, x1 - 1) or y in (0, h - 1) else 4 if right else 2
    return png(w, h, [at(x, y) for y in range(h) for x in range(w)], PALETTES[pal])


def wav(samples=1600, rate=8000):  # 0.2 s of 8 kHz 8-bit mono silence
    return (b'RIFF' + struct.pack('<I', 36 + samples) + b'WAVEfmt '
            + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate, 1, 8)
            + b'data' + struct.pack('<I', samples) + b'\x80' * samples)


def write_files():
    OUT[65537] = panel_png(120, 40, 0)          # title, drawn centred on the main menu
    OUT[65538] = panel_png(100, 60, 1)          # logo screens
    OUT[65539] = panel_png(100, 60, 2)
    OUT['logo_12.png'] = panel_png(116 + 61, 77, 3, split=116)  # panel | icon frame (drawSplash)
    OUT['logo_3.png'] = panel_png(61, 54, 0)    # icon sliding into the frame
    for i in range(65540, 65545):
        OUT[i] = wav()


# ---------------------------------------------------------------- sprites
# A sprite is (bounds, frames, speed).  bounds (x0, y0, x1, y1) are relative to the paint
# origin; decodeSprite stores left=-x0, top=-y0, right=width, bottom=height and paint() draws
# shapes at origin - (left, top) + shape position, so shapes below are given relative to the
# origin and shifted on encoding.  Frame rects (findFrameRect) are relative to the origin, as
# every caller adds them to the point it painted at.  A frame is (shapes, rects).
# speed: ms per frame; None with one frame = no timing data (the decoder then uses 32767).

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
    """frames: shape lists or (shapes, rects) pairs.  rects: type -> (x, y, w, h) for every
    frame; types 0..5 default to the bounds; None drops a type."""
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
        speed = 32767  # frames picked by setFrame, never timed
    return (bounds, out, speed)


ANCHORS = {'c': (0.5, 0.5), 'tl': (0, 0), 'bc': (0.5, 1)}  # origin at the centre, top-left, bottom-centre


def box(w, h, c, n=1, speed=None, at='c', rects=None):
    """The generic placeholder: a filled, outlined rectangle; with n frames a light mark moves
    across it so the animation is visible."""
    ax, ay = ANCHORS[at]
    x0, y0 = -int(w * ax), -int(h * ay)
    frames = [block(x0, y0, w, h, c) + [fill(x0 + 1 + k * (w - 4) // max(n - 1, 1), y0 + 1, 2, 2, light(c))]
              for k in range(n)]
    return spr((x0, y0, x0 + w, y0 + h), frames, speed if n > 1 else None, rects)


def pulse(r, c, n, speed, rects=None):
    """An effect: an outline square growing over n frames."""
    frames = [[edge(-s, -s, 2 * s, 2 * s, c)] for s in (r * (k + 1) // n for k in range(n))]
    return spr((-r, -r, r, r), frames, speed, rects)


S = {}  # sprite id -> (bounds, frames, speed)

# Numbers: Board.drawNumber paints frame = digit at (x, y) and steps by getRight(); frame 10 is
# a leading-zero blank, 11 a plus sign, 12 a minus sign.  drawCombo (327783) reads the frames'
# shapes as filled rects (stride 7) and uses frame 10 as a leading "x".
SEG = {'a': (0, 0, 6, 2), 'b': (4, 0, 2, 5), 'c': (4, 5, 2, 5), 'd': (0, 8, 6, 2),
       'e': (0, 5, 2, 5), 'f': (0, 0, 2, 5), 'g': (0, 4, 6, 2)}
DIGITS = ['abcdef', 'bc', 'abged', 'abgcd', 'fgbc', 'afgcd', 'afgedc', 'abc', 'abcdefg', 'abcdfg']


def digits(c, extra):
    return spr((0, 0, 7, 10), [[fill(*SEG[s], c) for s in d] for d in DIGITS] + extra)


for i, c in ((852013, 0xFFFFFF), (327766, 0xFFE040)):
    S[i] = digits(c, [[], [fill(0, 4, 6, 2, c), fill(2, 2, 2, 6, c)], [fill(0, 4, 6, 2, c)]])
S[327783] = digits(0xFFFF40, [[fill(x, y, 2, 2, 0xFFFF40) for x, y in ((0, 2), (4, 2), (2, 4), (0, 6), (4, 6))]])

# Popup counter (Board.popupCounter, one sequence each): painted at the popup's top-left and
# sticking out above it; sequences 0 and 1 play once, then 2 loops.
for k, (i, n, speed) in enumerate(((1179718, 4, 150), (1179713, 4, 150), (1179721, 2, 400))):
    c = (0x40A0E0, 0xE08040, 0x60C060)[k]
    S[i] = spr((0, -16, 20, 4), [block(2, -14 + f % 2, 16, 16, c) + [fill(6, -10 + f % 2, 8, 3, 0xFFFFFF)]
                                 for f in range(n)], speed)

# Players (Board.player): at most 11 frames (pathTable), chosen by tilt; origin at the centre.
PLAYER_COLOURS = [0xE04040, 0x4080E0, 0x40B040, 0xE0B020, 0xB050C0, 0x30B0B0, 0xF07020]
for k, i in enumerate([131124, 131131, 131132, 131133, 131134, 131135, 131136]):
    c = PLAYER_COLOURS[k]
    S[i] = spr((-8, -10, 8, 10), [block(-5, -3, 10, 13, c) + block(-4 + (f - 5) * 3 // 5, -10, 8, 7, light(c))
                                  for f in range(11)])
# Miss marks (Board.player2): frames 0 and 1 drawn by drawRotated, which only draws lines.
for i in (131137, 131138, 131139):
    S[i] = spr((-8, -10, 8, 10), [[line(x, -6, x + 4, -2, 0xFF2020), line(x, -2, x + 4, -6, 0xFF2020)]
                                  for x in (-7, 3)])
# Combo halo (bigSprites[1], drawRotated: lines only; frame chosen from the combo timer).
S[327784] = spr((-14, -14, 14, 14), [[line(-s, -s, s, -s, 0xFFFF80), line(s, -s, s, s, 0xFFFF80),
                                      line(s, s, -s, s, 0xFFFF80), line(-s, s, -s, -s, 0xFFFF80)]
                                     for s in (14, 12, 10, 8, 6, 4)])
S[327785] = pulse(12, 0xFFFFFF, 4, 100)  # bigSprites[2], played once on a perfect landing

# Platforms (Board.keyPairs): one row per type, six sequences (type 4: two), sequence =
# status 1 moving (0/1), status 0 idle (2/3), status 2 jump-off (4/5, played once), odd = facing
# right.  Rect 0 is the standing anchor; it and the body come from pathTable2 (start point,
# landing box), converted from world units (139264/23 per pixel).
KEY_PAIRS = [[131115, 131102, 327720, 327739, 327695, 327691],
             [131089, 131116, 327697, 327719, 327687, 327696],
             [720898, 720897, 327790, 327795, 327779, 327794],
             [327796, 393222, 327681, 262192, 327682, 327686],
             [393233, 458758]]
PATH_TABLE2 = [  # [type][sequence] = (start x, start y, box x, box width), world units
    [(8192, -114688, -98304, 221184), (-24576, -114688, -131072, 221184), (-8192, -204800, -106496, 204800),
     (0, -204800, -98304, 204800), (-16384, -221184, -90112, 147456), (8192, -221184, -57344, 147456)],
    [(0, -163840, -98304, 188416), (-16384, -163840, -98304, 196608), (-8192, -204800, -98304, 196608),
     (-8192, -204800, -98304, 196608), (-8192, -204800, -106496, 196608), (0, -204800, -81920, 180224)],
    [(-24576, -73728, -114688, 180224), (24576, -73728, -65536, 180224), (-16384, -57344, -106496, 180224),
     (8192, -57344, -90112, 196608), (-32768, -98304, -122880, 180224), (24576, -98304, -57344, 180224)],
    [(-8192, -155648, -90112, 180224), (-8192, -155648, -90112, 180224), (-8192, -155648, -90112, 180224),
     (-8192, -155648, -90112, 180224), (0, -262144, -106496, 204800), (-16384, -237568, -106496, 196608)],
    [(-237568, -147456, -311296, 163840), (-253952, -147456, -327680, 163840)]]
PLATFORM_COLOURS = [0xA06030, 0x3070C0, 0x40A040, 0x9050B0, 0xD04030]


def px(v):
    return int(round(v * 23 / 139264.0))


for t, ids in enumerate(KEY_PAIRS):
    for seq, i in enumerate(ids):
        sx, sy, bx, bw = (px(v) for v in PATH_TABLE2[t][seq])
        x0, x1, top = min(bx, sx - 8), max(bx + bw, sx + 8), sy + 10  # player: 20 px, centred
        status = seq >> 1 if t < 4 else seq  # 0 moving, 1 idle, 2 jump-off
        n, speed = ((5, 150), (1, None), (3, 80))[status]
        c = PLATFORM_COLOURS[t]
        frames = [block(x0, top + (2 * k if status == 2 else 0), x1 - x0, 9, c)
                  + [fill(x0 + 1 + k * (x1 - x0 - 5) // max(n - 1, 1), top + 1, 3, 3, light(c))] for k in range(n)]
        S[i] = spr((x0, top, x1, top + 9 + (2 * n if status == 2 else 0)), frames, speed,
                   {0: (sx, sy, 1, 1)})

# Pieces drawn around the platforms (Board.meters, tileSprites).
for i, side, y in ((327740, -1, -9), (327746, 1, -9), (327747, -1, -17), (327753, 1, -17)):
    x = 21 if side > 0 else -27  # direction arrows beside a moving type 0/1 platform
    S[i] = spr((x - 1, y - 1, x + 7, y + 8), [[fill(x + k, y + 1, 4, 6, 0xFFE040)] for k in (0, 2)], 150)
for i, c in ((327754, 0x806040), (327757, 0x605040)):  # swing ceiling mount, rope ends 1 and 2
    S[i] = spr((-12, -3, 12, 1), [block(-12, -3, 24, 4, c)], rects={1: (-10, 0, 1, 1), 2: (10, 0, 1, 1)})
S[327758] = spr((-16, -4, 16, 0), [block(-16, -4, 4, 4, 0x806040) + block(12, -4, 4, 4, 0x806040)],
                rects={2: (-14, -2, 1, 1), 3: (14, -2, 1, 1)})  # swing hook, rope ends 2 and 3
S[327760] = box(10, 12, 0xF0F040, 2, 400)   # badge over row 1 and the goal
S[327762] = box(4, 4, 0xFFFFFF, 2, 200)      # marker at a decoration's rect 0
for i in (131183, 131185):                   # shadow on the row floor under a platform
    S[i] = spr((-14, 5, 14, 9), [[fill(-14, 5, 28, 4, 0x303030)]])
for i in (131168, 131173, 131178):           # tower edges, left and right (drawEdges)
    S[i] = spr((0, 0, 4, 23), [block(0, 0, 4, 23, 0x706050)])
for i in (131170, 131175, 131180):
    S[i] = spr((-4, 0, 0, 23), [block(-4, 0, 4, 23, 0x706050)])

# Effects around the player.
for k, i in enumerate([852038, 852039, 852025, 852034, 852037]):  # overlayA: one per tilt, once
    S[i] = spr((-12, 6, 12, 14), [[fill(-8 + (k - 2) * 2 + f, 8 + f, 16 - 2 * f, 6 - f, 0xE0E0E0)]
                                  for f in range(4)], 80)
S[852040] = spr((-5, -16, 5, -6), [block(-5 + f, -16 + f, 10 - 2 * f, 10 - 2 * f, 0xFFD020) for f in range(4)], 100)
for i, c in ((131144, 0xA0A0A0), (131150, 0xFFE040), (131159, 0xFFFFFF)):  # ball: landing quality
    S[i] = pulse(10, c, 5, 70)
S[262158] = spr((-6, -6, 6, 6), [[fill(-6 + f, -6 + f, 3, 3, 0xFF3030), fill(3 - f, -6 + f, 3, 3, 0xFF3030)]
                                 for f in range(6)], 100)  # marker: miss, played once
for i, c in ((262173, 0x60C040), (262180, 0xC09030), (262167, 0x60C040), (262174, 0xC09030)):
    S[i] = box(8, 6, c, 2, 150)              # wind leaves (wheelsLeft sequences)
for i in (262181, 262183):
    S[i] = pulse(5, 0xE0E0FF, 2, 200)        # rings (wheelsRight sequences)

# HUD (Board.drawHud): origin at the screen's top centre.  hud[3] rects: 0 the bar, 1 the
# endless score (5 digits), 2 the powerup icon, 3 its count ("+99").
BAR = (-40, 4, 80, 8)
S[589851] = spr((-42, 2, 42, 14), [block(-42, 2, 84, 12, 0x303030)])  # bar background
S[589857] = spr((-40, 4, 40, 12), [[fill(*BAR, 0x40D040)]])          # bar fill (clipped)
S[589862] = spr((-42, 2, 42, 14), [[edge(-42, 2, 84, 12, 0xFFFFFF)]],
                rects={0: BAR, 1: (-17, 3, 35, 10), 2: (48, 8, 1, 1), 3: (56, 3, 21, 10)})
S[589846] = box(6, 14, 0xFFFFFF, 2, 250, 'tl')                       # bar end, looping
S[655369] = box(6, 14, 0xFFFF80, 4, 80, 'tl')                         # bar end flash, once
S[852035] = box(12, 12, 0xFFD020)                                     # powerup icon
for i, c in ((589859, 0xE08040), (589864, 0xFFE040), (589858, 0xFFFFFF)):  # flying units
    S[i] = spr((-5, -5, 5, 5), [[fill(-s, -s, 2 * s, 2 * s, c)] for s in (5, 4, 4, 3, 2, 1)])

# Results (Board.drawResults): panel at the screen centre; 1179662's rect 0 is the point the
# stars, glow, burst, rating and score are drawn at.  Also the bonus frame of board mode 10.
S[655368] = spr((-72, -50, 72, 50), [block(-72, -50, 144, 100, 0x405070)])
S[1179662] = spr((-30, -30, 30, 30), [[edge(-30, -30, 60, 60, 0xFFFFFF), edge(-28, -28, 56, 56, 0xC0C0C0)]],
                 rects={0: (0, 0, 1, 1)})
S[589872] = pulse(14, 0xFFFF80, 3, 120)      # glow (also progressSprites[0])
S[589866] = pulse(16, 0xFFFFFF, 6, 80)       # burst, played once (also progressSprites[1])
# Stars per piece type (endSprites[4]): 13 frames, not a multiple of 6; frame f shows f // 2.
PIECE = [0xE04040, 0x40A0E0, 0x40C040, 0xE0C020, 0xC060C0, 0x40C0C0, 0xF08030]
for k, i in enumerate(range(851999, 852006)):
    S[i] = spr((-33, -26, 33, -16), [[(fill if j < f // 2 else edge)(-32 + j * 11, -25, 9, 9, PIECE[k])
                                      for j in range(6)] for f in range(13)])

# Tower background (Board.drawBackground).  196608 is the ground strip, tiled by getRight():
# frames with rect 0 end a range (one range per board stage), so only those carry rect 0.
S[196608] = spr((0, -44, 46, 4), [(block(8, -12 - 10 * (f % 4), 30, 12 + 10 * (f % 4), PIECE[f // 4]),
                                   {0: (0, -44, 46, 48) if f % 4 == 3 else None}) for f in range(12)])
# 262157: band edge; its shapes are read as filled rects, rects 1 and 0 extend it to the screen
# edges (drawn in the band colour, so the shapes' colour is not used).
S[262157] = spr((-30, -23, 30, 23), [[fill(-30, -12, 60, 24, 0), fill(-20, -18, 16, 6, 0), fill(4, -16, 20, 4, 0)]],
                rects={0: (30, -12, 0, 24), 1: (-30, -12, 0, 24)})
for k, i in enumerate([262186, 786433, 1179727, 1245191, 1245190, 1245192]):  # scenery, kinds 0..5
    S[i] = box(16 + 4 * k, 20 + 6 * k, (0x506080, 0x607050, 0x705060, 0x608070, 0x807060, 0x506070)[k],
               2 if i == 786433 else 1, 500, 'bc')
for i in (262188, 262190):                   # clouds, kinds 6 and 7 (drift and wrap)
    S[i] = box(40, 12, 0xF0F0FF)
for i in (1245195, 1245193):                 # birds, kinds 8 and 9
    S[i] = box(8, 4, 0x404040)
# Row decorations (Board.relinkSprites, level-file kinds 1..15) at tile centres; rect 0 gets
# the meters[9] marker.
DECOR = [1179693, 1179680, 1179687, 1179691, 1179689, 1179703, 1179705, 1179707, 1179695, 1179702,
         1179711, 1179709, 1245197, 1245199, 1245201]
for k, i in enumerate(DECOR):
    S[i] = box(14, 14, PIECE[k % 7] if k < 7 else 0x808080 + 0x101010 * (k - 7), 2, 300, rects={0: (0, -7, 1, 1)})

# ---- board screens (BoardScreen)
# Map (stageSprites, drawn at map points on the 675x450 map).  3 is the map itself, drawn at
# point 0; its rect 2 is the area the menu camera wanders in.  0..2 are the stages (frame =
# percent done), 16 the overall progress (frame = total percent); the rest are landmarks, whose
# rects 0..5 place the bonus icons in mode 7.
STAGE_IDS = [524308, 524310, 458759, 327765, 393227, 393231, 393223, 393229, 393225, 589844, 589830,
             655364, 655366, 589870, 655375, 589873, 589824, 655373, 655379, 655382, 720899, 720901,
             655384, 720932, 786435, 1179725]
RING = {k: (x, y, 1, 1) for k, (x, y) in enumerate(((-14, -26), (14, -26), (-16, -12), (16, -12), (-10, 2), (10, 2)))}
for k, i in enumerate(STAGE_IDS):
    c = PIECE[k % 7]
    if k <= 2 or k == 16:
        w, h = (28, 40) if k <= 2 else (60, 40)
        S[i] = spr((-w // 2, -h, w // 2, 0), [[fill(-w // 2, -h * f // 10, w, h * f // 10, c), edge(-w // 2, -h, w, h, 0xFFFFFF)]
                                           for f in range(11)], rects=RING)
    elif k == 3:
        S[i] = spr((0, 0, 675, 450), [[fill(0, 0, 675, 450, 0x3070B0), fill(30, 30, 615, 390, 0x70A050),
                                       edge(30, 30, 615, 390, 0x305020)]], rects={2: (40, 30, 595, 390)})
    elif k in (9, 13, 15):
        S[i] = box(80, 40, (0x609048, 0x808858, 0x688060)[k % 3])
    elif k == 14:
        S[i] = box(10, 14, 0x207020, at='bc')
    else:
        S[i] = box(24, 24, c, 2, 500, 'bc', RING)
S[65562] = box(40, 14, 0xF8F8FF)             # cloud drifting over the map
for i in (524315, 524314, 524312, 524320, 524317):  # stage markers (last two: locked stage)
    S[i] = spr((-5, -56, 5, -44), [block(-5, -56 + f * 2, 10, 10, 0xA0A0A0 if i in (524320, 524317) else 0xFFE040)
                                   for f in (0, 1)], 250)
S[524321] = pulse(3, 0xFFFFA0, 3, 100)       # bonus icon (mode 7)
S[852043] = pulse(8, 0xFFFFFF, 3, 60)        # progressBars[0], replayed at map rect 1


def strip(frames, ms, rx0, rx1, width=900):
    """Map strips (progressBars[1] over 17000 ms, mainBar over 12000 ms): wider than any
    screen; rects 0 and 1 are the two stage landmarks, whose x sets the score thresholds."""
    land = [fill(0, 0, width, 30, 0x607040)] + block(rx0, -24, 12, 24, 0xE0C020) + block(rx1, -24, 12, 24, 0xE04040)
    return spr((0, -30, width, 30), [land + [fill(f * (width - 8) // (frames - 1), -10, 8, 10, 0xFFFFFF)]
                                     for f in range(frames)], ms, {0: (rx0, -24, 12, 24), 1: (rx1, -24, 12, 24)})


S[917504] = strip(60, 283, 310, 680)    # frames 18 and 50 near the thresholds (~5100, ~14150 ms)
S[1114112] = strip(64, 187, 557, 750)   # frames 42 and 60 near the thresholds (~7850, ~11200 ms)
S[1114126] = spr((0, 0, 16, 6), [block(0, 0, 16, 6, 0xC09050)])      # title panel edge, tiled
S[1114128] = spr((0, 0, 32, 32), [[fill(14, 14, 4, 4, 0xF0E0C0)]])   # map background tile
S[1114130] = box(8, 8, 0xFFFFFF, 2, 200)
# Scroll arrows: played once when pressed, then held on the last frame.
S[1114131] = spr((0, -7, 12, 7), [[fill(d + 2 * j, -1 - 2 * j, 2, 2 + 4 * j, 0xFFE040) for j in range(4)]
                                  for d in (3, 2, 1, 0)], 60)
S[1114134] = spr((-12, -7, 0, 7), [[fill(-d - 2 * j - 2, -1 - 2 * j, 2, 2 + 4 * j, 0xFFE040) for j in range(4)]
                                   for d in (3, 2, 1, 0)], 60)
# Board cells (cellCodes): rows 0..6 are piece types (colour) with frame sets 0..6 (pips);
# 7 swap tool, 8 exit, 9 empty cell, 10 sidebar selection, 11 "new" mark, 12 marked cell.
# Cells sit 29 px apart on rows 22 px apart; pointerDragged hit-tests with cell [0][0]'s bounds.
CELL = (-13, -10, 13, 10)
CELL_CODES = [[786439, 786441, 786446, 786451, 786456, 786457, 786458],
              [786459, 786460, 786461, 786462, 786463, 786464, 786465],
              [786466, 786467, 786468, 786469, 786470, 786471, 786472],
              [786473, 786474, 786475, 786476, 786477, 786478, 786479],
              [786480, 786481, 786482, 786483, 786484, 786485, 851968],
              [851969, 851970, 851971, 851972, 851973, 851974, 851975],
              [851976, 851977, 851978, 851979, 851980, 851981, 851982]]
for t, row in enumerate(CELL_CODES):
    for n, i in enumerate(row):
        S[i] = spr(CELL, [block(-13, -10, 26, 20, PIECE[t]) + [fill(-9 + 3 * j, 5, 2, 2, 0xFFFFFF) for j in range(n)]])
S[851983] = spr(CELL, [block(-13, -10, 26, 20, 0x808080) + block(-9, -6, 8, 8, 0xE04040) + block(1, -2, 8, 8, 0x40A0E0)])
S[851986] = spr(CELL, [block(-13, -10, 26, 20, 0x808080) + [line(-6, -5, 6, 5, 0xFFFFFF), line(-6, 5, 6, -5, 0xFFFFFF)]])
S[851988] = spr(CELL, [block(-13, -10, 26, 20, 0xD0C8B0)])
S[851990] = spr((-15, -12, 15, 12), [[edge(-15, -12, 30, 24, 0xFFFFFF), edge(-14, -11, 28, 22, 0xFFFFFF)]])
S[851994] = spr(CELL, [block(6, -12, 7, 7, 0xFF4040)])
S[851995] = spr(CELL, [[edge(-13, -10, 26, 20, 0xFFFF00), edge(-12, -9, 24, 18, 0xFFFF00), fill(-9, -6, 18, 12, 0xFFFFA0)]])
S[655377] = spr((-15, -12, 15, 12), [[edge(-15, -12, 30, 24, c), edge(-14, -11, 28, 22, c)] for c in (0xFFFFFF, 0xFFFF00)], 200)
S[1179724] = box(16, 16, 0xFFD020)           # unlock popup icon
S[589865] = box(10, 10, 0x505050)            # padlock over a locked slot
for k, i in enumerate([852006, 852007, 852008, 852009, 852010, 852011, 852012, 852041]):  # pieceFrames
    S[i] = box(16, 16, PIECE[k] if k < 7 else 0x909090)
for k, i in enumerate([1114137, 1179649, 1179653, 1179654, 1179655, 1179656, 1179657, 1179658]):  # tokens
    S[i] = box(16, 16, PIECE[k] if k < 7 else 0x808080, 2, 300)
# Layouts per stage (board size 3, 5, 6), never painted: rect 0 is the board origin added to
# (screen centre, baseY) so the triangle is centred; 1/2 and 3/4 the two panels' piece icon and
# 4-digit number; 5 the current token.  Within +-88 px so a 176 px screen fits.
for i, size in ((1179659, 3), (1179661, 5), (1179660, 6)):
    S[i] = spr((-88, -70, 88, 70), [[]], rects={0: (-(size - 1) * 29 // 2, (size - 1) * 11, 1, 1),
                                                 1: (-70, -50, 1, 1), 2: (-84, -38, 28, 10),
                                                 3: (70, -50, 1, 1), 4: (56, -38, 28, 10), 5: (-70, -10, 1, 1)})
# Board header (drawHeader): [1] left end, [5] tile, [3] right end, [0] centre piece, [4] bar
# frame (rect 0 bar, rect 1 the 5-digit score), [6] bar fill, [2] unlock mark (1179672 once).
S[1179667] = spr((0, 0, 8, 24), [block(0, 0, 8, 24, 0x604830)])
S[1179676] = spr((0, 0, 16, 24), [block(0, 0, 16, 24, 0x806040)])
S[1179673] = spr((0, 0, 8, 24), [block(0, 0, 8, 24, 0x604830)])
S[1179665] = spr((-48, 0, 48, 24), [block(-48, 0, 96, 24, 0x907050)])
S[1179674] = spr((-42, 2, 42, 12), [[edge(-42, 2, 84, 10, 0xFFFFFF)]], rects={0: (-40, 4, 80, 6), 1: (-17, 13, 35, 10)})
S[1179678] = spr((-40, 4, 40, 10), [[fill(-40, 4, 80, 6, 0x40D040)]])
S[1179670] = box(4, 10, 0xFFFFFF, 2, 300, 'tl')
S[1179672] = box(4, 10, 0xFFFF00, 4, 100, 'tl')

# TextRenderer's own frame sprites: the panel corner and the menu cursor.
S[65563] = spr((0, 0, 6, 6), [block(0, 0, 6, 6, 0x806040)])
S[65564] = spr((0, 0, 6, 9), [[fill(0, 0, 2, 9, 0xFFE040), fill(2, 1, 2, 7, 0xFFE040), fill(4, 3, 2, 3, 0xFFE040)]])


def encode(sprite):
    """AnimatedSprite.decodeSprite's 2-byte-coordinate form."""
    (x0, y0, x1, y1), frames, speed = sprite
    timed = speed is not None
    size, body = 5 + 2 * len(frames), b''
    for shapes, rects in frames:
        if timed:  # -1: a frame of its own (no reference to an earlier frame)
            body += struct.pack('>bh', -1, speed)
        body += bytes([len(shapes), len(rects)])
        body += b''.join(struct.pack('>B4h', t, *rects[t]) for t in sorted(rects))
        for kind, c, a, b, w, h in shapes:
            if kind == 3:  # both end points are positions
                w, h = w - x0, h - y0
            body += struct.pack('>BBH4h', kind, c >> 16, c & 0xFFFF, a - x0, b - y0, w, h)
        size += 2 + 5 * len(rects) + 7 * len(shapes)
    assert size < 0x4000
    head = struct.pack('>H', size | (0x4000 if timed else 0)) + (bytes([len(frames)]) if timed else b'')
    return head + struct.pack('>4h', -x0, -y0, x1 - x0, y1 - y0) + body


def write_sprites():
    for i, sprite in S.items():
        OUT[i] = encode(sprite)


# ---------------------------------------------------------------- checks
def decode(raw):
    """A port of AnimatedSprite.decodeSprite for the form written here (2-byte coordinates,
    shape types 1..3), returning its short array."""
    pos = [0]

    def u8():
        pos[0] += 1
        return raw[pos[0] - 1]

    def s8():
        v = u8()
        return v - 256 if v > 127 else v

    def s16():
        v = (u8() << 8) | u8()
        return v - 65536 if v > 32767 else v

    header = s16() & 0xFFFF
    timed = header & 0x4000
    assert not header & 0x8000, 'byte form is not written'
    ad = [0] * (header & 0x3FFF)
    ad[4] = s8() if timed else 1
    ad[0:4] = [s16() for _ in range(4)]
    off = 5 + 2 * ad[4]
    for frame in range(ad[4]):
        offset, ref, speed = off, -1, 32767
        if timed:
            ref, speed = s8(), s16()
        if ref != -1:
            offset = ad[5 + 2 * ref] | 0x8000
        else:
            shapes, n = u8(), u8()
            ad[off] = n
            off += 1
            for _ in range(n):
                ad[off:off + 5] = [u8()] + [s16() for _ in range(4)]
                off += 5
            ad[off] = shapes
            off += 1
            for _ in range(shapes):
                kind = u8() & 7
                assert kind in (1, 2, 3), 'only rects, outlines and lines are written'
                ad[off:off + 7] = [kind, s8(), s16()] + [s16() for _ in range(4)]  # colour hi, lo
                off += 7
        ad[5 + 2 * frame], ad[6 + 2 * frame] = offset, speed
    assert off == len(ad) and pos[0] == len(raw), 'declared length does not match the data'
    return ad


def frames_of(ad):
    """Per frame: (speed, {rect type: rect}, [shape tuples of 7]), walked like paint()."""
    out = []
    for f in range(ad[4]):
        o = ad[5 + 2 * f] & 0x7FFF
        rects = {}
        for k in range(ad[o]):
            rects.setdefault(ad[o + 1 + 5 * k], ad[o + 2 + 5 * k:o + 6 + 5 * k])
        o += 1 + 5 * ad[o]
        shapes = [tuple(ad[o + 1 + 7 * k:o + 8 + 7 * k]) for k in range(ad[o])]
        out.append((ad[6 + 2 * f], rects, shapes))
    return out


def java_numbers():
    """Every 5..7-digit number in the Java sources that is not negative."""
    found = set()
    for name in os.listdir(JAVA):
        text = open(os.path.join(JAVA, name), encoding='utf-8').read()
        i = 0
        while i < len(text):
            if text[i].isdigit() and (i == 0 or not (text[i - 1].isalnum() or text[i - 1] in '_.-')):
                j = i
                while j < len(text) and text[j].isdigit():
                    j += 1
                if 5 <= j - i <= 7 and not (j < len(text) and (text[j].isalpha() or text[j] == '.')):
                    found.add(int(text[i:j]))
                i = j
            else:
                i += 1
    return found


def check():
    decoded = {i: decode(OUT[i]) for i in S}
    sprites = {i: frames_of(ad) for i, ad in decoded.items()}
    for i, frames in sprites.items():
        assert decoded[i][2] > 0 and decoded[i][3] > 0, (i, 'bounds')
        for speed, rects, shapes in frames:
            assert speed > 0, (i, 'speed')
            assert all(s[0] in (1, 2, 3) for s in shapes), (i, 'shape type')
            if i != 196608:  # the ground strip marks range ends with rect 0
                assert all(t in rects for t in range(6)), (i, 'rects 0..5')

    def count(i):
        return len(sprites[i])

    def finite(i):  # plays once: must reach its end
        return all(sp < 32767 for sp, _, _ in sprites[i])

    for i in (852013, 327766):
        assert count(i) >= 13
    assert count(327783) >= 11
    assert all(count(i) <= 11 for i in (131124, 131131, 131132, 131133, 131134, 131135, 131136))
    assert all(count(i) >= 2 for i in (131137, 131138, 131139))
    assert all(count(i) % 6 and count(i) >= 6 for i in range(851999, 852006))
    assert count(589859) == count(589864) == count(589858)
    for i in (327784, 131137, 131138, 131139):  # drawRotated: lines
        assert all(s[0] == 3 for f in sprites[i] for s in f[2]), i
    for i in (327783, 262157):  # drawCombo / drawBackground: filled rects
        assert all(s[0] == 1 for f in sprites[i] for s in f[2]), i
    assert sum(1 for f in sprites[196608] if 0 in f[1]) >= 3
    for i, n in ((917504, 51), (1114112, 61)):  # wider than any screen, landmarks apart
        r = sprites[i][0][1]
        assert count(i) >= n and decoded[i][2] > 360 and r[0][0] != r[1][0], i
        assert finite(i)
    for ids in KEY_PAIRS[:4]:  # jump-off sequences play once, then resetSprite
        assert finite(ids[4]) and finite(ids[5])
    for i in (131144, 131150, 131159, 262158, 327785, 589866, 852040, 852038, 852039, 852025, 852034,
              852037, 655369, 1179672, 1179718, 1179713, 852043):
        assert finite(i), i
    for i in (1179721, 589846, 1179670):  # looping sequences that follow a played-once one
        assert count(i) > 1
    # images
    npal = len(PALETTES)
    for hid in IMAGES:
        h = OUT[hid]
        assert h[2] < 0x80 and h[3] < 0x80, 'loadSpriteImage sign-extends bytes 2 and 3'
        pid = struct.unpack('>I', h[1:5])[0]
        assert pid in OUT and h[5] < npal, hid
        w, ht = struct.unpack('>HH', OUT[pid][:4])
        assert len(OUT[pid]) == 12 + w * ht and max(OUT[pid][12:]) < len(PALETTES[h[5]])
        assert w * ht + ht < 65448, 'encodePng: one stored block'
    for g in GROUPS:
        assert struct.unpack('>HH', OUT[struct.unpack('>I', OUT[g][1:5])[0]][:4]) == (115, 23)
    idx = OUT[PALETTE_INDEX]
    assert struct.unpack('>I', idx[:4])[0] == npal
    assert all(struct.unpack('>I', idx[4 + 4 * k:8 + 4 * k])[0] in OUT for k in range(npal))
    # ids: ours are free, and every resource-looking id in the Java code is written here
    # (65536 level file and 1245210 map points are other scripts' data).
    named = java_numbers()
    ours = set(PALETTE_IDS) | {PIXEL_BASE + n for n in range(len(IMAGES))}
    assert not ours & named, sorted(ours & named)
    wanted = {n for n in named if 65536 <= n < PIXEL_BASE and (n & 0xFFFF) < 0x400} - {65536, 1245210}
    missing = sorted(wanted - set(OUT))
    assert not missing, 'named in Java but not written: %s' % missing
    # git must see every file as binary (a NUL byte early on), so it stays out of text diffs.
    assert all(b'\0' in data[:8000] for data in OUT.values())
    return len(S), len(IMAGES)


def main():
    write_images()
    write_files()
    write_sprites()
    os.makedirs(os.path.join(RES, 'r'), exist_ok=True)
    for key, data in OUT.items():
        path = os.path.join(RES, key) if isinstance(key, str) else os.path.join(RES, 'r', str(key))
        with open(path, 'wb') as f:
            f.write(data)
    n_sprites, n_images = check()
    print('wrote %d files (%d sprites, %d image headers, %d palettes) under %s'
          % (len(OUT), n_sprites, n_images, len(PALETTES), RES))


if __name__ == '__main__':
    main()
