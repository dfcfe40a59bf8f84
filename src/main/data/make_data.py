#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources: "/h" (the entry index), "/g" (effect
sequences and load groups) and the archive "a" (strings, placeholder frame sets, sounds, the shared
definitions and the levels). Layouts as GameState.loadLevel and ResourceCache read them.

Run: python3 src/main/data/make_data.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'resources')


def u8(v):
    assert 0 <= v <= 255, v
    return struct.pack('>B', v)


def s8(v):
    assert -128 <= v <= 127, v
    return struct.pack('>b', v)


def s16(v):
    assert -32768 <= v <= 32767, v
    return struct.pack('>h', v)


def u16(v):
    assert 0 <= v <= 65535, v
    return struct.pack('>H', v)


def s32(v):
    return struct.pack('>i', v)


def utf(s):
    b = s.encode('utf-8')
    return u16(len(b)) + b


# ---- strings (entry 0) ------------------------------------------------------------------------
STRINGS = [''] * 143
STRINGS[0:15] = ['Play', 'Tutorial', 'Language', 'Exit', 'Resume', 'Quit to the main menu',
                 'Paused', 'Choose a level', 'Level %1', 'Game over: no lives left.',
                 'Game over: the car was destroyed.', 'OK', 'Back', 'Loading', 'Score: %1']
STRINGS[49:54] = ['New special shot: homing missiles.', 'New special shot: the lobbed bomb.',
                  'New special shot: the burst.', 'New special shot: the column.',
                  'New special shot: the swarm.']
STRINGS[55] = 'Level complete.'
STRINGS[58:78] = [
    'Welcome! Your job is to keep the car safe while it drives up the road.',  # 58 step 0
    'Use the direction keys to move.',  # 59 step 1
    'Hold a direction key to move.',  # 60 step 1 again
    'The car drives on by itself. Stay close to it.',  # 61 step 2
    'A unit is coming. Stand in the way of its shots to stop them.',  # 62 step 3
    'Stand between the unit and the car to catch its shots.',  # 63 step 3 again
    'Enemies attack the car. Your gun fires at them by itself.',  # 64 step 4
    'Good.',  # 65 step 5
    'An enemy! Shoot it down.',  # 66 step 6
    'It dropped an orb.',  # 67 step 7
    'Orbs give you points.',  # 68 step 8
    'Pick up the orb.',  # 69 step 9
    'Your gun fires by itself. Hold 5 to charge a special shot, then let go.',  # 70 step 10
    'Hold 5, then release it to fire the special shot.',  # 71 step 10 again
    'Walk over the gun to take it.',  # 72 step 11
    'Pick up the new gun.',  # 73 step 11 again
    'Destroy the enemy before it reaches the car.',  # 74 step 12
    'Well done.',  # 75 step 13
    'Two enemies! Press 0 to set off a bomb.',  # 76 step 14
    'Try again: press 0 for a bomb.',  # 77 step 14 again
]
STRINGS[78] = 'Tutorial complete.'
STRINGS[79] = 'Rank up! Your shots are stronger now.'
for i, s in enumerate(STRINGS):
    if i not in (8, 14):
        assert '%' not in s, i


def entry_strings():
    index = b''.join(utf('Language %d' % (k + 1)) + s32(0) for k in range(6))
    return index + b''.join(utf(s) for s in STRINGS)


# ---- frame sets (entries 1..41): blank flat-colour placeholders ---------------------------------
def png(w, h, rgb):
    raw = b''.join(b'\x00' + bytes(rgb) * w for _ in range(h))

    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def frame_set(first, last, rgb, default, special):
    """default = (w, h, ax, ay); special = {frame: (w, h, ax, ay)}. Every frame at src 0,0 of one
    image as large as the largest frame."""
    table = b''
    mw = mh = 1
    for f in range(first, last):
        w, h, ax, ay = special.get(f, default)
        table += s16(0) + s16(0) + s16(w) + s16(h) + s16(ax) + s16(ay)
        mw, mh = max(mw, w), max(mh, h)
    assert 0 <= first < last <= 487
    return s16(first) + s16(last) + table + b'\x00' * 8 + png(mw, mh, rgb)


