#!/usr/bin/env python3
"""Writes the game's level file and map points (stdlib only).

    python3 tools/make_levels.py            # write both files, then verify them
    python3 tools/make_levels.py --check    # only verify the files already written

Outputs (class-path resources, raw bytes, resource id N is src/main/resources/r/N):
    r/65536    level file, parsed by Board.loadLevel(byte[] data, int mode)
    r/1245210  map points, read by BoardScreen.getX / getY

Level file layout (as Board.loadLevel reads it; all multi-byte numbers big-endian):
    [0]        templateCount (signed byte, >= 46: BoardScreen.savedFlags and maxScores are
               indexed by the mode 38..45)
    [1..4]     an int V; the templates start at 1 + V + 4 (V = 0 here)
    templates 0 .. templateCount-1, each:
        w, h   (signed bytes) the cells are w*h bytes, written top line first
        cells  tile values 0..4 (Board adds group*5)
        entries (u16), then each entry:
            kind 0: the level header (only in templates 38..45)
                3 signed bytes: max tilt in degrees per difficulty (BoardScreen.currentStage)
                u16 speed percent, u16 score percent, u16 time limit in seconds
                rowCount (signed byte), then rowCount rows of 4 bytes:
                    row template, platform type (0..4, +10 = powerup row), start angle 0..127,
                    mirrored (0/1)
                3 event lists (difficulty 0, 1, 2), each: count (signed byte), then 6 bytes per
                event: type 0..5, message 0..8, unused, row where it fires, param 1, param 2
            kind 1..15: a decoration: tile x, tile y (signed bytes) inside the row template

Templates 38..44 are the story's mini-games (38 + tile), 45 is the endless tower. Templates below
38 are row templates: 11 columns wide for the story, 13 for the tower (its rows are 2 or 4 tile
lines, a multiple of the 46 px bands that Board.paint walks).

Map points layout: one u16 offset per id (the high byte is read signed: keep offsets < 32768),
then 5-byte records: [free][x: s16][y: s16].
"""

import os
import struct
import sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RES_DIR = os.path.join(ROOT, 'src', 'main', 'resources', 'r')
LEVEL_ID = 65536
POINTS_ID = 1245210

# DCTriangle.runIntro calls Board.loadLevel(data, 38) once at start-up, before Board.advanceStage
# has ever created Board.wheelEnabled. loadLevel sets wheelEnabled[type] = true for every event of
# the chosen list (difficulty 0 at that time, template 38), so an event there throws a
# NullPointerException and the intro never gets past that step. While that holds, template 38
# keeps its difficulty-0 event list empty. Set to False once Board initialises wheelEnabled
# before loadLevel runs.
STARTUP_SAFE = True

TEMPLATE_COUNT = 46

# --------------------------------------------------------------------------------------------
# Row templates. Cell values: 0 the floor line (Board caps each row's bottom line), 1..4 wall
# tiles of the row's tile group. The goal template uses only 0 (floor) and 1: in group 0, value 1
# is the tile Board never draws (the sky shows there).
# Decorations: (kind, tile x, tile y); kinds index Board.relinkSprites' ids table (1..15).
# --------------------------------------------------------------------------------------------
ROW_TEMPLATES = {
    # story rows, 11 columns
    0: (['12121212121',
         '21342124321',
         '00000000000'], []),
    1: (['33133133133',
         '14241424142',
         '00000000000'], []),
    2: (['21212121212',
         '00000000000'], []),
    3: (['12121212121',
         '24312134213',
         '21212121212',
         '00000000000'], []),
    4: (['11111111111',          # goal row (tile group 0)
         '11111111111',
         '00000000000'], []),
    5: (['13131313131',
         '21212121212',
         '00000000000'], [(1, 1, 1), (2, 5, 0), (3, 9, 1), (4, 3, 1)]),
    6: (['24242424242',
         '12121212121',
         '31313131313',
         '00000000000'], [(5, 2, 1), (6, 8, 2), (7, 5, 0), (8, 0, 2)]),
    7: (['41414141414',
         '23232323232',
         '00000000000'], [(9, 2, 0), (10, 6, 1), (11, 9, 0), (12, 4, 1)]),
    # tower rows, 13 columns, 2 or 4 lines (46 or 92 px)
    8: (['1212121212121',
         '0000000000000'], []),
    9: (['1212121212121',
         '2341232143212',
         '2121212121212',
         '0000000000000'], []),
    10: (['3131313131313',
          '2121212121212',
          '1414141414141',
          '0000000000000'], [(13, 2, 1), (14, 9, 2)]),
    11: (['4242424242424',
          '0000000000000'], [(15, 6, 0)]),
}
STORY_GOAL = 4
# row templates by height, for the story (11 columns) and the tower (13 columns)
STORY_BY_LINES = {2: [2], 3: [0, 5, 1, 7], 4: [3, 6]}
TOWER_BY_LINES = {2: [8, 11], 4: [9, 10]}

