#!/usr/bin/env python3
"""Generates the placeholder resources of the Porseman MIDlet under src/main/resources.

Everything is a stand-in: flat one-colour PNGs, block glyph fonts and a small generated book.
Text is written as glyph-code bytes only (see FontRenderer/PageLayout for the font formats and
DataReader/ResourceLoader/ResourceIndexMerger for the data formats). Run: python3 make_resources.py
"""
import os
import random
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
SEP, END = 0xDF, 0xF6           # word gap (-33) and line/entry end (-10)
BLANK = {223, 224, 246, 120} | set(range(233, 241))   # glyph cells left empty in every font


def write(path, data):
    full = os.path.join(ROOT, path.lstrip('/'))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(bytes(data))


def shorts(values):
    return b''.join(struct.pack('>h', v) for v in values)


# ---------------------------------------------------------------- PNG
def png(path, w, h, rows, alpha=False):
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    raw = b''.join(b'\0' + r for r in rows)
    write(path, b'\x89PNG\r\n\x1a\n'
          + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6 if alpha else 2, 0, 0, 0))
          + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def flat(path, w, h, rgb):
    png(path, w, h, [rgb.to_bytes(3, 'big') * w] * h)


def strip(path, cell, height, rgb):
    """256 glyph cells: a solid block one pixel narrower than its cell, 2 px margins top/bottom."""
    clear, ink = bytes(4), rgb.to_bytes(3, 'big') + b'\xff'
    ink_row = b''.join(clear * cell if c in BLANK else ink * (cell - 1) + clear for c in range(256))
    empty = clear * (256 * cell)
    png(path, 256 * cell, height, [empty] * 2 + [ink_row] * (height - 4) + [empty] * 2, alpha=True)


# ---------------------------------------------------------------- images (section 2 of resources.md)
HEAD, BACK, WHEEL, FRAME, WHITE = 0x5ABBFF, 0xEEF4FA, 0xC8DCF0, 0x88AADD, 0xFFFFFF
POPUP, GREY, ROW, MARK, ARROW = 0xF0F0F0, 0x808080, 0x80B0FF, 0x404040, 0x204080
IMAGES = [  # (paths, width, height, colour); "b" variants share the plain size
    (['/mth.fh/mth.hs', '/mth.fh/mth.hsb', '/mth.fh/mth.fs', '/mth.fh/mth.fsb'], 20, 30, HEAD),
    (['/mth.fh/mth.ht', '/mth.fh/mth.htb', '/mth.fh/mth.ft', '/mth.fh/mth.ftb'], 8, 30, HEAD),
    (['/mth.fh/mth.ar'], 20, 10, ARROW),
    (['/mth.cn/mth.bgt', '/mth.cn/mth.hs', '/mth.cn/mth.hb', '/mth.mm/mth.bg'], 16, 16, BACK),
    (['/mth.mm/mth.ics', '/mth.mm/mth.icb'], 40, 270, WHEEL),
    (['/mth.mm/mth.rgs', '/mth.mm/mth.rgb'], 60, 30, WHEEL),
    (['/mth.mm/mth.ses', '/mth.mm/mth.seb'], 100, 100, FRAME),
    (['/mth.mm/mth.ic/mth.ic%d' % i for i in range(1, 10)]
     + ['/mth.mm/mth.ic/mth.icb%d' % i for i in range(1, 10)], 64, 64, WHITE),
    (['/mth.mm/mth.tx/mth.tx%d' % i for i in range(1, 10)], 85, 20, WHITE),
    (['/mth.mm/mth.tx/mth.txb%d' % i for i in range(1, 10)], 104, 24, WHITE),
    (['/mth.mm/mth.txr'], 20, 20, WHITE),
    (['/mth.cn/mth.kp'], 24, 16, GREY),
    (['/mth.cn/mth.blt', '/mth.cn/mth.bltb'], 8, 16, MARK),
    (['/mth.mm/mth.ch', '/mth.mm/mth.chb'], 10, 20, MARK),
    (['/mth.cn/mth.oct', '/mth.cn/mth.octb'], 4, 20, ROW),
    (['/mth.cn/mth.osd', '/mth.cn/mth.osdb'], 8, 20, ROW),
    (['/mth.cn/mth.tbt', '/mth.cn/mth.tbtb'], 8, 24, WHITE),
    (['/mth.al/mth.cr'], 16, 16, GREY),
    (['/mth.al/mth.lr'], 16, 8, POPUP),
    (['/mth.al/mth.ud'], 8, 16, POPUP),
    (['/mth.al/mth.ai', '/mth.al/mth.ii'], 24, 24, POPUP),
    (['/mth.sp/mth.sp1'], 120, 120, 0x5ABBFF),
    (['/mth.sp/mth.sp2'], 120, 120, 0x59BBFF),
]