FX = {309: (3, 3, 1, 1), 311: (4, 15, 0, 7), 323: (8, 10, 4, 10), 331: (18, 18, 9, 9),
      355: (8, 8, 4, 4), 356: (8, 8, 4, 4), 357: (16, 16, 8, 8), 390: (18, 18, 9, 9)}
for f in range(327, 331):
    FX[f] = (4, 4, 2, 2)
for f in range(378, 390):
    FX[f] = (6, 6, 3, 3)
FRAME_SETS = {
    1: (0, 1, (96, 96, 96), (18, 18, 0, 0), {}),  # tile 0: floor
    6: (1, 2, (100, 60, 20), (18, 18, 0, 0), {}),  # tile 1: wall (class 3)
    7: (2, 3, (170, 160, 60), (18, 18, 0, 0), {}),  # tile 2: low block (class 1)
    8: (3, 100, (30, 110, 40), (18, 18, 0, 0), {}),  # tile 3 on: cover (class 2)
    2: (100, 127, (220, 220, 220), (16, 16, 0, 0), {103: (16, 12, 0, 0)}),  # menu and soft keys
    3: (127, 155, (40, 90, 230), (18, 18, 9, 9), {}),  # player and car
    4: (155, 300, (220, 40, 40), (18, 18, 9, 9), {155: (36, 18, 18, 9), 279: (16, 16, 8, 8)}),
    5: (300, 400, (240, 200, 40), (18, 18, 9, 9), FX),  # effects, particles, pickups
    9: (400, 487, (160, 40, 200), (36, 36, 18, 18),
        {411: (48, 32, 24, 16), 412: (38, 16, 0, 8), 436: (36, 36, 18, 18)}),  # bosses
}
SEQUENCES = [[332 + 2 * k, 333 + 2 * k] for k in range(8)]
GROUP0 = [0, 2]
GROUP1 = [1, 3, 4, 5, 6, 7, 8, 9]


# ---- sounds (47 car lost / out of lives, 49 level complete): silent WAV ------------------------
def silent_wav(n=1600):
    data = b'\x80' * n
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 8000, 1, 8)
    return (b'RIFF' + struct.pack('<I', 36 + n) + b'WAVE' + b'fmt ' + struct.pack('<I', 16) + fmt
            + b'data' + struct.pack('<I', n) + data)


# ---- shared definitions (entry 50) --------------------------------------------------------------
HEADER_MAX = 99
TILE_CLASS = {1: 3, 2: 1, 3: 2}  # tile id -> class; 0 floor, 3 wall, 1 car+shot block, 2 car block
# Layers (shot patterns): list of (target, delay in 100 ms); 8 aims at the player.
LAYERS = [[(8, 20)], [(4, 25), (4, 30)], [(3, 20), (5, 20), (8, 30)]]
# Paths: (flag, [(x%, y%)...]); flag 1 = absolute y; one part = static.
PATHS = [(0, [(50, 0), (50, 50), (50, 100)]),  # 0 from the top, down the middle
         (0, [(30, 20)]),  # 1 static
         (0, [(0, 30), (50, 40), (100, 50)]),  # 2 from the left
         (0, [(100, 30), (50, 40), (0, 50)]),  # 3 from the right
         (0, [(20, 0), (80, 30), (20, 60), (80, 90)])]  # 4 zigzag from the top
# Enemy types: (kind, launcher, path, layer, energy, speed byte (x10, capped at 120)).
TYPES = [(0, 0, 0, 0, 2, 5),  # 0 plain
         (1, 0, 2, 0, 2, 6),  # 1 from the left
         (2, 0, 3, 1, 3, 6),  # 2 from the right
         (3, 1, 1, 0, 4, 0),  # 3 static launcher carrier
         (4, 0, 4, 2, 6, 8),  # 4 zigzag gunner
         (7, 0, 0, 1, 4, 7),  # 5 kind 7 (immune to special 1 on level 9)
         (8, 1, 1, 2, 8, 0)]  # 6 heavy launcher carrier