# --------------------------------------------------------------------------------------------
# Events: (type, message, param 1, param 2). Board.triggerEvent: type 0 wind (param 1 = side 0/1),
# 1 rings, 2 wobble (param 1 scales the tilt steps, in percent), 3 speed (param 1 platform speed
# percent, param 2 swing gain percent), 4 calm, 5 message only. Each event lasts until the next.
# Messages index Board.messages (strings 94..102): the meaning used here is
#   0 wind blows left, 1 wind blows right, 2 rings, 3 wobble, 4 speed-up, 5 calm,
#   6 halfway, 7 last rows, 8 (set by Board itself) goal reached in time.
# --------------------------------------------------------------------------------------------
EVENTS = {
    'wind_l': (0, 0, 0, 0),
    'wind_r': (0, 1, 1, 0),
    'rings': (1, 2, 0, 0),
    'wobble': (2, 3, 150, 0),
    'speed': (3, 4, 125, 120),
    'calm': (4, 5, 0, 0),
    'half': (5, 6, 0, 0),
    'last': (5, 7, 0, 0),
}

# --------------------------------------------------------------------------------------------
# Story levels (template 38 + tile). Rows: platform type digit, 'p' marks a powerup row, 'G' the
# goal. Platform type 4 is the goal's: keyPairs[4] has two sequences and pathTable2[4] two
# entries, enough to stand and ride off (the goal row allows no jump), but a jump from it asks
# for sequence 2 (refreshSprite) and throws. So type 4 is the last row of every level and
# appears nowhere else; the other rows mix types 0..3.
# Events per difficulty: names placed at evenly spaced rows.
# Score percent: the score of a landing and maxScores (the bar and the stars) scale with it;
# a board cell is worth up to maxScores / 128 points at six stars, and the stages need about
# 83 (stage 0, tiles 0..2), 183 (stage 1, tiles 0..4) and 245 (stage 2, tiles 0..6) per cell
# (BoardScreen.stageTable thresholds 495, 2743, 5144 over 6, 15 and 21 cells), so the tiles that
# first appear in later stages score more.
# --------------------------------------------------------------------------------------------
STORY_LEVELS = [
    # tile 0
    dict(rows='0 0 1 3 0 1p 2 3 0 2 3p 1 2 G', score=250,
         events=[['half'], ['wind_l', 'calm'], ['wind_l', 'rings', 'wobble']]),
    # tile 1
    dict(rows='0 1 1 0 3 2 0p 1 3 0 2 3 1p 2 G', score=250,
         events=[['rings'], ['rings', 'calm'], ['rings', 'wind_r', 'speed']]),
    # tile 2
    dict(rows='0 2 0 3 1 2p 3 0 3 2 1 0p 2 1 G', score=250,
         events=[['wobble'], ['wobble', 'half'], ['wobble', 'wind_l', 'rings']]),
    # tile 3
    dict(rows='0 3 3 1 0 2 3p 0 1 2 0 3 1 1p 2 3 G', score=450,
         events=[['speed'], ['speed', 'wind_r'], ['speed', 'wobble', 'rings']]),
    # tile 4
    dict(rows='0 1 0 1 3 3 2p 0 2 1 3 2 0p 3 1 G', score=450,
         events=[['wind_r'], ['wind_r', 'speed'], ['wind_r', 'rings', 'wobble']]),
    # tile 5
    dict(rows='0 1 2 3 0 1p 2 1 3 0 0 2 3p 1 2 3 0 G', score=550,
         events=[['rings'], ['speed', 'rings'], ['wind_l', 'speed', 'rings', 'last']]),
    # tile 6
    dict(rows='0 3 1 0 2 0 3p 2 1 1 0 3 2 0p 1 2 3 0 G', score=550,
         events=[['wobble'], ['wobble', 'wind_r'], ['wobble', 'speed', 'wind_l', 'last']]),
]
STORY_TILT = (24, 32, 40)      # max tilt in degrees per difficulty (<= 45: Board caps tilt at 32/256)
TOWER_TILT = (30, 36, 42)
SECONDS_PER_ROW = 4

