#!/usr/bin/env python3
"""Packs the readable sources in data/ into the resources the game reads:
src/main/resources/logo_128_2.png (SmsConfig's settings, not a picture), ma.pak and co.pak,
and the splash logos QQlogo_2.png, sp.png and HKN.png.
Run from anywhere: python3 data/pack.py  (stdlib only)."""
import os, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')
BOM = b'\xef\xbb\xbf'  # Util.decodeUtf8 drops the first char of every text entry


def text(s):
    return BOM + s.encode('utf-8')


def lines(path, comment='#'):
    with open(os.path.join(HERE, path), encoding='utf-8') as f:
        return [l.rstrip() for l in f if l.strip() and not l.startswith(comment)]


def script(path):  # the script reader splits on CR only
    return text('\r\n'.join(lines(path)) + '\r\n')


def table(path, ncols):
    """Rows of ncols numbers, then '|'-separated texts -> (s16 table, name file of key|label pairs)."""
    rows = [[p.strip() for p in l.split('|')] for l in lines(path)]
    data = struct.pack('>H', len(rows))
    names = ''
    for r in rows:
        data += struct.pack('>%dh' % ncols, *map(int, r[0].split()))
        names += r[1] + '|' + r[-1] + '|'  # a single text is both the key and the label
    return data, text(names)


def level(path):
    """The map block enterLevel parses: W H tileW tileH, [ground, object] per cell, events, 1 byte."""
    ls = lines(path, ';')
    events = dict(l.split()[1:] for l in ls if l.startswith('event '))
    grid = [l for l in ls if not l.startswith('event ')]
    tile = {'.': 1, '#': -2, '=': 3, 'B': 4, 'G': 5}  # negative = drawn as abs(), but blocked
    out = struct.pack('>4b', len(grid[0]), len(grid), 16, 16)
    ev = []
    for y, row in enumerate(grid):
        for x, c in enumerate(row):
            out += struct.pack('>2b', tile[c], 0)
            if c in events:  # code = cell index y*W+x, then the script name without '/'
                ev.append(struct.pack('>hB', y * len(row) + x, len(events[c])) + events[c].encode())
    return out + struct.pack('>b', len(ev)) + b''.join(ev) + b'\0'


def png(w, h, colours, cw=0, ch=0, edge=True):
    """Palette PNG cut in cw x ch cells, cell k filled with colours[k % n], with a darker 1 px edge."""
    cw, ch, n = cw or w, ch or h, len(colours)
    pal = b''.join(struct.pack('>I', c)[1:] for c in colours)
    pal += b''.join(struct.pack('>I', c >> 1 & 0x7f7f7f)[1:] for c in colours)
    raw = b''.join(b'\0' + bytes((y // ch * (w // cw) + x // cw) % n
                                 + n * (edge and (x % cw in (0, cw - 1) or y % ch in (0, ch - 1)))
                                 for x in range(w)) for y in range(h))

    def chunk(kind, d):
        return struct.pack('>I', len(d)) + kind + d + struct.pack('>I', zlib.crc32(kind + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>2I5B', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', pal) + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def midi(notes):
    """Type-0 MIDI, 96 ticks a beat, one eighth note per entry, then end of track."""
    trk = b''.join(bytes((0, 0x90, n, 80, 48, 0x80, n, 0)) for n in notes) + b'\0\xff\x2f\0'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(trk)) + trk)


def pak(entries):
    """PackedArchive: total, names size, count; per entry u32 size + name (no '/') + CR; data."""
    names = data = b''
    for name, d in entries:
        assert len(d) <= 32767, name  # sizes are kept as a short
        names += struct.pack('>I', len(d)) + name.encode() + b'\r'
        data += d
    return struct.pack('>3I', 12 + len(names) + len(data), len(names), len(entries)) + names + data


# SmsConfig fields 0..13
SMS = ['10658', ':8888',          # 0,1 gateway 0 id and port: "sms://" + id + port
       '', '',                    # 2,3 gateway 1 (empty: gateway 0 is used)
       '2元',                     # 4 price, shown on every SMS screen and after the help text
       'RPG', '01', 'A',          # 5,6,7 message = prefix + product id + postfix
       'true', 'true',            # 8,9 splash logos /sp.png and /HKN.png, 10 frames each
       'false', '', '',           # 10,11,12 title-menu link entry, its name and URL (off)
       'Test data: one map and placeholder art.']  # 13 about page


def sms_blob():
    s = ('%d#' % len(SMS) + ''.join(f + '\\n' for f in SMS)).encode('utf-8')  # '\n' = backslash, n
    s = struct.pack('>H', len(s)) + s                           # DataOutput.writeUTF
    return b'\0' * 4 + b''.join(b'\xff' + s[i:i + 8] for i in range(0, len(s), 8))  # LZSS literals


BLUE, GREEN, RED = 0x3060ff, 0x30c060, 0xe03030  # Yue, Liu, Hongye


