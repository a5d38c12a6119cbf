#!/usr/bin/env python3
"""Writes the game's level file and map points to src/main/resources/r/ (big-endian numbers).

r/65536, read by Board.loadLevel: [template count][int 0], then per template [w][h][w*h tile
values 0..4, top line first][entry count:2] and its entries: a decoration [kind 1..15][x][y], or
a level header (templates 38..44 story, 45 tower) [0][max tilt x3][speed %:2][score %:2]
[seconds:2][row count] rows [template][platform type, +10 powerup][angle 0..127][mirrored],
then per difficulty [event count] events [type][message][0][row][param 1][param 2].
r/1245210, read by BoardScreen.getX/getY: [offset:2] per id, then records [0][x:2][y:2].
"""
import os

RES_DIR = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'r')
TEMPLATE_COUNT = 46

# Row templates: (tile lines, [(decoration kind, tile x, tile y)]).  Value 0 is the floor line.
# 0..7 story rows (11 columns, 4 is the goal), 8..11 tower rows (13 columns, 2 or 4 lines).
ROW_TEMPLATES = {
    0: (['12121212121', '21342124321', '00000000000'], []),
    1: (['33133133133', '14241424142', '00000000000'], []),
    2: (['21212121212', '00000000000'], []),
    3: (['12121212121', '24312134213', '21212121212', '00000000000'], []),
    4: (['11111111111', '11111111111', '00000000000'], []),
    5: (['13131313131', '21212121212', '00000000000'], [(1, 1, 1), (2, 5, 0), (3, 9, 1), (4, 3, 1)]),
    6: (['24242424242', '12121212121', '31313131313', '00000000000'],
        [(5, 2, 1), (6, 8, 2), (7, 5, 0), (8, 0, 2)]),
    7: (['41414141414', '23232323232', '00000000000'], [(9, 2, 0), (10, 6, 1), (11, 9, 0), (12, 4, 1)]),
    8: (['1212121212121', '0000000000000'], []),
    9: (['1212121212121', '2341232143212', '2121212121212', '0000000000000'], []),
    10: (['3131313131313', '2121212121212', '1414141414141', '0000000000000'], [(13, 2, 1), (14, 9, 2)]),
    11: (['4242424242424', '0000000000000'], [(15, 6, 0)]),
}
STORY_GOAL = 4
STORY_BY_LINES = {2: [2], 3: [0, 5, 1, 7], 4: [3, 6]}  # row templates by line count
TOWER_BY_LINES = {2: [8, 11], 4: [9, 10]}

EVENTS = {  # name: (type, message, param 1, param 2)
    'wind_l': (0, 0, 0, 0),
    'wind_r': (0, 1, 1, 0),
    'rings': (1, 2, 0, 0),
    'wobble': (2, 3, 150, 0),
    'speed': (3, 4, 125, 120),
    'calm': (4, 5, 0, 0),
    'half': (5, 6, 0, 0),
    'last': (5, 7, 0, 0),
}

# Story levels, templates 38..44.  Rows: platform type, 'p' a powerup row, 'G' the goal (type 4).
# Events per difficulty, spread over the rows.  Tile 0's difficulty 0 list stays empty: the intro
# loads template 38 before Board.wheelEnabled exists.
STORY_LEVELS = [
    dict(rows='0 0 1 3 0 1p 2 3 0 2 3p 1 2 G', score=250,
         events=[[], ['wind_l', 'calm'], ['wind_l', 'rings', 'wobble']]),
    dict(rows='0 1 1 0 3 2 0p 1 3 0 2 3 1p 2 G', score=250,
         events=[['rings'], ['rings', 'calm'], ['rings', 'wind_r', 'speed']]),
    dict(rows='0 2 0 3 1 2p 3 0 3 2 1 0p 2 1 G', score=250,
         events=[['wobble'], ['wobble', 'half'], ['wobble', 'wind_l', 'rings']]),
    dict(rows='0 3 3 1 0 2 3p 0 1 2 0 3 1 1p 2 3 G', score=450,
         events=[['speed'], ['speed', 'wind_r'], ['speed', 'wobble', 'rings']]),
    dict(rows='0 1 0 1 3 3 2p 0 2 1 3 2 0p 3 1 G', score=450,
         events=[['wind_r'], ['wind_r', 'speed'], ['wind_r', 'rings', 'wobble']]),
    dict(rows='0 1 2 3 0 1p 2 1 3 0 0 2 3p 1 2 3 0 G', score=550,
         events=[['rings'], ['speed', 'rings'], ['wind_l', 'speed', 'rings', 'last']]),
    dict(rows='0 3 1 0 2 0 3p 2 1 1 0 3 2 0p 1 2 3 0 G', score=550,
         events=[['wobble'], ['wobble', 'wind_r'], ['wobble', 'speed', 'wind_l', 'last']]),
]
STORY_TILT = (24, 32, 40)  # max tilt in degrees per difficulty
TOWER_TILT = (30, 36, 42)
SECONDS_PER_ROW = 4

TOWER_ROWS = 64
TOWER_PATTERN = [0, 1, 3, 2, 0, 3, 1, 2, 1, 3]
TOWER_EVENTS = [(5, 'wind_l'), (10, 'calm'), (15, 'rings'), (20, 'wobble'), (25, 'speed'),
                (30, 'wind_r'), (35, 'calm'), (40, 'rings'), (45, 'speed'), (50, 'wobble'),
                (55, 'wind_l'), (60, 'last')]