# ---------------------------------------------------------------- fonts
TITLE = [(14, 8), (18, 10)]                                  # (size, cell width) per title font
TEXT = [(16, 14, 0, 7), (20, 18, 0, 9), (24, 22, 0, 11), (28, 26, 0, 13)]  # glyphH,rowH,adjust,cell


def fonts():
    write('/mth.fo/mth.tf/mth.set', [len(TITLE)] + sum(([s, 0, 0] for s, _ in TITLE), []))
    write('/mth.fo/mth.tf/mth.info', b''.join(shorts(i * w for i in range(256)) for _, w in TITLE))
    for f, (size, w) in enumerate(TITLE, 1):
        strip('/mth.fo/mth.tf/mth.tf%d' % f, w, size, 0x202020)
    write('/mth.fo/mth.nf/mth.set', [len(TEXT)] + sum((list(t[:3]) for t in TEXT), []))
    write('/mth.fo/mth.nf/mth.info', b''.join(shorts(i * t[3] for i in range(256)) for t in TEXT))
    write('/mth.fo/mth.nf/mth.erab', bytes(2048))
    for f, (gh, _, _, w) in enumerate(TEXT, 1):
        strip('/mth.fo/mth.nf/mth.nf%d' % f, w, gh, 0x202020)
        strip('/mth.fo/mth.nf/mth.nf%d%d' % (f, f), w, gh, 0xC03030)


# ---------------------------------------------------------------- book and index
ITEMS = 15
# Letters: the codes of the virtual keypad's first layout, which Config.primaryKeyMap types too.
ALPHABET = [74, 70, 42, 96, 93, 89, 85, 28, 56, 52, 7, 48, 67, 65, 30, 35, 108, 0, 4, 23, 20, 100,
            104, 82, 78, 61, 12, 59, 10, 116, 26, 63, 38]
W1, W2, W3, W4 = [28, 7, 65], [108, 23, 104], [12, 116, 56], [48, 0, 20]
PLANTED = {('q', 2): [W1], ('q', 7): [W1], ('a', 3): [W2], ('a', 9): [W2],
           ('q', 4): [W3, W4], ('q', 5): [W3], ('q', 6): [W4]}
GROUPS = [(1, 3), (4, 5)] + [(n, n) for n in range(6, 16)]   # info.gr: 12 categories
KEYWORDS = [([30, 82, 59], [2, 7]), ([30, 82], [4]), ([67, 35, 100], [1, 3, 5]),
            ([61, 10, 26, 63], [10, 11, 12, 13]), ([52, 4], [15]), ([78, 38, 96], [6, 8])]
