#!/usr/bin/python3
"""Writes the game's content files into src/main/assets, in the layouts the game's code parses.

Art is placeholder: one flat shape per image, in indexed colour, with a word on buttons.
Run from the project's root with Debian's python3 and python3-pil: python3 tools/gen_content.py
"""
import io
import os
import struct
from PIL import Image, ImageDraw, ImageFont

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'assets')
FONT = '/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf'
BIG, PAK = 2048, 384


def s16(*v):
    return struct.pack('<%dh' % len(v), *v)


def s8(*v):
    return struct.pack('<%db' % len(v), *v)


def write(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------- images

WHITE, BLACK, GREY = (250, 250, 250), (10, 10, 10), (128, 128, 128)
# one colour per fighter id 1..8
HUES = [(200, 40, 40), (40, 80, 200), (40, 160, 60), (230, 140, 20),
        (140, 50, 180), (20, 160, 160), (230, 90, 160), (130, 90, 40)]
NAMES = ['ARI', 'BEN', 'CAI', 'DOV', 'EKO', 'FAY', 'GUS', 'HAL']


def shade(c, k):
    return tuple(max(0, min(255, int(v * k))) for v in c)


def font(size):
    return ImageFont.truetype(FONT, size)


def zhongwen(d, x, y, s, ink):
    """Draws the two characters for "Chinese" with strokes (DejaVu has no CJK glyphs)."""
    w = max(2, s // 8)
    # first character: a box with a vertical stroke through it
    d.rectangle([x + s * 0.1, y + s * 0.25, x + s * 0.9, y + s * 0.65], outline=ink, width=w)
    d.line([x + s * 0.5, y, x + s * 0.5, y + s], fill=ink, width=w)
    x += s + s // 4
    # second character: dot, bar and a cross of two sweeps
    d.line([x + s * 0.5, y, x + s * 0.5, y + s * 0.15], fill=ink, width=w)
    d.line([x, y + s * 0.25, x + s, y + s * 0.25], fill=ink, width=w)
    d.line([x + s * 0.2, y + s * 0.35, x + s, y + s], fill=ink, width=w)
    d.line([x + s * 0.8, y + s * 0.35, x, y + s], fill=ink, width=w)


def word(d, text, box, ink, size=None):
    """Draws text centred in box (x0, y0, x1, y1), shrinking the font until it fits."""
    x0, y0, x1, y1 = box
    w, h = x1 - x0, y1 - y0
    size = size or min(h - 4, 30)
    if text == '中文':
        s = min(h - 6, (w - 8) * 4 // 9)
        zhongwen(d, x0 + (w - s * 9 // 4) // 2, y0 + (h - s) // 2, s, ink)
        return
    while size > 6:
        l, t, r, b = d.textbbox((0, 0), text, font=font(size))
        if r - l <= w - 6 and b - t <= h - 2:
            break
        size -= 1
    l, t, r, b = d.textbbox((0, 0), text, font=font(size))
    d.text((x0 + (w - (r - l)) // 2 - l, y0 + (h - (b - t)) // 2 - t), text, fill=ink, font=font(size))


def png(w, h, fill, text=None, ink=WHITE, edge=None, clear=False, shape='rect', labels=()):
    """One flat shape (rectangle, ellipse or ring) with an optional word; palette index 0 is the
    background, transparent when clear is set (also inside a ring)."""
    im = Image.new('P', (w, h), 0)
    pal = [BLACK if clear else fill, fill, ink, edge or fill]
    im.putpalette([v for c in pal for v in c])
    d = ImageDraw.Draw(im)
    d.fontmode = '1'
    draw = d.rectangle if shape == 'rect' else d.ellipse
    if shape == 'ring':
        draw([0, 0, w - 1, h - 1], fill=0, outline=1, width=w // 7)
    else:
        draw([0, 0, w - 1, h - 1], fill=1, outline=3 if edge else 1, width=3 if edge else 1)
    if text:
        word(d, text, (0, 0, w, h), 2)
    for x, y, t, size in labels:
        d.text((x, y), t, fill=2, font=font(size))
    buf = io.BytesIO()
    if clear:
        im.save(buf, 'PNG', transparency=0)
    else:
        im.save(buf, 'PNG')
    return buf.getvalue()


def strip(cw, ch, cells, fill, ink=WHITE, clear=False):
    """A horizontal strip of cells, each with its own word (digits, ranks)."""
    im = Image.new('P', (cw * len(cells), ch), 0)
    im.putpalette([v for c in [BLACK if clear else fill, fill, ink] for v in c])
    d = ImageDraw.Draw(im)
    d.fontmode = '1'
    for i, t in enumerate(cells):
        if not clear:
            d.rectangle([i * cw, 0, i * cw + cw - 1, ch - 1], fill=1)
        word(d, t, (i * cw, 0, i * cw + cw, ch), 2, ch)
    buf = io.BytesIO()
    im.save(buf, 'PNG', **({'transparency': 0} if clear else {}))
    return buf.getvalue()


def tiles(cw, ch, n, fill, centre):
    """n square tiles in a row; tile `centre` (the fill) darker than the frame tiles."""
    im = Image.new('P', (cw * n, ch), 0)
    im.putpalette([v for c in [fill, shade(fill, 0.6)] for v in c])
    d = ImageDraw.Draw(im)
    d.rectangle([centre * cw, 0, centre * cw + cw - 1, ch - 1], fill=1)
    buf = io.BytesIO()
    im.save(buf, 'PNG')
    return buf.getvalue()


def wipe():
    """Image 18: five 32x32 cells, a black square growing from cell 0 to cell 4."""
    im = Image.new('P', (160, 32), 0)
    im.putpalette([255, 255, 255, 0, 0, 0])
    d = ImageDraw.Draw(im)
    for i in range(5):
        r = (i + 1) * 16 // 5
        d.rectangle([i * 32 + 16 - r, 16 - r, i * 32 + 15 + r, 15 + r], fill=1)
    buf = io.BytesIO()
    im.save(buf, 'PNG', transparency=0)
    return buf.getvalue()


def sheet(parts):
    """Packs (w, h, colour) rectangles left to right; returns tile rects and the PNG sheet."""
    rects, x = [(0, 0, 1, 1)], 0      # tile 0 is never drawn: a dummy
    for w, h, c in parts:
        rects.append((x, 0, w, h))
        x += w
    im = Image.new('P', (x, max(h for w, h, c in parts)), 0)
    im.putpalette([v for c in [BLACK] + [c for w, h, c in parts] for v in c])
    d = ImageDraw.Draw(im)
    for i, (rx, ry, w, h) in enumerate(rects[1:]):
        d.rectangle([rx, 0, rx + w - 1, h - 1], fill=i + 1)
    buf = io.BytesIO()
    im.save(buf, 'PNG', transparency=0)
    return rects, buf.getvalue()


def chr_file(parts, frames, words=None):
    """.chr sprite: 10 ignored bytes, tile count, tiles, frames of (part, dx, dy), PNG sheet."""
    rects, sheet_png = sheet(parts)
    if words:  # cards: draw a word on each tile
        im = Image.open(io.BytesIO(sheet_png))
        d = ImageDraw.Draw(im)
        d.fontmode = '1'
        pal = im.getpalette()[:3 * (len(parts) + 1)] + list(WHITE)
        im.putpalette(pal)
        for (x, y, w, h), t in zip(rects[1:], words):
            word(d, t, (x, y, x + w, y + h), len(parts) + 1, 18)
        buf = io.BytesIO()
        im.save(buf, 'PNG', transparency=0)
        sheet_png = buf.getvalue()
    b = bytes(10) + bytes([len(rects)]) + b''.join(s16(*r) for r in rects)
    b += bytes([len(frames)])
    for f in frames:
        b += bytes([len(f)]) + b''.join(s16(*p) for p in f)
    return b + struct.pack('<H', len(sheet_png)) + sheet_png


def pack(entries, count):
    """Image pack: int32 T, T int32 offsets counted from 4 + 4T, data; T = count + 1 (sentinel)."""
    offs, data = [], b''
    for i in range(count):
        offs.append(len(data))
        data += entries.get(i, b'')
    offs.append(len(data))
    return struct.pack('<%di' % (count + 2), count + 1, *offs) + data


def button(w, h, text, hue, pressed=False, shape='rect'):
    """Unpressed: colour with a white word; pressed: light with a dark word and a border."""
    if pressed:
        return png(w, h, shade(hue, 1.6), text, BLACK, edge=WHITE, clear=shape != 'rect', shape=shape)
    return png(w, h, hue, text, WHITE, clear=shape != 'rect', shape=shape)


def localized(lang):
    """<lang>/image1.bin (ids 0..127) and image2.bin (ids 128..255); tc backdrops say 'TC'."""
    im = {}
    tag = ' TC' if lang == 'tc' else ''
    banner = lambda t, c: png(240, 60, c, t, WHITE, edge=BLACK)
    im[8] = banner('FIGHT!', (200, 60, 20))
    im[12] = banner('K.O.', (180, 20, 20))
    im[14] = png(200, 50, (60, 60, 140), 'STAGE', edge=WHITE)
    im[15] = tiles(24, 24, 9, (40, 60, 160), 4)
    im[16] = banner('YOU WIN', (30, 150, 60))
    im[17] = banner('YOU LOSE', (120, 30, 30))
    im[18] = wipe()
    im[20] = banner('DRAW', (100, 100, 100))
    im[21] = banner('PERFECT', (200, 170, 20))
    im[22] = banner('TIME UP', (60, 60, 160))
    for i, t in [(23, 'COMBO'), (24, 'RANK'), (26, 'TIME'), (28, 'LIFE'), (29, 'BONUS'), (30, 'TOTAL')]:
        im[i] = png(72, 20, (70, 70, 110), t)
    im[25] = png(220, 28, (30, 30, 50))
    im[27] = strip(14, 18, 'SABC', (160, 120, 20))
    im[31] = png(64, 16, (200, 120, 20), 'COMBO')
    for p in range(1, 9):
        hue, name = HUES[p - 1], NAMES[p - 1]
        im[32 + p] = png(60, 16, hue, name)          # VS screen
        im[40 + p] = png(96, 20, hue, name)          # move select
        im[70 + p] = png(80, 14, hue, name)          # fight HUD
        im[110 + p] = png(200, 120, shade(hue, 0.5), 'INFO ' + name, edge=hue)
    im[49] = png(480, 320, (20, 60, 90), 'HELP' + tag)
    im[52] = png(480, 320, (60, 30, 60), 'BUY' + tag)
    im[53] = png(380, 300, (50, 50, 80), edge=WHITE)
    for k in range(8):
        im[54 + k] = png(200, 200, (30 + 20 * k, 90, 120), 'PAGE %d' % (k + 1), edge=WHITE)
    im[97] = strip(14, 16, '0123456789', (20, 20, 20), (250, 230, 60), clear=True)
    im[101] = strip(10, 10, '0123456789', (20, 20, 20), WHITE, clear=True)
    im[134] = png(280, 70, (90, 10, 10), 'GAME OVER', edge=WHITE)
    im[135] = png(240, 60, (20, 90, 90), 'CONTINUE?', edge=WHITE)
    menu = {138: 'New', 140: 'Continue', 141: 'Options', 142: 'Help',
            144: 'Help', 145: 'Resume', 146: 'Title'}
    for i, t in menu.items():
        im[i] = button(180, 44, t, (40, 70, 150))
        im[i + 10] = button(180, 44, t, (40, 70, 150), True)
    im[174] = png(120, 80, (200, 30, 30), 'VS', edge=WHITE)
    for m in range(5):  # difficulty levels 0..4: odd id = selected / pressed
        im[178 + 2 * m] = button(80, 30, 'Lv%d' % (m + 1), (120, 60, 20))
        im[179 + 2 * m] = button(80, 30, 'Lv%d' % (m + 1), (120, 60, 20), True)
    im[199] = button(110, 50, 'OK', (30, 130, 60))
    im[201] = button(110, 50, 'Close', (130, 60, 30))
    im[202] = button(110, 50, 'Info', (60, 60, 130))
    im[209] = png(140, 30, (40, 40, 40), 'SELECT')
    im[210] = png(360, 50, (150, 110, 20), 'THE END', edge=WHITE)
    for i, t, hue in [(226, 'Back', (130, 60, 30)), (229, 'OK', (30, 130, 60))]:
        im[i] = button(96, 76, t, hue)
        im[i + 1] = button(96, 76, t, hue, True)
    # The options panel fills the screen, so the controls drawn from its corner stand on their
    # touch areas: the switches exactly (80x30), OK and Back (96x76, drawn from y 230) over the
    # middle of their areas, which reach from y 260 to 320.
    im[228] = png(480, 320, (30, 40, 70), edge=WHITE, labels=[
        (190, 24, 'OPTIONS', 22), (40, 84, 'Sound', 18), (40, 142, 'Level', 18), (40, 197, 'Language', 18)])
    on_off = (60, 60, 60)
    im[233], im[234] = button(80, 30, 'On', on_off), button(80, 30, 'On', on_off, True)
    im[235], im[236] = button(80, 30, 'Off', on_off), button(80, 30, 'Off', on_off, True)
    # left button 13 picks language 1 (tc), right button 14 language 0 (en)
    im[237], im[238] = button(80, 30, '中文', on_off), button(80, 30, '中文', on_off, True)
    im[239], im[240] = button(80, 30, 'English', on_off), button(80, 30, 'English', on_off, True)
    im[248] = png(480, 320, (20, 80, 60), 'HELP' + tag)
    im[249] = png(480, 320, (70, 20, 20), labels=[(40, 140, 'TITLE' + tag, 30)])   # left of the menu
    lo = pack({i: v for i, v in im.items() if i < 128}, 128)
    hi = pack({i - 128: v for i, v in im.items() if i >= 128}, 128)
    return lo, hi


def big():
    im = {}
    im[3] = png(240, 80, (200, 40, 40), 'LOGO', edge=BLACK)
    for n in range(10):
        im[20 + n] = png(40, 50, (230, 200, 40), str(n), BLACK)
    im[31] = png(480, 320, (40, 50, 70))
    im[32] = png(480, 320, (80, 40, 60))
    im[35] = im[36] = button(100, 40, 'OK', (30, 130, 60))
    im[151] = im[152] = button(100, 40, 'Cancel', (130, 60, 30))
    im[50] = button(50, 50, 'Up', (60, 60, 160))
    im[51] = button(50, 50, 'Down', (60, 60, 160))
    im[52] = png(480, 320, (30, 50, 40))
    im[61] = png(50, 18, (230, 40, 40), '1P')
    im[62] = png(50, 18, (40, 40, 230), '2P')
    im[74] = png(100, 93, (110, 80, 50))
    im[75] = tiles(64, 64, 9, (20, 20, 60), 4)
    im[76] = tiles(64, 64, 9, (60, 20, 20), 4)
    im[83] = png(64, 320, (25, 25, 40), edge=(45, 45, 70))
    for k, c in enumerate([(200, 60, 60), (60, 200, 60), (60, 60, 200)]):
        im[84 + k] = png(240, 50, c, 'STORY')
    im[87] = png(68, 10, (30, 30, 30))
    im[88] = png(48, 8, (60, 60, 60))
    for k in range(4):
        im[91 + k] = png(128, 128, (40 + 50 * k, 30, 90), edge=(90 + 50 * k, 60, 140))
    for k in range(10):  # backdrops: sky and a floor band at the fighters' feet (y 456)
        sky = (40 + 18 * k, 80 + 9 * k, 140 - 8 * k)
        img = Image.new('P', (960, 480), 0)
        img.putpalette([v for c in [sky, shade(sky, 0.5)] for v in c])
        ImageDraw.Draw(img).rectangle([0, 456, 959, 479], fill=1)
        buf = io.BytesIO()
        img.save(buf, 'PNG')
        im[110 + k] = buf.getvalue()
    im[120] = png(480, 320, WHITE)
    for p in range(1, 9):
        hue, name = HUES[p - 1], NAMES[p - 1]
        im[130 + p] = png(42, 42, hue, name[0], edge=WHITE)
        im[140 + p] = png(42, 42, shade(hue, 0.5), name[0], edge=WHITE)
        im[200 + p] = png(64, 56, hue, name, edge=WHITE)
    im[220] = png(64, 56, GREY, '?', edge=WHITE)
    im[221] = png(24, 14, (240, 220, 40), 'CLR', BLACK)
    im[230] = png(480, 58, (20, 20, 30))
    im[231] = png(46, 46, (200, 200, 200))
    im[232] = png(170, 12, (240, 210, 40))
    im[233] = png(170, 12, (240, 210, 40))
    im[234] = png(130, 6, (40, 200, 230))
    im[235] = png(130, 6, (40, 200, 230))
    for k in range(3):
        im[241 + k] = png(12, 10, (40, 160 + 40 * k, 230))
        im[245 + k] = png(16, 16, (230, 60 + 60 * k, 40))
    return pack(im, 248)


def pak():
    im = {}
    im[9] = png(40, 40, (250, 250, 120), clear=True, shape='ellipse')      # diagonal highlight
    im[10] = png(40, 40, (250, 250, 120), clear=True, shape='ellipse')     # straight highlight
    # a ring, so the fighter standing behind the pad shows through it
    im[11] = png(120, 120, (150, 150, 170), ink=(20, 20, 40), clear=True, shape='ring', labels=[(46, 103, 'Pad', 11)])
    im[40] = png(44, 44, (180, 180, 200), clear=True, shape='ellipse')
    im[41] = png(44, 44, (250, 250, 250), edge=(250, 200, 40), clear=True, shape='ellipse')
    im[42] = button(60, 60, 'Attack', (190, 40, 40), shape='ellipse')
    im[43] = button(60, 60, 'Attack', (190, 40, 40), True, shape='ellipse')
    im[44] = button(50, 50, 'Pause', (70, 70, 70), shape='ellipse')
    im[45] = button(50, 50, 'Pause', (70, 70, 70), True, shape='ellipse')
    im[46] = button(60, 60, 'Super', (160, 60, 190), shape='ellipse')
    im[47] = button(60, 60, 'Super', (160, 60, 190), True, shape='ellipse')
    im[76] = tiles(64, 64, 9, (40, 50, 90), 4)
    img1 = pack(im, 128)
    img2 = pack({250 - 128: strip(15, 16, '0123456789', BLACK, WHITE, clear=True),
                 251 - 128: strip(22, 25, '0123456789', BLACK, (250, 230, 60), clear=True)}, 128)
    return img1, img2


# ---------------------------------------------------------------- sprites (.chr)

CHR_SPARK, CHR_SHOT, CHR_CARD = 9, 10, 11     # fighters use .chr 1..8 (their own id)
# fighter frames (op 4 number); art faces -x, mirrored for facing 1
F_STAND, F_WALK, F_GUARD, F_JUMP, F_WIND, F_PUNCH, F_SPECIAL, F_HIT, F_DOWN, F_WIN, F_LOSE, F_INTRO = range(12)


def fighter_chr(hue):
    parts = [(40, 80, hue), (8, 8, WHITE), (36, 12, shade(hue, 1.5)), (10, 64, (120, 220, 250)),
             (40, 80, (250, 90, 90)), (80, 24, shade(hue, 0.6)), (24, 10, (250, 210, 40)), (40, 80, GREY)]
    body, eye = (1, -20, -80), (2, -16, -74)
    frames = [
        [body, eye],                                  # stand
        [(1, -20, -78), (2, -16, -72)],               # walk
        [body, eye, (4, -32, -76)],                   # guard
        [(1, -20, -84), (2, -16, -78)],               # jump
        [body, eye, (3, -4, -60)],                    # wind-up
        [body, eye, (3, -56, -62)],                   # punch
        [body, eye, (3, -56, -40), (3, -56, -70)],    # special
        [(5, -20, -80), (2, -12, -74)],               # hit
        [(6, -40, -24)],                              # down
        [body, eye, (7, -12, -92)],                   # win
        [(8, -20, -80)],                              # lose
        [body, eye, (3, -18, -96)],                   # intro
    ]
    return chr_file(parts, frames)


def sprites():
    out = {'pak/%d.chr' % g: fighter_chr(HUES[g - 1]) for g in range(1, 9)}
    out['pak/%d.chr' % CHR_SPARK] = chr_file(
        [(24, 24, (250, 240, 80)), (24, 24, (120, 220, 250)), (40, 40, (250, 140, 30))],
        [[(1, -12, -12)], [(2, -12, -12)], [(3, -20, -20)]])
    out['pak/%d.chr' % CHR_SHOT] = chr_file(
        [(24, 16, (250, 80, 250)), (32, 32, (250, 200, 250))], [[(1, -12, -8)], [(2, -16, -16)]])
    out['pak/%d.chr' % CHR_CARD] = chr_file(
        [(56, 80, h) for h in HUES], [[(k + 1, -28, -80)] for k in range(8)], NAMES)
    return out


# ---------------------------------------------------------------- act.bin

def SPR(c, w, h): return bytes([11, 0, c, w, h])     # .chr sprite, cell size
def FR(n): return bytes([4, 0, n])                    # frame
def HOLD(n): return bytes([5, 0, n])                  # calls to skip after each frame end
def BOX(*v): return b'\x07\x00' + s8(*v)              # body box (half units)
def MIR(f): return bytes([21 if f else 20, 0])        # facing 1 mirrors
def SHOT(t): return bytes([40, 0, t])                 # projectile, itemData row
def GO(y): return bytes([112, 0, y])                  # end frame, go to sub-act y
def SHAKE(n): return bytes([46, 0, n])               # screen shake for n frames


END, LOOP, DONE = b'\x7f\x00', b'\x77\x00', b'\x71\x00'


def ATK(f, l, t, r, b):                               # attack box, mirrored for facing 1
    return b'\x08\x00' + s8(*((l, t, r, b) if f == 0 else (-r, t, -l, b)))


ATK0 = b'\x08\x00' + bytes(4)
NOBOX = BOX(0, 0, 0, 0)      # no body box: cannot be hit while down


def fighter_group(g):
    subs = {}
    for f in (0, 1):
        # Every pose starts with no attack box, so a swing cut short leaves none behind.
        head = SPR(g, 40, 80) + MIR(f) + BOX(-10, -40, 10, 0) + ATK0
        down = SPR(g, 40, 80) + MIR(f) + NOBOX + ATK0

        def strike(frame, box, hold, extra=b''):
            return (head + FR(F_WIND) + HOLD(hold) + END + FR(frame) + extra + ATK(f, *box)
                    + HOLD(hold + 1) + END + ATK0 + FR(F_WIND) + HOLD(0) + DONE)
        stand = head + FR(F_STAND) + LOOP
        walk = head + FR(F_WALK) + HOLD(3) + END + FR(F_STAND) + LOOP
        base = {
            0: stand, 2: walk, 4: walk, 6: stand,
            8: head + FR(F_GUARD) + LOOP,
            10: head + FR(F_JUMP) + LOOP,
            12: head + FR(F_PUNCH) + ATK(f, -32, -33, -5, -23) + HOLD(4) + END + ATK0 + HOLD(0) + DONE,
            14: strike(F_PUNCH, (-32, -33, -5, -23), 2),
            16: strike(F_SPECIAL, (-32, -36, -5, -16), 3, SHOT(0)),
            18: stand,
            20: strike(F_SPECIAL, (-40, -40, -5, -10), 4, SHAKE(8)),
            22: head + FR(F_WIN) + LOOP,
            24: head + FR(F_LOSE) + LOOP,
            26: stand,
            28: head + FR(F_HIT) + HOLD(6) + END + GO(f),
            30: head + FR(F_HIT) + HOLD(0) + DONE,
            32: down + FR(F_DOWN) + HOLD(4) + END + HOLD(0) + DONE,
            34: down + FR(F_DOWN) + HOLD(6) + END + FR(F_STAND) + HOLD(0) + DONE,
            36: down + FR(F_DOWN) + HOLD(0) + DONE,
            38: head + FR(F_INTRO) + HOLD(12) + END + GO(f),
        }
        subs.update({k + f: v for k, v in base.items()})
    return [subs[y] for y in range(40)]


def spark_group():
    frame = [0, 0, 0, 0, 1, 1, 2, 2]        # 0/1 hit, 4/5 blocked, 6/7 action 20
    return [SPR(CHR_SPARK, 24, 24) + FR(frame[y]) + HOLD(3) + END + HOLD(0) + DONE for y in range(8)]


def card_group():
    return [SPR(CHR_CARD, 56, 80) + FR(y // 2) + LOOP for y in range(16)]


def shot_group():
    fly = [SPR(CHR_SHOT, 24, 16) + MIR(f) + BOX(-8, -6, 8, 6) + FR(0) + LOOP for f in (0, 1)]
    hit = SPR(CHR_SHOT, 32, 32) + FR(1) + HOLD(3) + END + HOLD(0) + DONE
    return fly + [hit, hit]


def group_bytes(scripts):
    """Sub-act offset table (relative to the group start), then each distinct script once."""
    table, body, seen = [], b'', {}
    start = 2 * len(scripts)
    for s in scripts:
        if s not in seen:
            seen[s] = start + len(body)
            body += s
        table.append(seen[s])
    return s16(*table) + body


def act_bin():
    groups = {g: group_bytes(fighter_group(g)) for g in range(1, 9)}
    groups[12] = group_bytes(spark_group())
    groups[13] = group_bytes(card_group())
    groups[14] = group_bytes(shot_group())
    n = 15                                   # groups 0, 9..11 are unused: they share group 1
    offs, data = {}, b''
    for g in sorted(groups):
        offs[g] = len(data)
        data += groups[g]
    return s16(n, *[offs.get(g, offs[1]) for g in range(n)]) + data


# ---------------------------------------------------------------- misc.dat

STAGE_LADDER = 2     # opponents per card before the ending


def misc_dat():
    def counted(tag, rows, fmt):
        return bytes([0, 0, len(rows), 0]) + b''.join(s16(tag) + fmt(r) for r in rows)

    # ladder per card c (row c - 1): the next ids, then -1 (ending)
    stage = [[(c + k) % 8 + 1 for k in range(STAGE_LADDER)] + [-1] * (10 - STAGE_LADDER)
             for c in range(1, 9)]
    shop = [1, 2] + [-1] * 48
    actors = []
    for i in range(9):                       # row = fighter id; row 0 unused (copy of id 1)
        g = max(i, 1)
        row = [0] * 27
        row[0] = 60          # health
        row[7] = 6           # jump height (x16)
        row[8] = 3           # jump speed x (x2)
        row[9] = 5           # jump speed y (x2)
        row[10] = 3          # walk step (x2)
        row[11] = g          # act group (also the ending / continue event)
        row[12] = 30         # guard chance
        row[13] = 0          # no palette set
        row[14] = 18         # AI interval: longer than an attack pose, which a new AI turn would cut
        row[15] = g          # portrait (the loader writes row % 10)
        row[16] = 0          # introData row
        row[24] = 60         # power needed for action 20
        row[26] = (g - 1) % 4  # AI script
        actors.append(row)
    actor_fmt = lambda r: s16(r[0]) + s8(*r[1:24]) + s16(r[24], r[25]) + s8(r[26])
    items = [[14, 0, 24, -50, 8, 45, 2, 0]]  # projectile: group, sub-act, dx, dy, speed, life, impact, palette
    config = [0] * 28
    config[6] = 1        # debug box colours 0 / 1
    config[9] = 1        # show the logo
    config[14] = 4       # blocked damage divisor
    config[15] = 1       # first ladder step
    config[18] = 10      # cinematic frames
    config[19] = 30      # round time
    config[20] = 6       # push
    config[21] = 4       # recoil
    config[22] = 6       # lethal flash frames
    config[23] = 30      # combo window
    sheet_a = [[12, 10, 15, 30]] * 8         # damage by pose 14, 12, 16, 20; row = id - 1
    sheet_b = [[100, 80, 200, 500]]          # score bonus
    sheet_c = [[10, 8, 12, 0]]               # power gain
    sheet_d = [[38, 0, 0]]                   # intro pose, x offset, y offset
    sections = [
        counted(70, stage, lambda r: s8(*r)),
        bytes(2) + s8(*shop),
        counted(10, actors, actor_fmt),
        counted(20, items, lambda r: s8(*r)),
        bytes(2) + s8(*config),
        counted(30, sheet_a, lambda r: s16(*r)),
        counted(30, sheet_b, lambda r: s16(*r)),
        counted(30, sheet_c, lambda r: s16(*r)),
        counted(40, sheet_d, lambda r: s16(*r)),
    ]
    offs, data = [], b''
    for s in sections:
        offs.append(18 + len(data))
        data += s
    return s16(*offs) + data


# ---------------------------------------------------------------- ai.dat

AI_SCRIPTS = [
    # A successful 41 roll ends the turn even when its move cannot run (super below full power),
    # so the super roll stays small. Words: 45 guard %, 60 hp script, 23 range chance (block),
    # 41 near width chance kind (0 punch, 1/2 jump, 3 projectile, 4 super), 24/26 range frames
    # chance (walk in / back off), 32767 end.
    # 0 balanced, in three moods run one after another (a script may hold up to 200 words);
    # below 20 hp it switches to 3
    [45, 30, 60, 20, 3,
     # keeps its distance and throws projectiles
     23, 4, 40, 41, 8, 12, 25, 3, 26, 3, 8, 40, 41, 1, 4, 40, 0, 24, 10, 10, 40,
     41, 8, 12, 25, 3, 23, 4, 40, 41, 1, 4, 40, 0, 26, 3, 8, 40, 60, 20, 3,
     # presses in and punches, supers at full power
     45, 20, 23, 4, 20, 41, 1, 4, 15, 4, 24, 4, 20, 70, 41, 1, 4, 60, 0, 41, 2, 6, 15, 1,
     41, 1, 4, 60, 0, 24, 4, 20, 70, 41, 1, 4, 60, 0, 26, 2, 8, 20, 60, 20, 3,
     # mixed
     45, 30, 23, 6, 40, 41, 1, 4, 15, 4, 41, 1, 4, 50, 0, 41, 8, 12, 15, 3,
     24, 6, 20, 60, 26, 2, 8, 20, 41, 2, 6, 10, 1, 32767],
    # 1 aggressive: punches, jumps in, walks in often
    [45, 10, 41, 1, 4, 25, 4, 41, 1, 4, 70, 0, 41, 2, 4, 20, 1, 24, 4, 25, 80, 32767],
    # 2 defensive: blocks often, keeps its distance, throws projectiles; below 20 hp it switches to 3
    [45, 60, 60, 20, 3, 23, 6, 60, 41, 1, 4, 15, 4, 41, 1, 4, 35, 0, 26, 3, 10, 30,
     24, 8, 15, 50, 41, 8, 12, 25, 3, 32767],
    # 3 low health: all-out attack (no switch back, so it cannot ping-pong)
    [45, 0, 41, 1, 4, 30, 4, 41, 1, 4, 80, 0, 41, 0, 3, 40, 2, 24, 3, 30, 90, 32767],
]


def ai_dat():
    offs, data = [], b''
    for s in AI_SCRIPTS:
        offs.append(200 + len(data))
        data += s16(*s)
    offs += [offs[0]] * (100 - len(offs))    # every other script id runs script 0
    return s16(*offs) + data


# ---------------------------------------------------------------- map.bin

def map_bin():
    """TileMap.loadMap: s16 count, count s16 entries (the one at byte 24 is the map's offset from
    the table's end), a 16-byte header (flag, layer ids 0: no layer images, -, width, height in
    tiles, tile size, layer count), then per stream a 4-byte header (unpacked length, packed
    length 0: an empty stream unpacks to zeros). Only the size is used: 60 tiles of 16 make the
    960-pixel stage the camera scrolls over."""
    w, h = 60, 1
    head = bytes([0, 0, 0, 0, w, h, 16, 1]) + bytes(8)
    return s16(12, *[0] * 12) + head + s16(0, 0) + s16(4 * w * h, 0)


# ---------------------------------------------------------------- msg1.bin

STORY = {
    'en': ('%C0Welcome.',
           '%T2Master.%C0The tournament begins today.%NWin your fights one by one'
           '%Nand you will face the champion.%P%C3Good luck!'),
    'tc': ('%C0歡迎。',
           '%T2師父.%C0比武大會今天開始。%N一場一場地贏下去，%N就能挑戰冠軍。%P%C3祝你好運！'),
}
ENDING = {'en': 'CONGRATULATIONS%QYou are the champion.%QThanks for playing.',
          'tc': '恭喜%Q你成為了冠軍。%Q感謝遊玩。'}


def msg_bin(lang):
    """s16 count, 2 unused bytes; count records of (s16 offset, 2 unused); texts.
    Entry 1 is the story text (loadMessage(1)); entry 2 holds an ending text; entry 3 is the
    sentinel that closes entry 2."""
    texts = [t.encode('utf-8') for t in STORY[lang] + (ENDING[lang],)]
    offs, data = [], b''
    for t in texts:
        offs.append(len(data))
        data += t
    offs.append(len(data))
    return s16(len(offs), 0) + b''.join(s16(o, 0) for o in offs) + data


def main():
    write('misc.dat', misc_dat())
    write('ai.dat', ai_dat())
    write('act.bin', act_bin())
    write('map.bin', map_bin())
    write('big_image.bin', big())
    p1, p2 = pak()
    write('pak/img1.bin', p1)
    write('pak/img2.bin', p2)
    for name, data in sprites().items():
        write(name, data)
    for lang in ('en', 'tc'):
        lo, hi = localized(lang)
        write(lang + '/image1.bin', lo)
        write(lang + '/image2.bin', hi)
        write(lang + '/msg1.bin', msg_bin(lang))


if __name__ == '__main__':
    main()