def hero(c):
    return png(132, 39, [c], 22, 39)  # 6 frames of 22 x 39 (g.spr columns 9, 10)


arm, ars = table('items.txt', 10)
spr, sps = table('actors.txt', 18)
ski, sks = table('skills.txt', 6)
ma = [('g.arm', arm), ('g.ars', ars), ('g.spr', spr), ('g.sps', sps), ('g.ski', ski), ('g.sks', sks),
      ('me.i', png(240, 320, [0x203060], edge=False)),  # title background
      ('ad.i', png(8, 8, [0xffffff])),                   # menu pointer
      ('m1.map', level('ma/m1.map.txt')),
      ('t.i', png(80, 16, [0x40a040, 0x808080, 0xc0a060, 0xc03030, 0xe0c020], 16, 16))]  # tiles 1..5
ma += [(n, script('ma/' + n)) for n in ('m1.s', 'elder.s', 'liu.s', 'hongye.s', 'fight.s', 'gate.s', '5to9.s')]

co = [('bg.o', midi([60, 64, 67, 72, 67, 64, 62, 65, 69, 72, 69, 65]))]
co += [(n, script('co/' + n)) for n in ('var.s', 'start.s', 'end.s', 'notime.s')]
co += [('al.i', png(8, 8, [0xffff00])),                  # alert mark over actors
       ('kuang.i', png(20, 17, [0x806040])),             # HUD frame behind the leader icon
       ('biao.i', png(51, 17, [0xff8000], 17, 17)),      # 3 marks of 17 x 17
       ('role.i', png(54, 15, [BLUE, GREEN, RED], 18, 15)),  # hero icons 18 x 15
       ('r.i', png(24, 24, [0x304080], 8, 8, False)),    # 9 panel pieces of 8 x 8
       ('ad.i', png(8, 8, [0xffffff])),                  # marker over the selected unit
       ('r0.i', hero(BLUE)), ('r1.i', hero(GREEN)), ('r2.i', hero(RED)),  # loading icons, hero frames
       ('Yue', hero(BLUE)), ('Liu', hero(GREEN)), ('Hongye', hero(RED)),  # g.sps actor images
       ('Elder', png(66, 39, [0xa060c0], 22, 39)),       # 3 frames of 22 x 39
       ('Wolf', png(24, 24, [0xa07040])), ('Bandit', png(32, 32, [0x602020])),  # 1 frame each
       ('rrr0.i', png(258, 47, [BLUE], 43, 47)),         # special mode 0 frames 43 x 47
       ('small.i', png(60, 12, [GREEN], 10, 12)),        # special mode 1 frames 10 x 12
       ('la.i', png(8, 32, [0x806040])),                 # game menu side bars
       ('i.i', png(120, 24, [0xc0c040], 24, 24)),        # 5 game menu icons 24 x 24
       ('ib.i', png(160, 32, [0x4080c0], 32, 32)),       # 5 selected-icon frames 32 x 32
       ('mo.i', png(14, 10, [0xe0c020])), ('st.i', png(20, 84, [0x808080])),  # status screen
       ('p.i', png(40, 40, [0x404040])), ('ar.i', png(8, 8, [0xffffff])),
       ('num.i', png(66, 8, [0xffffff], 6, 8)),          # digits 0-9 and '/', 6 x 8 each
       ('arm.i', png(128, 64, [0xc08040], 16, 16)),      # 32 item icons 16 x 16 (ids 0..30)
       ('fight.i', png(80, 15, [0xc04040], 16, 15)),     # 5 battle commands 16 x 15
       ('hp.i', png(20, 10, [0x202020]))]                # frame of the three 18 px lane bars
co += [(n + '.i', png(16, 16, [0xffffff])) for n in ('a1', 'a2', 'a3')]  # attack bubbles
co += [(n + '.i', png(16, 16, [0xff80ff])) for n in
       'mg00 mg01 mg02 mg11 mg12 mg41 mg42 mg5 mgh1 mgh2 mg6 mg7 mg71 mg81 mg82 mg9'.split()]
co += [(n + '.i', png(4, 4, [c])) for n, c in (('h1', 0x80ff80), ('h2', 0x80ff80), ('b1', 0xff8040),
       ('b2', 0xff8040), ('b3', 0xff8040), ('rain1', 0x8080ff), ('rain2', 0x8080ff),
       ('snow1', 0xffffff), ('snow2', 0xffffff))]       # particles and weather

os.makedirs(OUT, exist_ok=True)
logos = [(n, png(120, 60, [c], edge=False))            # blank splash logos at the JAR root
         for n, c in (('QQlogo_2.png', 0x2080e0), ('sp.png', 0xe08020), ('HKN.png', 0x20a040))]
for name, blob in [('logo_128_2.png', sms_blob()), ('ma.pak', pak(ma)), ('co.pak', pak(co))] + logos:
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(blob)
    print(name, len(blob))