TOWER_ROWS = 64
TOWER_PATTERN = [0, 1, 3, 2, 0, 3, 1, 2, 1, 3]
TOWER_EVENTS = [(5, 'wind_l'), (10, 'calm'), (15, 'rings'), (20, 'wobble'), (25, 'speed'),
                (30, 'wind_r'), (35, 'calm'), (40, 'rings'), (45, 'speed'), (50, 'wobble'),
                (55, 'wind_l'), (60, 'last')]

# --------------------------------------------------------------------------------------------
# Map points (675 x 450 map). Every id that BoardScreen reads: frameLayoutA and frameLayoutB
# (id, kind) pairs, cloudRows (only y is used), the map ids of stageTable's type-1 entries
# (unlocked features; also targetCell) and render's stage points 21, 16, 23.
# --------------------------------------------------------------------------------------------
MAP_W, MAP_H = 675, 450
MAP_POINTS = {
    0: (0, 0),        # kind 3: the map itself; render reads its frame rect 2 as map coordinates
    1: (110, 120),    # kind 15
    2: (565, 110),    # kind 13
    10: (338, 60),    # kind 9
    11: (338, 425),   # kind 16: the total progress bar
    # kind 14, seven of them (one per mini-game tile), along the bottom
    3: (70, 395), 4: (160, 410), 5: (250, 418), 6: (425, 418), 7: (515, 410), 8: (605, 395),
    9: (640, 320),
    # the three stages (render: 21 stage 0, 16 stage 1, 23 stage 2), a triangle
    21: (150, 300), 16: (338, 185), 23: (525, 300),
    # unlocked with stage 0
    12: (85, 235),
    # unlocked with stage 1
    15: (255, 135), 17: (420, 135), 18: (270, 250), 22: (405, 250), 19: (338, 100),
    # unlocked with stage 2
    31: (460, 245), 20: (590, 245), 25: (465, 355), 13: (600, 355), 14: (525, 215),
    24: (640, 280), 32: (420, 330), 26: (560, 385), 27: (620, 185), 33: (495, 170),
    34: (40, 60),     # kind 10
    # cloud rows: only y is read
    28: (0, 35), 29: (0, 75), 30: (0, 115),
}
MAP_IDS = list(range(35))


# ============================================================================================
# building
# ============================================================================================

def s8(v):
    """Checks that v fits a Java byte as the parser reads it, and returns its raw byte."""
    assert -128 <= v <= 127, v
    return v & 0xff


def u8(v):
    """A byte that the parser reads with & 0xff."""
    assert 0 <= v <= 255, v
    return v


def u16(v):
    assert 0 <= v <= 0xffff, v
    return [v >> 8, v & 0xff]


def template_cells(lines, columns):
    for line in lines:
        assert len(line) == columns, (line, columns)
    return [int(c) for line in lines for c in line]


def parse_rows(spec):
    rows = []
    for tok in spec.split():
        if tok == 'G':
            rows.append(('G', 0, False))
        else:
            rows.append(('R', int(tok[0]), tok.endswith('p')))
    return rows


def pick_story_templates(rows):
    """Swing rows (type 2) are 3 lines; the row under a swing at most 3 lines; others vary."""
    counters = {2: 0, 3: 0, 4: 0}
    cycle = [3, 2, 3, 4, 3, 4]
    out = []
    for i, (kind, ptype, _) in enumerate(rows):
        if kind == 'G':
            out.append(STORY_GOAL)
            continue
        lines = cycle[i % len(cycle)]
        nxt = rows[i + 1] if i + 1 < len(rows) else None
        if ptype == 2:
            lines = 3
        elif nxt is not None and nxt[0] == 'R' and nxt[1] == 2:
            lines = min(lines, 3)
        elif nxt is not None and nxt[0] == 'G':
            lines = 3
        choices = STORY_BY_LINES[lines]
        out.append(choices[counters[lines] % len(choices)])
        counters[lines] += 1
    return out