def entry_defs():
    b = u8(HEADER_MAX) + u8(len(TILE_CLASS))
    for t in sorted(TILE_CLASS):
        b += u8(t) + s8(TILE_CLASS[t])
    b += s8(len(LAYERS))
    for layer in LAYERS:
        b += s8(len(layer)) + b''.join(s8(t) + s8(d) for t, d in layer)
    b += s8(len(PATHS))
    for flag, parts in PATHS:
        b += s8(flag) + s8(len(parts)) + b''.join(s8(x) + s8(y) for x, y in parts)
    b += u8(len(TYPES))
    for t in TYPES:
        b += s8(t[0]) + s8(t[1]) + s8(t[2]) + s8(t[3]) + u8(t[4]) + s8(t[5])
    return b


# ---- levels (entries 51..63, tutorial 48) -------------------------------------------------------
# Row templates: (class, kind, flag, 8 tile ids). kind = the section row type the template
# serves; flag 1 = a two-row piece whose second row is the next template. Columns 3 and 4 stay
# floor, so every row keeps a class-0 column and the car's way is open.
TEMPLATES = [
    (0, 0, 0, [0, 0, 0, 0, 0, 0, 0, 0]),  # 0 open
    (0, 0, 0, [0, 0, 3, 0, 0, 0, 0, 0]),  # 1 cover left
    (0, 0, 0, [0, 0, 0, 0, 0, 3, 3, 0]),  # 2 cover right
    (0, 0, 1, [0, 3, 3, 0, 0, 0, 0, 0]),  # 3 two-row piece, first row
    (0, 0, 0, [0, 3, 0, 0, 0, 0, 0, 0]),  # 4 its second row
    (0, 1, 0, [0, 2, 0, 0, 0, 0, 2, 0]),  # 5 low blocks
    (0, 1, 0, [2, 0, 0, 0, 0, 0, 0, 2]),  # 6 low blocks at the edges
    (0, 2, 0, [1, 0, 0, 0, 0, 0, 0, 1]),  # 7 walled
    (0, 2, 0, [1, 0, 2, 0, 0, 3, 0, 1]),  # 8 walled with blocks
    (0, -1, 0, [2, 2, 0, 0, 0, 0, 2, 2]),  # 9 start line (pattern only)
]
RANGE_ENDS = [5, 7, 9]  # groups of templates: [0,5) [5,7) [7,9)
GROUP_OF_TYPE = {0: 0, 1: 1, 2: 2}


def section(height, row_type, chance=50, enemies=(), projectiles=(), obstacles=(), index=None):
    """enemies: (type, respawns); projectiles: (kind, placement, param); obstacles: (type, dir,
    amount). rowIndex is the template group for row types 0..2, the template for -1."""
    if index is None:
        index = GROUP_OF_TYPE[row_type] if row_type != -1 else 0
    return dict(h=height, type=row_type, index=index, chance=chance, enemies=list(enemies),
                proj=list(projectiles), obst=list(obstacles))