# The 12 category labels, byte for byte from MainCanvas.initMenuItems().
NAMES = [
    [98, 13, 34, 23, -33, 26, -33, 54, 11, 32, 43, -33, -57, -73, -70, -71, -58],
    [0, 54, 103, 1, 20, -33, -57, -67, -75, -74, -73, -58],
    [18, 110, 66, 95, 113, -33, 0, 54, 103, 1, 20, -33, -57, -67, -66, -58],
    [102, 110, 1, 20, -33, 26, -33, 10, 32, 112, -33, 3, 64, 26, 29, 31, -33, -57, -74, -69, -67, -58],
    [21, 114, 11, 26, 32, 41, -33, -57, -72, -69, -58],
    [5, 13, 2, 33, 6, 31, -33, 26, -33, 21, 69, 1, 26, 12, 28, -33, -57, -68, -75, -72, -58],
    [15, 33, 1, 15, 31, -33, 26, -33, 0, 24, 11, 32, 69, 113, -33, 15, 33, 1, 15, 31, -33, -57, -71, -72, -74, -58],
    [0, 9, 110, 1, 96, -33, 26, -33, 87, 13, 18, 1, 23, -33, -57, -69, -68, -72, -58],
    [5, 1, 12, 32, 57, -33, 26, -33, 15, 33, 13, 28, -33, -57, -70, -67, -72, -58],
    [0, 8, 6, 22, 1, 87, 31, -33, 18, 13, 29, 25, 107, 31, -33, -57, -75, -66, -58],
    [68, 58, 73, 33, 6, 114, 1, -54, -33, 0, 54, 62, 0, 35, -33, 26, -33, 106, 13, 26, 28, -33, 29, 1, -33, -57, -68, -58],
    [54, 99, 27, 98, 31, -33, -57, -66, -69, -58],
]


def book():
    rnd = random.Random(7)

    def text(count, planted=(), paragraphs=1):
        """count words in all (planted ones included), each 2-6 random letters; no random word
        holds a planted word or a keyword."""
        banned = [bytes(w) for w in (W1, W2, W3, W4)] + [bytes(k) for k, _ in KEYWORDS]
        words = []
        while len(words) < count - len(planted):
            word = [rnd.choice(ALPHABET) for _ in range(rnd.randint(2, 6))]
            if not any(b in bytes(word) for b in banned):
                words.append(word)
        for word in planted:
            words.insert(rnd.randint(0, len(words)), list(word))
        breaks = set(rnd.sample(range(1, len(words)), paragraphs - 1))
        out = list(words[0])
        for i, word in enumerate(words[1:], 1):
            out += [END if i in breaks else SEP] + word
        return bytes(out)

    files = {}
    for n in range(1, ITEMS + 1):
        files['/mth.da/mth.bk/q%d' % n] = text(rnd.randint(6, 12), PLANTED.get(('q', n), ()))
        files['/mth.da/mth.bk/a%d' % n] = text(250 if n == 1 else rnd.randint(15, 40),
                                               PLANTED.get(('a', n), ()))
    for doc, pages in ((1, 8), (2, 3)):                       # help and about documents
        for p in range(1, pages + 1):
            files['/mth.da/mth.dc/d%d.%d' % (doc, p)] = text(rnd.randint(150, 250), paragraphs=3)
    # Every planted word must occur exactly where planted and nowhere else.
    for word in (W1, W2, W3, W4):
        want = {'/mth.da/mth.bk/%s%d' % k for k, v in PLANTED.items() if word in v}
        found = {path for path, data in files.items() if bytes(word) in data}
        assert found == want, (word, sorted(found), sorted(want))
        assert all(files[path].count(bytes(word)) == 1 for path in want), word
    for path, data in files.items():
        write(path, data)

    write('/mth.da/info.gr', shorts(v for g in GROUPS for v in g))
    write('/mth.da/info.nm', b''.join(bytes(b & 0xFF for b in name) + bytes([END]) for name in NAMES))
    write('/mth.da/mth.wk/Items', b''.join(bytes(word + [END]) for word, _ in KEYWORDS))
    index, search = b'', b''
    for _, items in KEYWORDS:
        block = shorts(sorted(items))
        index += shorts([len(search), len(block)])
        search += block
    write('/mth.da/mth.wk/info.inf', index)
    write('/mth.da/mth.wk/search.inf', search)


if __name__ == '__main__':
    for paths, w, h, rgb in IMAGES:
        for path in paths:
            flat(path, w, h, rgb)
    fonts()
    write('/mth.mm/mth.sc', bytes(120))
    book()
    print('resources written to', os.path.normpath(ROOT))