MAP_POINTS = {  # id: (x, y) on the 675x450 map; 28..30 are cloud rows (only y is read)
    0: (0, 0), 1: (110, 120), 2: (565, 110), 10: (338, 60), 11: (338, 425),
    3: (70, 395), 4: (160, 410), 5: (250, 418), 6: (425, 418), 7: (515, 410), 8: (605, 395),
    9: (640, 320),
    21: (150, 300), 16: (338, 185), 23: (525, 300),  # the three stages
    12: (85, 235),
    15: (255, 135), 17: (420, 135), 18: (270, 250), 22: (405, 250), 19: (338, 100),
    31: (460, 245), 20: (590, 245), 25: (465, 355), 13: (600, 355), 14: (525, 215),
    24: (640, 280), 32: (420, 330), 26: (560, 385), 27: (620, 185), 33: (495, 170),
    34: (40, 60),
    28: (0, 35), 29: (0, 75), 30: (0, 115),
}


def u16(v):
    return [v >> 8, v & 0xff]


def level_entry(tilt, score, rows, event_lists):
    """rows: (template, type, powerup, angle, mirrored); event_lists: 3 lists of (row, name)."""
    out = [0, *tilt] + u16(100) + u16(score) + u16(len(rows) * SECONDS_PER_ROW) + [len(rows)]
    for template, ptype, power, angle, mirrored in rows:
        out += [template, ptype + (10 if power else 0), angle, int(mirrored)]
    for events in event_lists:
        out.append(len(events))
        for row, name in events:
            etype, msg, p1, p2 = EVENTS[name]
            out += [etype, msg, 0, row, p1, p2]
    return out


def story_level(tile, spec):
    tokens = spec['rows'].split()
    n = len(tokens)
    counters = {2: 0, 3: 0, 4: 0}
    rows = []
    for r, tok in enumerate(tokens):
        if tok == 'G':
            rows.append((STORY_GOAL, 4, False, 64, False))
            continue
        nxt = tokens[r + 1]
        lines = [3, 2, 3, 4, 3, 4][r % 6]
        if tok[0] == '2' or nxt == 'G':  # swing rows and the row under the goal: 3 lines
            lines = 3
        elif nxt[0] == '2':  # the row under a swing: at most 3
            lines = min(lines, 3)
        choices = STORY_BY_LINES[lines]
        template = choices[counters[lines] % len(choices)]
        counters[lines] += 1
        angle = (37 * r + 23 * tile) % 128
        rows.append((template, int(tok[0]), tok.endswith('p'), angle, (r + tile) % 2 == 1))
    events = []
    for names in spec['events']:
        at = [max(2, min(n - 2, (k + 1) * n // (len(names) + 1))) for k in range(len(names))]
        events.append(list(zip(at, names)))
    return level_entry(STORY_TILT, spec['score'], rows, events)


def tower_level():
    types = [TOWER_PATTERN[r % len(TOWER_PATTERN)] for r in range(TOWER_ROWS)]
    types[0] = types[-1] = 0
    counters = {2: 0, 4: 0}
    rows = []
    for r, ptype in enumerate(types):
        nxt = types[r + 1] if r + 1 < TOWER_ROWS else None
        if ptype == 2:
            lines = 4  # the swing seat hangs 63 px under the row top
        elif nxt == 2:
            lines = 2
        else:
            lines = 4 if r % 3 == 1 else 2
        choices = TOWER_BY_LINES[lines]
        template = choices[(counters[lines] // 2) % len(choices)]
        counters[lines] += 1
        if r == TOWER_ROWS - 1:
            rows.append((template, 4, False, 64, False))
        else:
            # angles 69..87 stop the platform 10..50 px left of its row's centre, within reach
            rows.append((template, ptype, r % 7 == 3, 69 + (r * 7) % 19, r % 2 == 1))
    return level_entry(TOWER_TILT, 100, rows, [TOWER_EVENTS] * 3)


def level_file():
    out = [TEMPLATE_COUNT, 0, 0, 0, 0]
    for t in range(TEMPLATE_COUNT):
        lines, entries = [], []
        if t in ROW_TEMPLATES:
            lines, decor = ROW_TEMPLATES[t]
            entries = [list(d) for d in decor]
        elif 38 <= t <= 44:
            entries = [story_level(t - 38, STORY_LEVELS[t - 38])]
        elif t == 45:
            entries = [tower_level()]
        out += [len(lines[0]) if lines else 0, len(lines)] + [int(c) for line in lines for c in line]
        out += u16(len(entries)) + [b for e in entries for b in e]
    return bytes(out)


def map_points():
    ids = range(len(MAP_POINTS))
    out = [b for i in ids for b in u16(2 * len(ids) + 5 * i)]
    for i in ids:
        x, y = MAP_POINTS[i]
        out += [0] + u16(x & 0xffff) + u16(y & 0xffff)
    return bytes(out)


def main():
    os.makedirs(RES_DIR, exist_ok=True)
    for name, data in (('65536', level_file()), ('1245210', map_points())):
        with open(os.path.join(RES_DIR, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()