def level(mode, sections, patterns=(), layout=None, payload=b''):
    """Sections are listed top first."""
    frame_count = sum(s['h'] for s in sections)
    n_enemies = sum(len(s['enemies']) for s in sections)
    n_proj = sum(len(s['proj']) for s in sections)
    n_obst = sum(a if t == 1 else 1 for s in sections for t, d, a in s['obst'])
    b = s8(mode) + u16(len(TEMPLATES))
    for c, k, f, codes in TEMPLATES:
        b += s8(c) + s8(k) + s8(f) + b''.join(s8(x) for x in codes)
    b += s8(len(sections)) + u16(frame_count)
    b += s8(len(RANGE_ENDS)) + b''.join(u16(x) for x in RANGE_ENDS)
    b += s8(len(patterns))
    for p in patterns:
        b += s8(len(p)) + b''.join(u16(r) + u16(t) for r, t in p)
    if mode != 2:
        b += u16(n_enemies) + s8(n_proj)
    else:
        b += s8(n_proj)
    b += s8(n_obst)
    for s in sections:
        b += s8(s['h']) + s8(s['type']) + s8(s['index'])
        if s['type'] != -1:
            b += s8(s['chance'])
        if mode != 2:
            b += s8(len(s['enemies'])) + b''.join(u8(t) + s8(r) for t, r in s['enemies'])
        b += s8(len(s['proj'])) + b''.join(s8(k) + s8(p) + s8(a) for k, p, a in s['proj'])
        b += s8(len(s['obst'])) + b''.join(s8(t) + s8(d) + s8(a) for t, d, a in s['obst'])
    if mode == 2:
        b += s8(layout) + payload
    check_level(mode, sections, patterns, layout, frame_count, len(b))
    return b


FRAME_DURATIONS = {28: 4, 29: 6, 30: 4, 31: 6}
BLOCKED = {28: 2, 29: 2, 30: 3, 31: 2}


def boss(layout, x, y, energy, speed, durations, blocked, extra, target_x, target):
    """The payload GameScreen.applySpawnData reads. target = (x, y, w, h, mask, data bytes)."""
    assert len(durations) == FRAME_DURATIONS[layout] and all(d > 0 for d in durations)
    assert len(blocked) == BLOCKED[layout]
    b = s16(x) + s16(y) + u8(energy) + u8(speed)
    b += b''.join(s16(d) for d in durations) + b''.join(s16(v) for v in blocked)
    b += b''.join(s8(e) for e in extra) + s16(target_x)
    tx, ty, tw, th, mask, data = target
    b += s16(tx) + s16(ty) + u8(tw) + u8(th) + s8(mask) + u8(len(data))
    b += b''.join(s8(d) for d in data)
    return b


def check_level(mode, sections, patterns, layout, frame_count, size):
    assert mode in (0, 1, 2, 3)
    assert frame_count % 6 == 0 and frame_count >= 6, frame_count
    assert size < 32768
    rows = 2 * frame_count
    ends = [0] + RANGE_ENDS
    assert ends == sorted(ends) and RANGE_ENDS[-1] <= len(TEMPLATES)
    for c, k, f, codes in TEMPLATES:
        assert all(0 <= x <= HEADER_MAX for x in codes)
        assert any(TILE_CLASS.get(x, 0) == 0 for x in codes)
    for i, (c, k, f, codes) in enumerate(TEMPLATES):
        if f:
            assert i + 1 < len(TEMPLATES)
    for p in patterns:
        assert len(p) <= 63
        for r, t in p:
            assert 0 <= r < rows and 0 <= t < len(TEMPLATES)
    for i, s in enumerate(sections):
        assert 1 <= s['h'] and s['type'] in (-1, 0, 1, 2)
        # A launcher carrier wakes as the view reaches it, and spawnUnit then looks for a free
        # column on the row above the view: in the top section that row can lie off the map,
        # and the search never ends.
        assert i > 0 or all(TYPES[t][1] != 1 for t, r in s['enemies'])
        if s['type'] == -1:
            assert 0 <= s['index'] < len(TEMPLATES)
        else:
            g = s['index']
            assert 0 <= g < len(RANGE_ENDS)
            assert any(TEMPLATES[t][1] == s['type'] for t in range(ends[g], ends[g + 1]))
            assert 0 <= s['chance'] <= 100
        for t, r in s['enemies']:
            assert mode != 2 and 0 <= t < len(TYPES) and 0 <= r
            assert 0 <= TYPES[t][2] < len(PATHS) and 0 <= TYPES[t][3] < len(LAYERS)
        for k, p, a in s['proj']:
            assert k in (0, 1, 2, 3, 7)
            if k in (0, 1):
                assert 0 <= a <= 4
            if k == 7:
                assert mode != 2 and 1 <= a <= len(s['enemies'])
                assert all(TYPES[t][1] != 1 for t, r in s['enemies'][:a])
        for t, d, a in s['obst']:
            assert t in (0, 1, 2, 4, 7)
            if t == 0:
                assert a > 0
    n = sum(len(s['enemies']) for s in sections)
    assert n < 128
    if mode == 2:
        assert layout in (28, 29, 30, 31)
    else:
        assert layout is None