def event_rows(count, n):
    """count events spread over rows 2 .. n-2."""
    return [max(2, min(n - 2, (k + 1) * n // (count + 1))) for k in range(count)]


def level_entry(tilt, speed, score, seconds, rows, events):
    """rows: (template, type, powerup, angle, mirrored); events: 3 lists of 6-byte tuples."""
    out = [0]
    out += [s8(a) for a in tilt]
    out += u16(speed) + u16(score) + u16(seconds)
    out.append(s8(len(rows)))
    for template, ptype, power, angle, mirrored in rows:
        out += [s8(template), s8(ptype + (10 if power else 0)), s8(angle), 1 if mirrored else 0]
    for lst in events:
        out.append(s8(len(lst)))
        for etype, msg, unused, row, p1, p2 in lst:
            out += [s8(etype), s8(msg), s8(unused), u8(row), u8(p1), u8(p2)]
    return out


def build_story_level(tile, spec):
    rows = parse_rows(spec['rows'])
    templates = pick_story_templates(rows)
    n = len(rows)
    out_rows = []
    for r, ((kind, ptype, power), template) in enumerate(zip(rows, templates)):
        if kind == 'G':
            out_rows.append((template, 4, False, 64, False))     # centred, rides off
        else:
            out_rows.append((template, ptype, power, (37 * r + 23 * tile) % 128, (r + tile) % 2 == 1))
    events = []
    for level, names in enumerate(spec['events']):
        if STARTUP_SAFE and tile == 0 and level == 0:
            names = []
        lst = []
        for name, row in zip(names, event_rows(len(names), n)):
            etype, msg, p1, p2 = EVENTS[name]
            lst.append((etype, msg, 0, row, p1, p2))
        events.append(lst)
    return level_entry(STORY_TILT, 100, spec['score'], n * SECONDS_PER_ROW, out_rows, events)


def build_tower():
    rows = []
    for r in range(TOWER_ROWS):
        ptype = 0 if r in (0, TOWER_ROWS - 1) else TOWER_PATTERN[r % len(TOWER_PATTERN)]
        power = r % 7 == 3 and 0 < r < TOWER_ROWS - 1
        rows.append([ptype, power])
    out_rows = []
    counters = {2: 0, 4: 0}
    for r, (ptype, power) in enumerate(rows):
        nxt = rows[r + 1][0] if r + 1 < len(rows) else None
        if ptype == 2:
            lines = 4                       # the seat hangs 63 px under the row top
        elif nxt == 2:
            lines = 2
        else:
            lines = 4 if r % 3 == 1 else 2
        choices = TOWER_BY_LINES[lines]
        template = choices[(counters[lines] // 2) % len(choices)]
        counters[lines] += 1
        if r == TOWER_ROWS - 1:
            out_rows.append((template, 4, False, 64, False))
        else:
            # Each tower row is 69 px right of the one below. A row's platform stands still
            # until the player lands on it, at sin(64 + angle) * 92 px from the row's centre;
            # angles 69..87 put it 10..50 px left of its centre, inside the reach of the
            # platform below (whose swing covers -92..92 px around its own centre).
            out_rows.append((template, ptype, power, 69 + (r * 7) % 19, r % 2 == 1))
    lst = []
    for row, name in TOWER_EVENTS:
        etype, msg, p1, p2 = EVENTS[name]
        lst.append((etype, msg, 0, row, p1, p2))
    # mode 45 always plays list 0; lists 1 and 2 are parsed and skipped
    events = [lst, lst, lst]
    return level_entry(TOWER_TILT, 100, 100, TOWER_ROWS * SECONDS_PER_ROW, out_rows, events)


def build_level_file():
    out = [s8(TEMPLATE_COUNT), 0, 0, 0, 0]
    for t in range(TEMPLATE_COUNT):
        entries = []
        cells = []
        w = h = 0
        if t in ROW_TEMPLATES:
            lines, decor = ROW_TEMPLATES[t]
            w, h = len(lines[0]), len(lines)
            cells = template_cells(lines, w)
            for kind, x, y in decor:
                entries.append([s8(kind), s8(x), s8(y)])
        elif 38 <= t <= 44:
            entries.append(build_story_level(t - 38, STORY_LEVELS[t - 38]))
        elif t == 45:
            entries.append(build_tower())
        out += [s8(w), s8(h)] + [s8(c) for c in cells]
        out += u16(len(entries))
        for e in entries:
            out += e
    return bytes(out)


def build_points():
    n = len(MAP_IDS)
    table = []
    records = []
    base = 2 * n
    for i in MAP_IDS:
        x, y = MAP_POINTS[i]
        table += u16(base + 5 * len(records))
        records.append([0] + list(struct.pack('>hh', x, y)))
    data = bytes(table) + bytes(b for r in records for b in r)
    assert len(data) < 32768
    return data


# ============================================================================================
# verification: the parsers, ported from the Java with its byte semantics
# ============================================================================================

def jb(b):
    """Java's signed view of a byte."""
    return b - 256 if b >= 128 else b


def jdiv(a, b):
    """Java integer division (truncates toward zero)."""
    q = abs(a) // abs(b)
    return q if (a >= 0) == (b >= 0) else -q


class Level:
    pass


def load_level(data, mode, difficulty):
    """Board.loadLevel. Returns the state it leaves (rowBytes, rowData, eventData, ...)."""
    L = Level()
    template_count = jb(data[0])
    assert template_count >= 46, template_count
    pos = 1
    offset = pos + struct.unpack('>i', bytes(data[1:5]))[0] + 4
    L.row_data = [None] * template_count
    L.row_sprites = [[] for _ in range(template_count)]
    L.loaded_groups = [False] * 16
    used = [False] * template_count
    L.max_scores = [0] * template_count
    L.row_bytes = None
    L.event_data = None
    L.wheel_enabled = [False] * 6
    L.state = [0] * 26
    L.level_headers = {}
    scratch = [0] * 6
    for template in range(template_count):
        size = jb(data[offset]) * jb(data[offset + 1])
        offset += 2
        assert size >= 0
        L.row_data[template] = [jb(b) for b in data[offset:offset + size]]
        assert len(L.row_data[template]) == size, 'template %d cut short' % template
        offset += size
        current = template == mode
        group = template - 38 + 2
        if template == 45:
            group = 1
        entries = data[offset] << 8 | data[offset + 1]
        offset += 2
        for _ in range(entries):
            kind = jb(data[offset])
            offset += 1
            if kind == 0:
                L.level_headers[template] = L.level_headers.get(template, 0) + 1
                scratch[0:3] = [jb(data[offset]), jb(data[offset + 1]), jb(data[offset + 2])]
                offset += 3
                scratch[0] = scratch[difficulty]
                speed = data[offset] << 8 | data[offset + 1]
                score = data[offset + 2] << 8 | data[offset + 3]
                scratch[1] = data[offset + 4] << 8 | data[offset + 5]
                offset += 6
                if current:
                    L.state[2] = jdiv(scratch[0] << 8, 360)
                    L.state[0] = speed
                    L.state[1] = score
                    L.state[25] = scratch[1] * 1000
                    L.state[3] = 2
                    if group != 2 and group != 5:
                        if group in (3, 7, 8):
                            L.state[3] = 1
                    else:
                        L.state[3] = 0
                row_count = jb(data[offset])
                offset += 1
                ms = jdiv(jdiv(row_count * 384 * speed, 100) * score, 100)
                assert -2**31 <= row_count * 384 * speed < 2**31
                L.max_scores[template] = ms
                if current:
                    L.row_bytes = [[0] * 5 for _ in range(row_count)]
                for row in range(row_count):
                    row_template = jb(data[offset])
                    ptype = jb(data[offset + 1])
                    angle = jb(data[offset + 2])
                    mirrored = data[offset + 3] != 0
                    offset += 4
                    if current:
                        tile_group = group
                        if mode != 45:
                            if row >= row_count - 5:
                                tile_group += 7
                            if row == row_count - 1:
                                tile_group = 0
                        L.loaded_groups[tile_group] = True
                        used[row_template] = True
                        L.row_bytes[row][1] = tile_group
                        L.row_bytes[row][0] = row_template
                        L.row_bytes[row][2] = ptype
                        start = (angle & 0x7f) + 64
                        if mirrored:
                            quarter = start & 0x3f
                            if start < 128:
                                start -= (quarter << 1) + 1
                            else:
                                start += ((63 - quarter) << 1) + 1
                        L.row_bytes[row][3] = jb(start & 0xff)
                for level in range(3):
                    count = jb(data[offset])
                    offset += 1
                    chosen = level == difficulty
                    if mode == 45:
                        chosen = level == 0
                    if chosen:
                        chosen = current
                        if chosen:
                            L.event_data = []
                    for _ in range(count):
                        ev = [jb(b) for b in data[offset:offset + 6]]
                        offset += 6
                        if chosen:
                            L.wheel_enabled[ev[0]] = True      # IndexError = Java's AIOOBE
                            L.event_data.append(ev)
            else:
                x = jb(data[offset]) * 23 + 11
                y = jb(data[offset + 1]) * 23 + 11
                offset += 2
                L.row_sprites[template].append((kind, x, y))
    L.end = offset
    L.used = used
    for t in range(template_count):
        if not used[t]:
            L.row_data[t] = None
            L.row_sprites[t] = None
    assert L.row_bytes is not None, 'template %d has no level header' % mode
    if mode != 45:
        L.lane_order = [0] * (len(L.row_bytes) - 1)
    L.column_count = 13 if mode == 45 else 11
    L.mode = mode
    return L


def relink_sprites(L):
    ids = [-1, 1179693, 1179680, 1179687, 1179691, 1179689, 1179703, 1179705, 1179707, 1179695,
           1179702, 1179711, 1179709, 1245197, 1245199, 1245201]
    for t, lst in enumerate(L.row_sprites):
        if lst is not None:
            for kind, x, y in lst:
                assert 0 <= kind < len(ids) and ids[kind] != -1, 'decoration kind %d' % kind


def build_sprites(L):
    types = []
    for row in L.row_bytes:
        ptype = row[2]
        if ptype >= 10:
            ptype -= 10
            row[4] = 1
        assert 0 <= ptype <= 4, 'platform type %d' % ptype       # keyPairs rows
        types.append(ptype)
    L.types = types


def build_tiles(L):
    """Board.buildTiles: which tile slots get an image (assuming 5 tiles per group sheet)."""
    filled = [False] * 81
    filled[2] = L.mode != 45               # edgeImages[state[3]] is only loaded outside mode 45
    for g in range(16):
        if L.loaded_groups[g]:
            for k in range(5):
                filled[g * 5 + k] = True
    L.tile_filled = filled


def row_height(L, row):
    return len(L.row_data[L.row_bytes[row][0]]) // L.column_count * 23


def row_top(L, row):
    h = L.row_count_total * L.column_count
    for r in range(row):
        h -= len(L.row_data[L.row_bytes[r][0]])
    return jdiv(h, L.column_count) * 23


def column_x(L, row):
    if L.mode == 45:
        return (L.row_width_total - 13 - 12 + row * 3) * 23
    return (L.row_width_total - 11) * 23 >> 1


def init_buffer(L, sw, sh):
    columns = sw // 23 + 1
    if sw % 23:
        columns += 1
    if L.mode == 45:
        columns += 15
        total = (sh << 1) // 92 + 5
        if sh % 92:
            total += 1
        total *= 4
    else:
        total = sh // 23 + 1
        for row in range(len(L.row_bytes)):
            total += row_height(L, row) // 23
    L.row_count_total = total
    L.row_width_total = max(columns, L.column_count)
    if L.mode != 45 and (L.row_width_total - L.column_count) & 1:
        L.row_width_total += 1
    L.tile_map = [1 if L.mode == 45 else 2] * (L.row_width_total * L.row_count_total)
    L.state[11] = 0
    build_tile_map(L)


def build_tile_map(L):
    W = L.row_width_total
    tm = L.tile_map

    def put(i, v):
        assert 0 <= i < len(tm), 'tileMap index %d of %d' % (i, len(tm))
        tm[i] = v

    margin = (W - 11) >> 1
    if L.mode == 45:
        margin = W - 13 - 12
    cell = len(tm) - W + margin
    count = len(L.row_bytes)
    row = L.state[11]
    written = []
    done = False
    while row < count and not done:
        template = L.row_data[L.row_bytes[row][0]]
        source = len(template) - L.column_count
        line = 0
        base = L.row_bytes[row][1] * 5
        row += 1
        while True:
            if source < 0:
                if L.mode == 45:
                    if cell % W + 3 >= W:
                        done = True
                        break
                    cell += 3
                break
            span = min(W - cell % W, L.column_count)
            for k in range(span):
                v = base + template[source + k]
                assert 0 <= template[source + k] <= 4, 'cell value %d' % template[source + k]
                put(cell + k, v)
            if line == 0 and (L.mode == 45 or row < count):
                for m in range(span):
                    put(cell + m, tm[cell + m] | 0x80)
            if L.mode != 45 and row == count and line == 0:
                for m in range(margin):
                    put(cell - 1 - m, 0)
                    put(cell + 11 + m, 0)
            written.append(row - 1)
            line += 1
            cell -= W
            if cell < 0:
                done = True
                break
            source -= L.column_count
    if L.mode != 45 and cell >= 0:
        k = (cell // W + 1) * W
        for i in range(k):
            put(i, 1)
    L.rows_in_map = sorted(set(written))
    L.margin = margin
    # every tile that drawTiles would draw must have an image
    for v in tm:
        if v != 1:
            idx = v & 0x7f
            assert idx < 81, idx
            assert L.tile_filled[idx], 'tile slot %d has no image (mode %d)' % (idx, L.mode)


def check_band_loop(L, sw, sh):
    """Board.paint, mode 45: the 46 px band walk must hit remaining == 0 at every row end."""
    for start in range(len(L.row_bytes)):
        row = start
        remaining = row_height(L, row)
        for _ in range(2 * sh // 46 + 4):
            remaining -= 46
            assert remaining >= 0, 'row %d height not a multiple of 46' % row
            if remaining == 0:
                row += 1
                if row < len(L.row_bytes):
                    remaining = row_height(L, row)
                else:
                    remaining = 46


def check_camera(L, sw, sh, warnings):
    """startScroll/advanceScroll targets: the clamp into the tile map must not bite."""
    n = len(L.row_bytes)
    map_h = L.row_count_total * 23
    if L.mode != 45:
        for r in range(n):
            y = row_top(L, r) - sh
            if y < 0 and r < n - 1:
                # only the rows near the top may be clamped (the view then shows the sky)
                assert row_top(L, r) > 0, 'row %d above the map' % r
        return
    shift_row = 0
    state18 = state19 = 0
    for cur in range(n):
        if cur > 0 and cur % 4 == 0:
            shift_row = cur
            state18 = cur * 69
            state19 = sum(row_height(L, r) for r in range(cur))
            L.state[11] = cur
            build_tile_map(L)
        # the camera goes to cur, and to cur + 1 during a jump
        for target in (cur, min(cur + 1, n - 1)):
            y = row_top(L, target) - sh + state19
            assert 0 <= y <= map_h - sh, 'mode 45 camera clamped at row %d (y %d)' % (target, y)
            left = column_x(L, target) + 230 - sw
            view_x = left - state18
            assert view_x >= 0, 'mode 45 view x %d < 0' % view_x
            if target not in L.rows_in_map:
                warnings.add('%dx%d: mode 45 rows on screen are missing from the tile map '
                             '(margin %d)' % (sw, sh, L.margin))


def reach_margin(types, heights):
    """Rough jump check (pixels): apex over the start anchor minus the rise to the next row's
    landing box. Anchors: swing rows at their top + 63 (computePivot), others at bottom - 9."""
    px = 139264 / 23.0
    velocity = [3927, 4437, 3655, 3740, 3927]
    start_y = [-114688, -163840, -73728, -155648, -147456]      # pathTable2[type][0|1][0][1]
    box_y = [-188416, -237568, -114688, -163840, -163840]       # idle sequence box top
    worst = 10 ** 9
    bottom = 0.0
    anchors = []
    for t, h in zip(types, heights):
        anchors.append(bottom - h + 63 if t == 2 else bottom - 9)
        bottom -= h
    for r in range(len(types) - 1):
        t, nt = types[r], types[r + 1]
        apex = velocity[t] ** 2 / (2 * 10.030) / px - start_y[t] / px
        rise = anchors[r] - anchors[r + 1] - box_y[nt] / px
        worst = min(worst, apex - rise)
    return worst


def verify(level_data, points_data, verbose=True):
    warnings = set()
    # --- level file ---
    assert len(level_data) < 65536
    for mode in range(38, 46):
        for difficulty in range(3):
            L = load_level(level_data, mode, difficulty)
            assert L.end == len(level_data), 'trailing bytes'
            assert L.level_headers.get(mode) == 1, 'template %d: one level header' % mode
            for t in range(38):
                assert t not in L.level_headers
            n = len(L.row_bytes)
            assert 2 <= n <= 127
            if mode == 45:
                assert n >= 40
            else:
                assert 10 <= n <= 20, n
            assert L.max_scores[mode] > 0
            for m in range(38, 46):
                assert L.max_scores[m] > 0
            assert 1 <= L.state[2] <= 32, 'max tilt %d' % L.state[2]    # divisor; frames
            assert L.state[1] > 0 and L.state[25] > 0
            for row in L.row_bytes:
                t = row[0]
                assert 0 <= t < 38, 'row template %d' % t
                cells = L.row_data[t]
                assert cells, 'empty row template %d' % t
                assert len(cells) % L.column_count == 0, 'template %d: %d cells' % (t, len(cells))
                if mode == 45:
                    assert (len(cells) // 13) % 2 == 0, 'tower template %d: odd line count' % t
                assert all(0 <= c <= 4 for c in cells)
                assert 0 <= row[1] < 16
            if mode != 45:
                goal = L.row_data[L.row_bytes[-1][0]]
                assert set(goal) <= {0, 1}, 'goal cells'
            relink_sprites(L)
            build_sprites(L)
            build_tiles(L)
            counts = [L.types[:-1].count(k) for k in range(4)]
            assert min(counts) >= 2, 'platform types %s' % counts
            assert 4 not in L.types[:-1], 'type 4 below the goal: a jump from it throws'
            assert L.types[-1] == 4
            assert L.row_bytes[0][4] == 0 and L.row_bytes[-1][4] == 0
            if mode != 45:
                assert L.row_bytes[1][4] == 0   # row 1 shows meters[8], not the powerup badge
            # events
            ev = L.event_data
            assert ev is not None
            if not (STARTUP_SAFE and mode == 38 and difficulty == 0):
                assert len(ev) >= 1, 'mode %d difficulty %d: no event' % (mode, difficulty)
            rows_seen = set()
            for e in ev:
                etype, msg, _, row, p1, p2 = e
                assert 0 <= etype <= 5 and 0 <= msg <= 8
                assert 1 <= (row & 0xff) < n - 1, 'event row %d' % row
                assert row not in rows_seen
                rows_seen.add(row)
                if etype == 0:
                    assert (p1 & 0xff) in (0, 1)
                if etype == 2:
                    assert 0 < (p1 & 0xff)
                if etype == 3:
                    assert (p1 & 0xff) > 100 and (p2 & 0xff) > 100
            # geometry
            heights = [len(L.row_data[r[0]]) // L.column_count * 23 for r in L.row_bytes]
            margin = reach_margin(L.types, heights)
            assert margin > 5, 'mode %d: a jump falls %.0f px short' % (mode, -margin)
            for sw, sh in ((176, 220), (240, 320), (176, 208), (240, 300), (176, 180),
                           (128, 160), (320, 240), (360, 640)):
                L.state[11] = 0
                init_buffer(L, sw, sh)
                for r in range(n):
                    row_top(L, r)
                if mode == 45:
                    check_band_loop(L, sw, sh)
                    if L.margin < 0:
                        warnings.add('%dx%d: mode 45 tile map margin is %d (Board.buildTileMap '
                                     'starts row 0 off the map\'s left edge)' % (sw, sh, L.margin))
                else:
                    assert L.rows_in_map == list(range(n)), 'rows missing from the map'
                check_camera(L, sw, sh, warnings)
    # the start-up load: template 38 with difficulty 0 while Board.wheelEnabled is null
    L = load_level(level_data, 38, 0)
    if STARTUP_SAFE:
        assert not L.event_data, 'start-up loadLevel(38) would set wheelEnabled (null)'

    # --- map points ---
    def get_xy(index):
        pos = index << 1
        off = jb(points_data[pos]) << 8 | points_data[pos + 1]
        x = struct.unpack('>h', bytes(points_data[off + 1:off + 3]))[0]
        y = struct.unpack('>h', bytes(points_data[off + 3:off + 5]))[0]
        assert off + 5 <= len(points_data)
        return x, y

    for i in MAP_IDS:
        x, y = get_xy(i)
        assert 0 <= x < MAP_W and 0 <= y < MAP_H, (i, x, y)
        assert (x, y) == MAP_POINTS[i]
    if verbose:
        for w in sorted(warnings):
            print('warning:', w)
    return warnings


def summary(level_data):
    for mode in range(38, 46):
        L = load_level(level_data, mode, 0)
        build_sprites(L)
        n = len(L.row_bytes)
        lines = [len(L.row_data[r[0]]) // L.column_count for r in L.row_bytes]
        lists = []
        for d in range(3):
            lists.append(len(load_level(level_data, mode, d).event_data))
        heights = [k * 23 for k in lines]
        print('template %d: %2d rows, lines %s, types %s, powerups %s, events per difficulty %s, '
              'maxScore %d, worst jump margin %.0f px'
              % (mode, n, ''.join(map(str, lines)), ''.join(map(str, L.types)),
                 [i for i, r in enumerate(L.row_bytes) if r[4]], lists, L.max_scores[mode],
                 reach_margin(L.types, heights)))


def main(argv):
    level_path = os.path.join(RES_DIR, str(LEVEL_ID))
    points_path = os.path.join(RES_DIR, str(POINTS_ID))
    if '--check' not in argv:
        os.makedirs(RES_DIR, exist_ok=True)
        level = build_level_file()
        points = build_points()
        verify(level, points, verbose=False)
        with open(level_path, 'wb') as f:
            f.write(level)
        with open(points_path, 'wb') as f:
            f.write(points)
        print('wrote %s (%d bytes) and %s (%d bytes)' % (level_path, len(level), points_path,
                                                        len(points)))
    with open(level_path, 'rb') as f:
        level = f.read()
    with open(points_path, 'rb') as f:
        points = f.read()
    verify(level, points)
    if '-v' in argv:
        summary(level)
    print('ok')


if __name__ == '__main__':
    main(sys.argv[1:])