# The play levels 0..12 and the tutorial (13). Entry ids for them:
LEVEL_ENTRIES = list(range(51, 64)) + [48]


def make_levels():
    L = []
    # 0: mode 0, a gentle start.
    L.append(level(0, [
        section(3, 0, 30, enemies=[(0, 0), (0, 0)], projectiles=[(2, 2, 3)]),
        section(3, -1, enemies=[(1, 0)], obstacles=[(7, 0, 0)], index=0),
    ], patterns=[[(10, 9), (11, 9)]]))
    # 1: mode 0, every row type, the gun and special pickups, kind-7 ambush, traps.
    L.append(level(0, [
        section(3, 2, 60, enemies=[(2, 0), (0, 1)], projectiles=[(7, 0, 2)], obstacles=[(4, 1, 0)]),
        section(3, 1, 50, enemies=[(1, 0)], projectiles=[(1, 3, 0)], obstacles=[(0, 0, 2)]),
        section(3, 0, 50, enemies=[(3, 0)], projectiles=[(0, 0, 1), (3, 1, 3)],
                obstacles=[(2, 1, 1)]),
        section(3, -1, enemies=[(0, 0)], obstacles=[(1, 1, 2)], index=0),
    ]))
    # 2: mode 1 (auto-scroll).
    L.append(level(1, [
        section(3, 0, 40, enemies=[(1, 0), (2, 0)], projectiles=[(1, 2, 1)]),
        section(3, 1, 40, enemies=[(0, 1)], obstacles=[(1, 0, 1)]),
    ]))
    # 3: mode 0, obstacles on top.
    L.append(level(0, [
        section(3, 2, 50, enemies=[(4, 0)], obstacles=[(0, 1, 3), (4, 0, 0)]),
        section(3, 0, 50, enemies=[(3, 0), (0, 0)], projectiles=[(0, 1, 2)],
                obstacles=[(2, 0, 2)]),
    ]))
    # 4: mode 2, layout 28.
    L.append(level(2, [section(6, 0, 20, projectiles=[(1, 2, 3)])], layout=28, payload=boss(
        28, 72, 27, 6, 10, [3000, 3000, 1000, 3000], [800, 1200], [55, 80, 100, 125], 72,
        (72, 27, 36, 36, 4, [7, -1, 0]))))
    # 5: mode 0 boss level.
    L.append(level(0, [
        section(3, 2, 50, enemies=[(4, 0), (1, 1)], projectiles=[(3, 2, 2)]),
        section(3, 0, 50, enemies=[(6, 0), (2, 1)], obstacles=[(7, 1, 0)]),
    ]))
    # 6: mode 0.
    L.append(level(0, [
        section(3, 1, 60, enemies=[(4, 0), (2, 0)], projectiles=[(0, 2, 0)], obstacles=[(0, 0, 1)]),
        section(3, 0, 60, enemies=[(0, 1), (1, 0), (3, 0)], projectiles=[(7, 3, 1)]),
    ]))
    # 7: mode 1.
    L.append(level(1, [
        section(3, 2, 50, enemies=[(4, 0)], obstacles=[(4, 1, 0)]),
        section(3, 0, 50, enemies=[(0, 0), (1, 0), (2, 0)], projectiles=[(1, 1, 2)]),
    ]))
    # 8: mode 2, layout 29.
    L.append(level(2, [section(6, 0, 20, projectiles=[(2, 2, 3)])], layout=29, payload=boss(
        29, 72, 30, 8, 200, [3000, 3000, 1500, 100, 3000, 3000], [1000, 2500], [0, 0, 0, 0], 72,
        (72, 30, 36, 36, 8, [3, 1]))))
    # 9: mode 0 with kind-7 enemies.
    L.append(level(0, [
        section(3, 0, 50, enemies=[(5, 0), (5, 1)], projectiles=[(1, 0, 4)]),
        section(3, 2, 50, enemies=[(5, 0), (3, 0)], obstacles=[(2, 1, 0)]),
    ]))
    # 10: mode 2, layout 30.
    L.append(level(2, [section(6, 0, 20, projectiles=[(3, 2, 3)])], layout=30, payload=boss(
        30, 72, 30, 8, 0, [2000, 2000, 3000, 1500], [0, 250, 0], [0, 0, 0, 0], 72,
        (72, 30, 48, 32, 8, [3, 2]))))
    # 11: mode 1 boss level.
    L.append(level(1, [
        section(3, 2, 50, enemies=[(4, 1), (2, 0)], projectiles=[(2, 2, 3)]),
        section(3, 1, 50, enemies=[(6, 0), (1, 0)], obstacles=[(1, 1, 2)]),
    ]))
    # 12: mode 2, the boss arena, layout 31.
    L.append(level(2, [section(6, 0, 20, projectiles=[(1, 2, 2)])], layout=31, payload=boss(
        31, 72, 40, 10, 60, [1000, 1000, 1000, 2000, 1500, 4000], [0, 4], [0, 0, 0, 0], 72,
        (72, 40, 36, 36, 8, [3, 3]))))
    # 13: the tutorial (mode 3): enemies 0..2 in the top section, the gun pickup (not type 3)
    # as projectile 0.
    L.append(level(3, [
        section(3, 0, 0, enemies=[(0, 0), (0, 0), (1, 0)], projectiles=[(0, 2, 1)]),
        section(6, 0, 0),
        section(3, -1, index=0),
    ]))
    return L


# Per level: the tier, the entry and the launcher burst size, for GameScreen's tables.
LEVEL_TIER = [0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 0]
SLOT_COUNTS = [2, 2, 2, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 2]


def main():
    entries = {0: entry_strings()}
    for e, args in FRAME_SETS.items():
        entries[e] = frame_set(*args)
    entries[47] = silent_wav()
    entries[49] = silent_wav()
    entries[50] = entry_defs()
    for e, data in zip(LEVEL_ENTRIES, make_levels()):
        entries[e] = data
    for f in range(487):
        assert sum(1 for a in FRAME_SETS.values() if a[0] <= f < a[1]) == 1, f
    assert all(0 <= f < 487 for s in SEQUENCES for f in s) and all(len(s) >= 1 for s in SEQUENCES)
    assert FX[323][1] > 0  # the beam segments are spaced by its height
    assert TILE_CLASS and max(TILE_CLASS) <= HEADER_MAX
    assert all(GROUP0[i] < GROUP0[i + 1] for i in range(len(GROUP0) - 1))
    assert all(GROUP1[i] < GROUP1[i + 1] for i in range(len(GROUP1) - 1))

    archive = b''
    index = b''
    offsets = {}
    for e in sorted(entries):
        offsets[e] = len(archive)
        archive += entries[e]
    for e in range(64):
        if e in entries:
            index += s32(offsets[e]) + utf('a') + s32(len(entries[e]))
        else:
            index += s32(0) + utf('a') + s32(0)
    g = b''
    for s in SEQUENCES:
        g += s16(len(s)) + b''.join(s16(f) for f in s)
    for grp in (GROUP0, GROUP1):
        g += s16(len(grp)) + b''.join(s16(e) for e in grp)
    os.makedirs(OUT, exist_ok=True)
    for name, data in (('h', index), ('g', g), ('a', archive)):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
    print('levelResourceIds', LEVEL_ENTRIES)
    print('archive', len(archive), 'bytes')


if __name__ == '__main__':
    main()
