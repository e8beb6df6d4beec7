#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources: the binary tables under /bin, read
big-endian by DataInputStream as the game's readers read them, and the placeholder images
(one flat colour each, of the size the code draws). Run: python3 tools/genres.py"""
import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


class Out:
    """Big-endian writer with the DataOutputStream encodings."""

    def __init__(self):
        self.b = bytearray()

    def s8(self, v):
        self.b += struct.pack(">b", v if v < 128 else v - 256)
        return self

    def u8(self, v):
        self.b += struct.pack(">B", v & 0xFF)
        return self

    def s16(self, v):
        self.b += struct.pack(">h", v if v < 32768 else v - 65536)
        return self

    def s32(self, v):
        self.b += struct.pack(">i", v)
        return self

    def s64(self, v):
        self.b += struct.pack(">q", v)
        return self

    def utf(self, s):
        # modified UTF-8 as DataOutputStream.writeUTF writes it
        data = bytearray()
        for ch in s:
            c = ord(ch)
            if 0 < c < 0x80:
                data.append(c)
            elif c < 0x800:
                data += bytes([0xC0 | (c >> 6), 0x80 | (c & 0x3F)])
            else:
                data += bytes([0xE0 | (c >> 12), 0x80 | ((c >> 6) & 0x3F), 0x80 | (c & 0x3F)])
        self.s16(len(data))
        self.b += data
        return self

    def shorts(self, values):
        """GraphicsUtil.writeShorts: s16 count, then the shorts."""
        self.s16(len(values))
        for v in values:
            self.s16(v)
        return self

    def raw(self, data):
        self.b += data
        return self


# world map (map 17) nodes: target map, node centre (px), arrival point on the target map; map 1's arrival
# keeps clear of its back exit (x 16..40), as a hit pushes the hero back some 24 px
WORLD_NODES = ((0, (48, 48), (64, 207)), (1, (144, 96), (120, 207)), (4, (240, 144), (64, 287)))


def write(path, data):
    full = os.path.join(ROOT, path.lstrip("/"))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, "wb") as f:
        f.write(bytes(data.b if isinstance(data, Out) else data))


def png(name, w, h, rgb):
    """A blank placeholder: one flat colour, w x h."""
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF)
    row = b"\x00" + bytes([(rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF]) * w
    body = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
    body += chunk(b"IDAT", zlib.compress(row * h)) + chunk(b"IEND", b"")
    write("/" + name + ".png", body)


# ---- start-up texts, lists and UI forms (help_about.bin, list.bin, uiform.bin) ----

def gen_help_about():
    """/bin/help_about.bin (ResourceLoader.loadHelpAbout): s32 n, n x UTF help texts; s32 m, m x UTF about
    texts. help[0] = Help screen (scene 9), help[2] = the help overlay; about[0] = credits (scene 10).
    '|' breaks a line (Draw.wrapText)."""
    helps = [
        "\u0110I\u1ec0U KHI\u1ec2N||Ph\u00edm 4 / 6: \u0111i sang tr\u00e1i / ph\u1ea3i|"
        "Ph\u00edm 2: nh\u1ea3y, b\u1ea5m ti\u1ebfp khi \u0111ang nh\u1ea3y \u0111\u1ec3 nh\u1ea3y \u0111\u00fap|"
        "Ph\u00edm 8: ng\u1ed3i xu\u1ed1ng|Ph\u00edm 5: t\u1ea5n c\u00f4ng|Ph\u00edm 7, 9: d\u00f9ng k\u1ef9 n\u0103ng|"
        "Ph\u00edm *, #: d\u00f9ng th\u1ef1c ph\u1ea9m trong t\u00fai|"
        "Ph\u00edm 0: t\u1ea1m d\u1eebng, c\u1eeda h\u00e0ng t\u00f9y th\u00e2n|"
        "Ph\u00edm m\u1ec1m tr\u00e1i: nhi\u1ec7m v\u1ee5|Ph\u00edm m\u1ec1m ph\u1ea3i: menu tr\u00f2 ch\u01a1i||"
        "M\u1ee4C TI\u00caU||\u0110\u00e1nh b\u1ea1i y\u00eau qu\u00e1i, nh\u1eadn v\u00e0 ho\u00e0n th\u00e0nh "
        "nhi\u1ec7m v\u1ee5, thu th\u1eadp trang b\u1ecb v\u00e0 B\u1ea3o Th\u1ea1ch \u0111\u1ec3 tr\u1edf n\u00ean "
        "m\u1ea1nh h\u01a1n.",
        "M\u1eb8O||D\u00f9ng B\u1ea3o Th\u1ea1ch \u0111\u1ec3 n\u00e2ng c\u1ea5p v\u0169 kh\u00ed, \u00e1o gi\u00e1p "
        "v\u00e0 trang s\u1ee9c. N\u00e2ng c\u1ea5p c\u00f3 th\u1ec3 th\u1ea5t b\u1ea1i.",
        "Ph\u00edm 4 / 6 \u0111\u1ec3 di chuy\u1ec3n, ph\u00edm 2 \u0111\u1ec3 nh\u1ea3y, ph\u00edm 5 \u0111\u1ec3 "
        "t\u1ea5n c\u00f4ng, ph\u00edm 7 v\u00e0 9 \u0111\u1ec3 d\u00f9ng k\u1ef9 n\u0103ng. Ph\u00edm m\u1ec1m ph\u1ea3i "
        "m\u1edf menu tr\u00f2 ch\u01a1i."]
    about = [
        "GI\u1edaI THI\u1ec6U||Tr\u00f2 ch\u01a1i h\u00e0nh \u0111\u1ed9ng nh\u1eadp vai m\u00e0n h\u00ecnh ngang|"
        "Phi\u00ean b\u1ea3n 1.0||H\u00ecnh \u1ea3nh v\u00e0 d\u1eef li\u1ec7u trong b\u1ea3n n\u00e0y l\u00e0 "
        "b\u1ea3n t\u1ea1m th\u1eddi.||C\u1ea3m \u01a1n b\u1ea1n \u0111\u00e3 ch\u01a1i!"]
    o = Out().s32(len(helps))
    for s in helps:
        o.utf(s)
    o.s32(len(about))
    for s in about:
        o.utf(s)
    write("/bin/help_about.bin", o)


def gen_list():
    """/bin/list.bin (ResourceLoader.loadList): s32 n, n x UTF label/link pairs; s32 m, m x UTF info texts.
    It turns on main-menu item 8 "V\u1eadt ph\u1ea9m n\u00ean c\u00f3" and the list shown on quitting."""
    pairs = [("G\u00f3i Ti\u00ean \u0110an", "http://example.com/tiendan"),
             ("G\u00f3i kim ti\u1ec1n", "http://example.com/kimtien"),
             ("G\u00f3i B\u1ea3o Th\u1ea1ch", "http://example.com/baothach")]
    info = ["Nh\u1eefng v\u1eadt ph\u1ea9m h\u1eefu \u00edch cho h\u00e0nh tr\u00ecnh c\u1ee7a b\u1ea1n. "
            "Ch\u1ecdn m\u1ed9t m\u1ee5c r\u1ed3i nh\u1ea5n T\u1ea3i v\u1ec1 \u0111\u1ec3 m\u1edf li\u00ean k\u1ebft. "
            "Ti\u00ean \u0110an h\u1ed3i sinh khi b\u1ea1n ng\u00e3 xu\u1ed1ng, kim ti\u1ec1n d\u00f9ng \u0111\u1ec3 mua "
            "trang b\u1ecb, B\u1ea3o Th\u1ea1ch d\u00f9ng \u0111\u1ec3 n\u00e2ng c\u1ea5p v\u0169 kh\u00ed."]
    o = Out().s32(2 * len(pairs))
    for label, link in pairs:
        o.utf(label).utf(link)
    o.s32(len(info))
    for s in info:
        o.utf(s)
    write("/bin/list.bin", o)


def gen_uiform():
    """/bin/uiform.bin (UiLayout): s16 labelCount (0); s16 formCount; per form s16 itemCount, 18 shorts per
    item: [2] state (<0 not drawn), [3] uires action, [9..12] rect x,y,w,h in the 216x208 layout space
    (screen = +52,+16), [13] command (anchor index, 0 = TOP|LEFT), [14] text style (0 one-line marquee,
    1 wrapped and scrolled, 2 plain), [15] icon (-> [2] for a selected tab), [16] hover/label action
    (-> [3] for a selected tab); the other shorts are unused. drawPanel draws every item with [2] >= 0 in
    index order, so item 0 of a form is its backdrop.
    Also /bin/uires.bin (UiLayout's sprite set 0): the actions below, each one frame of flat-colour parts
    centred on the item's rectangle (archive format: see gen_sprites_and_maps)."""
    # ---- uires.bin: images, modules (image, x, y, w, h), actions (lists of parts) ----
    images = [("ui_box", 216, 208, 0xFFD800), ("ui_panel", 216, 208, 0x1C2840), ("ui_dim", 100, 24, 0x34405A),
              ("ui_lit", 100, 24, 0x7A5A18), ("ui_line", 216, 208, 0x8C7440)]
    ring = [0xD04040, 0x40A0E0, 0xE0A030, 0x40B060, 0xA060D0, 0x909090]   # attributes .. system
    images += [("ui_ring%d" % i, 30, 30, c) for i, c in enumerate(ring)]
    images += [("ui_hero0", 40, 56, 0x3060E0), ("ui_hero1", 40, 56, 0x8040C0)]
    modules = []

    def part(img, w, h, dx, dy):
        if (img, w, h) not in modules:
            modules.append((img, w, h))
        return [0, modules.index((img, w, h)), dx, dy, 0, -1]

    def fill(img, w, h):
        return [part(img, w, h, -(w // 2), -(h // 2))]

    def outline(w, h, img=0):
        x, y = -(w // 2), -(h // 2)
        return [part(img, w, 2, x, y), part(img, w, 2, x, y + h - 2), part(img, 2, h, x, y), part(img, 2, h, x + w - 2, y)]

    A = {}
    actions = []
    for name, parts in [("box", outline(40, 40)), ("page", fill(1, 216, 208) + outline(216, 208, 4)),
                        ("row", outline(204, 20)), ("ring", outline(36, 36)), ("tab", fill(2, 50, 20)),
                        ("tabon", fill(3, 50, 20) + outline(50, 20)), ("stab", fill(2, 94, 14)),
                        ("stabh", outline(100, 20)), ("pop", fill(1, 128, 92) + outline(128, 92)),
                        ("sell", fill(1, 108, 36) + outline(108, 36, 4)), ("opt", fill(3, 46, 24) + outline(46, 24)),
                        ("strip", fill(1, 216, 48) + outline(216, 48, 4)), ("row2", outline(160, 20))] + \
            [("ring%d" % i, fill(5 + i, 30, 30)) for i in range(6)] + \
            [("hero%d" % i, fill(11 + i, 40, 56) + outline(40, 56, 4)) for i in range(2)]:
        A[name] = len(actions)
        actions.append(parts)
    o = Out().s16(1)
    sset = Out().shorts([0] * 5).shorts([0]).u8(len(actions))
    for parts in actions:
        sset.u8(1).shorts([6] + [0] * 8 + [v for p in parts for v in p])
    blob = Out().u8(len(images))
    for name, w, h, rgb in images:
        blob.utf(name)
        png(name, w, h, rgb)
    blob.shorts([v for img, w, h in modules for v in (img, 0, 0, w, h)])
    for block in (sset.b, blob.b):
        o.s32(0).s32(len(block)).raw(block)
        if block is sset.b:
            o.s16(1)
    write("/bin/uires.bin", o)

    # ---- uiform.bin ----
    T, W = "text", "wrapped"
    forms = [[] for _ in range(16)]

    def put(f, i, x, y, w, h, kind=T, draw=-1, hover=-1, tab=-1):
        """kind T/W: text item; draw: uires action drawn by drawPanel; hover: action of drawHoverSprite;
        tab: action drawn while the tab is the selected one"""
        items = forms[f]
        while len(items) <= i:
            items.append([0, 0, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, -1, -1, 0])
        it = items[i]
        it[9:13] = [x, y, w, h]
        it[14] = 1 if kind == W else 2
        if draw != -1:
            it[2], it[3] = 0, A[draw]
        if hover != -1:
            it[16] = A[hover]
        if tab != -1:
            it[15], it[16] = 0, A[tab]

    def page(f):
        put(f, 0, 0, 0, 216, 208, draw="page")

    # 0 in-game main menu: a strip with six buttons 2..7 (menuIndex 0..5: attributes, equipment, bag, forge,
    # skills, system), the cursor is their hover
    put(0, 0, 0, 78, 216, 48, draw="strip")
    for i in range(6):
        put(0, 2 + i, i * 36, 84, 36, 36, draw="ring%d" % i, hover="ring")
    # 1 attributes: left 19 level, 17 HP, 16 MP, 18 exp %; right 15 attack, 14 defence, 20 crit, 13 money
    page(1)
    for k, (left, right) in enumerate([(19, 15), (17, 14), (16, 20), (18, 13)]):
        put(1, left, 8, 16 + k * 24, 92, 20)
        put(1, right, 104, 16 + k * 24, 60, 20)
    # 14, 15: the active hero's portrait (attributes and skills pages)
    for f in (14, 15):
        put(f, 0, 170, 6, 40, 56, draw="hero%d" % (f - 14))
    # 2 equipment: value/arrow per stat (maxHP, maxMP, attack, defence, crit); 3 rows; scroll bar; description
    page(2)
    for k, (value, arrow) in enumerate([(12, 32), (11, 31), (10, 30), (9, 29), (34, 35)]):
        put(2, value, 8, 4 + k * 18, 80, 18)
        put(2, arrow, 92, 4 + k * 18, 60, 18)
    for r in range(3):
        y = 98 + r * 24
        put(2, 15 + r, 6, y, 204, 20, hover="row")
        put(2, 18 + 3 * r, 8, y, 62, 20)
        put(2, 19 + 3 * r, 72, y, 20, 20)
        put(2, 20 + 3 * r, 96, y, 110, 20)
    put(2, 27, 210, 98, 4, 68)
    put(2, 14, 4, 172, 208, 34, W)
    # 3 bag: dim tabs 1..4 under the tabs 5..8 (only the selected one is drawn); 4 rows (hover 19+r, icon 23+3r,
    # name 24+3r, count 25+3r); description; scroll bar
    page(3)
    for k in range(4):
        put(3, 1 + k, 4 + k * 52, 4, 50, 20, draw="tab")
        put(3, 5 + k, 4 + k * 52, 4, 50, 20, tab="tabon")
    for r in range(4):
        y = 30 + r * 24
        put(3, 19 + r, 6, y, 204, 20, hover="row")
        put(3, 23 + 3 * r, 6, y, 20, 20)
        put(3, 24 + 3 * r, 30, y, 134, 20)
        put(3, 25 + 3 * r, 168, y, 38, 20)
    put(3, 18, 4, 130, 208, 74, W)
    put(3, 36, 210, 30, 4, 92)
    # 9 use/sell popup over the bag: options 2 (use) and 3 (sell), the selected one lit
    put(9, 0, 54, 76, 108, 36, draw="sell")
    put(9, 2, 58, 82, 46, 24, tab="opt")
    put(9, 3, 112, 82, 46, 24, tab="opt")
    # 4 forge: 9 title, 10 icon, 12 info box (drawn by TextRenderer), 11 gain
    page(4)
    put(4, 9, 8, 10, 200, 20)
    put(4, 1, 88, 36, 40, 40, draw="box")
    put(4, 10, 88, 36, 40, 40)
    put(4, 12, 8, 84, 200, 60)
    put(4, 11, 8, 150, 200, 20)
    # 5 skills: 13 skill points; rows (hover 6+r, bar and label 9+r); 4 description
    page(5)
    put(5, 13, 8, 8, 160, 20)
    for r in range(3):
        y = 36 + r * 26
        put(5, 6 + r, 6, y, 160, 20, hover="row2")
        put(5, 9 + r, 8, y + 2, 156, 5)
    put(5, 4, 4, 120, 208, 84, W)
    # 6 quest log: rows (hover 10+r, title 14+r); 9 scroll bar; 8 description; 18 reward
    page(6)
    for r in range(4):
        y = 4 + r * 20
        put(6, 10 + r, 6, y, 204, 20, hover="row")
        put(6, 14 + r, 8, y + 1, 192, 18)
    put(6, 9, 210, 4, 4, 78)
    put(6, 8, 4, 88, 208, 80, W)
    put(6, 18, 4, 172, 208, 30)
    # 7 system: 3 title; rows (hover 4+r, label 8+r); 12 map size value beside row 0
    page(7)
    put(7, 3, 8, 8, 200, 20)
    for r in range(3):
        y = 40 + r * 26
        put(7, 4 + r, 6, y, 204, 20, hover="row")
        put(7, 8 + r, 8, y + 1, 150, 18)
    put(7, 12, 158, 41, 48, 18)
    # 11 shop: tabs 10, 12 (equipment, items) with their hovers 6, 7; 20 money; 5 rows (hover 15+r, icon 22+2r,
    # name 23+2r, price 32+r); 21 scroll bar; 14 description
    page(11)
    put(11, 10, 4, 4, 100, 20, draw="stab")
    put(11, 12, 112, 4, 100, 20, draw="stab")
    put(11, 6, 4, 4, 100, 20, hover="stabh")
    put(11, 7, 112, 4, 100, 20, hover="stabh")
    put(11, 20, 4, 28, 208, 18)
    for r in range(5):
        y = 50 + r * 20
        put(11, 15 + r, 6, y, 204, 20, hover="row")
        put(11, 22 + 2 * r, 6, y, 20, 20)
        put(11, 23 + 2 * r, 28, y, 122, 18)
        put(11, 32 + r, 154, y, 52, 18)
    put(11, 21, 210, 50, 4, 100)
    put(11, 14, 4, 154, 208, 50, W)
    # 12 quantity popup: 5 label, 7 item name, 4 quantity, 6 total
    put(12, 0, 44, 52, 128, 92, draw="pop")
    for k, i in enumerate([5, 7, 4, 6]):
        put(12, i, 48, 56 + k * 21, 120, 18)
    # 13 material exchange: 7 rows (hover 9+r, 40+r unused marker, icon 17+r, "name x10" 24+r, money 31+r);
    # 6 scroll bar; 38 money; 39 owned count of the selected material
    page(13)
    for r in range(7):
        y = 4 + r * 20
        put(13, 9 + r, 6, y, 204, 20, hover="row")
        put(13, 40 + r, 6, y, 204, 20)
        put(13, 17 + r, 6, y, 20, 20)
        put(13, 24 + r, 28, y, 134, 18)
        put(13, 31 + r, 166, y, 40, 18)
    put(13, 6, 210, 4, 4, 140)
    put(13, 38, 8, 150, 100, 18)
    put(13, 39, 112, 150, 96, 18)

    o = Out().s16(0).s16(len(forms))
    for items in forms:
        o.s16(len(items))
        for it in items:
            for v in it:
                o.s16(v)
    write("/bin/uiform.bin", o)

# ---- images ----

def gen_images():
    """The images GameCanvas/MapRenderer load by name, one flat colour each."""
    for name, w, h, rgb in [
            ("logo_1", 120, 60, 0xC03030), ("logo_2", 120, 60, 0x30A040), ("logo_3", 120, 60, 0x3050C0),
            ("s_1", 16, 16, 0xFFE080), ("s_2", 16, 16, 0xFFC060), ("s_3", 16, 16, 0xFFA040),
            ("s_4", 16, 16, 0xFF8020), ("s_s", 16, 16, 0xFFFFFF),
            ("yun", 40, 20, 0x6878A0), ("fengmian", 320, 240, 0x203050), ("xiaojiantou", 8, 8, 0xFFD800),
            ("gold", 18, 12, 0xE0B000),
            ("ui", 140, 50, 0x404040), ("hp", 63, 8, 0xD02020), ("mp", 48, 7, 0x2050D0), ("exp", 48, 7, 0x30B030),
            ("loading_1", 36, 36, 0xC0C0C0),
            ("pause", 100, 40, 0x606080), ("needSound", 200, 60, 0x505070), ("yes", 40, 16, 0x30A040),
            ("no", 40, 16, 0xC03030), ("tishi", 120, 16, 0x304060), ("renwu", 40, 16, 0x405070),
            ("caidan", 40, 16, 0x405070), ("smallmap", 50, 50, 0x283828)]:
        png(name, w, h, rgb)


def gen_images_digits():
    """The bitmap number strips (Draw.drawNumber: equal cells "0123456789/%+-:."), 3x5 glyphs on a
    transparent background, outlined in black where the cell has room; replaces the flat ones."""
    font = ["111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
            "111100111001111", "111100111101111", "111001010010010", "111101111101111", "111101111001111",
            "001001010100100", "101001010100101", "000010111010000", "000000111000000", "000010000010000",
            "000000000000010"]

    def strip(name, cells, cw, ch, scale, rgb):
        px = [[None] * (cw * cells) for _ in range(ch)]
        for c in range(cells):
            ox, oy = c * cw + 1, (ch - 5 * scale) // 2
            on = [(ox + x * scale + i, oy + y * scale + j) for y in range(5) for x in range(3)
                  if font[c][y * 3 + x] == "1" for i in range(scale) for j in range(scale)]
            if scale == 1:
                for x, y in on:
                    for nx in (x - 1, x, x + 1):
                        for ny in (y - 1, y, y + 1):
                            if c * cw <= nx < (c + 1) * cw and 0 <= ny < ch:
                                px[ny][nx] = 0
            for x, y in on:
                px[y][x] = rgb

        def chunk(kind, body):
            return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF)
        raw = b"".join(b"\x00" + b"".join(b"\x00\x00\x00\x00" if v is None else
                                           bytes([(v >> 16) & 0xFF, (v >> 8) & 0xFF, v & 0xFF, 255]) for v in row)
                       for row in px)
        body = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", cw * cells, ch, 8, 6, 0, 0, 0))
        write("/" + name + ".png", body + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))

    strip("smallnum", 16, 6, 8, 1, 0xFFFFFF)
    strip("goldnum", 10, 6, 8, 1, 0xFFD800)
    strip("num1", 10, 7, 10, 2, 0xFFFFFF)
    strip("num2", 10, 7, 10, 2, 0xFF4040)

# ---- sprites and maps (animation.bin, uires.bin, map.bin) ----

def gen_sprites_and_maps():
    """animation.bin / uires.bin (SpriteSet.loadAnimations) and map.bin (GameCanvas loadStep 15).
    Animation blob: u8 n, n x UTF image name, shorts modules (image, x, y, w, h each).
    Archive: s16 S, s32 setOffset[S+1], set blocks, s16 A, s32 blobOffset[A+1], blobs (offsets relative
    to the end of their table; an empty set block = no set). Set block: shorts suitInfo, shorts anims
    (pool indices), u8 actions, per action u8 frames, per frame shorts {ticks, body box, attack box,
    6 per part: anim, module, dx, dy, transform, suit slot}. Boxes are relative to the feet."""

    def blob(images, modules):
        o = Out().u8(len(images))
        for name, w, h, rgb in images:
            o.utf(name)
            png(name, w, h, rgb)
        return o.shorts([v for m in modules for v in m]).b

    def sprite_set(anims, actions):
        o = Out().shorts([0] * 5).shorts(anims).u8(len(actions))
        for frames in actions:
            o.u8(len(frames))
            for ticks, body, attack, parts in frames:
                o.shorts([ticks] + body + attack + [v for p in parts for v in p])
        return o.b

    def archive(sets, blobs):
        o = Out()
        for blocks in (sets, blobs):
            o.s16(len(blocks))
            pos = 0
            for b in blocks + [b""]:
                o.s32(pos)
                pos += len(b)
            for b in blocks:
                o.raw(b)
        return o

    none = [0, 0, 0, 0]
    body = [-12, -40, 12, 0]
    strike = [8, -36, 40, -8]
    # the hero's air attacks reach up to the flyers (kind 101 hovers 90-130 px above his feet)
    air_strike = [0, -120, 56, -8]

    def actor(colour, weapon, name):
        return blob([(name + "_body", 24, 40, colour), ("spr_eye", 4, 4, 0xFFFFFF), (name + "_weapon", 28, 6, weapon)],
                    [(0, 0, 0, 24, 40), (1, 0, 0, 4, 4), (2, 0, 0, 28, 6)])

    def actor_actions(attacks, body_slot=-1, weapon_slot=-1, strike_ticks=4, whole=(), air=(), bump=False):
        """48 actions: a two-frame bob; attack actions wind up, then strike with the weapon and the
        attack box (air_strike for the actions in `air`); actions in `whole` carry the attack box on both
        frames (bump: the body itself is the attack box, no weapon drawn)."""
        def parts(dy):
            return [(0, 0, -12, -40 + dy, 0, body_slot), (0, 1, 4, -36 + dy, 0, -1)]
        weapon = (0, 2, 12, -26, 0, weapon_slot)
        actions = []
        for a in range(48):
            if a in whole and bump:
                actions.append([(4, body, body, parts(0)), (4, body, body, parts(-1))])
            elif a in whole:
                actions.append([(4, body, strike, parts(0) + [weapon]), (4, body, strike, parts(-1) + [weapon])])
            elif a in attacks:
                box = air_strike if a in air else strike
                actions.append([(3, body, none, parts(0)), (strike_ticks, body, box, parts(0) + [weapon])])
            else:
                actions.append([(4, body, none, parts(0)), (4, body, none, parts(-1))])
        return actions

    def still(parts_for, ticks, box=none):
        return [[(ticks, box, none, parts_for(a))] for a in range(48)]

    # hero attack actions: combos 18-26; ActionIds air attacks [3][3]=27 (+1, +2), [3][4]=30, [3][7]=31,
    # [3][11]=32, crouch attack [9][5]=34 (+1, +2), suit-1 special [16][0]=39, spells [12][0]=44, [13][0]=45
    hero_attacks = set(range(18, 33)) | {34, 35, 36, 39, 44, 45}
    sets = [b""] * 63
    blobs = []

    def add(set_id, set_blobs, actions):
        anims = list(range(len(blobs), len(blobs) + len(set_blobs)))
        blobs.extend(set_blobs)
        sets[set_id] = sprite_set(anims, actions)

    # both heroes: anim 1 is the second hero's look, drawn when his weapon's suit code (1001) sets the
    # suit slots 3 (body) and 4 (weapon) to 1 << 8
    add(0, [actor(0x3060E0, 0xE0E0E0, "spr0"), actor(0x8040C0, 0xFFD040, "spr0v")],
        actor_actions(hero_attacks, 3, 4, air=range(27, 33)))
    add(2, [actor(0x40A040, 0xA0A0A0, "spr2")], actor_actions(()))
    add(3, [actor(0xC03030, 0xC0C0C0, "spr3")], actor_actions((8, 9, 10)))
    add(4, [actor(0xE08020, 0xC0C0C0, "spr4")], actor_actions((4,), strike_ticks=1, whole=(6,)))
    add(5, [actor(0x801818, 0xFF6000, "spr5")], actor_actions((), whole=(1,)))
    add(6, [actor(0xA02080, 0xE0E0E0, "spr6")], actor_actions((8, 28), whole=(6, 30, 31)))
    add(7, [actor(0x808080, 0x808080, "spr7")], actor_actions(()))
    add(8, [actor(0xE0D020, 0xE0D020, "spr8")], actor_actions((), whole=(0, 1), bump=True))
    # projectiles: the shot is its own attack box, action 4 = impact
    shot = [-6, -6, 6, 6]
    add(9, [blob([("spr9_shot", 12, 12, 0xFFF060), ("spr9_hit", 16, 16, 0xFFFFFF)],
                 [(0, 0, 0, 12, 12), (1, 0, 0, 16, 16)])],
        [[(3, shot, none if a == 4 else shot, [(0, 1 if a == 4 else 0, -8 if a == 4 else -6, -8 if a == 4 else -6, 0, -1)])] * 2
         for a in range(48)])
    add(10, [blob([("spr10_a", 16, 16, 0xFFFFFF), ("spr10_b", 24, 24, 0xFFF0A0)], [(0, 0, 0, 16, 16), (1, 0, 0, 24, 24)])],
        [[(2, [-8, -8, 8, 8], none, [(0, 0, -8, -8, 0, -1)]), (2, [-8, -8, 8, 8], none, [(0, 1, -12, -12, 0, -1)])]
         for a in range(48)])
    # objects: action 0 = normal, the others = hit/open
    add(11, [blob([("spr11_a", 24, 40, 0x8A5A2A), ("spr11_b", 24, 40, 0x4A3A2A)], [(0, 0, 0, 24, 40), (1, 0, 0, 24, 40)])],
        still(lambda a: [(0, 0 if a == 0 else 1, -12, -40, 0, -1)], 6, body))
    colours = [0xD0A080, 0xA0C0E0, 0xE0A0C0, 0xC0E0A0]
    add(12, [blob([("spr12_%d" % i, 48, 64, c) for i, c in enumerate(colours)], [(i, 0, 0, 48, 64) for i in range(4)])],
        still(lambda a: [(0, a % 4, -24, -64, 0, -1)], 8))
    add(13, [blob([("spr13_%d" % i, 16, 16, c) for i, c in enumerate([0xE04040, 0x40A0E0, 0x40C040, 0xE0C040])],
                  [(i, 0, 0, 16, 16) for i in range(4)])],
        still(lambda a: [(0, a % 4, -8, -8, 0, -1)], 8))
    add(28, [blob([("spr28", 32, 32, 0xFFFFC0)], [(0, 0, 0, 24, 24), (0, 0, 0, 32, 32)])],
        [[(3, none, none, [(0, 0, 0, 0, 0, -1)]), (3, none, none, [(0, 1, -4, -4, 0, -1)])] for a in range(48)])
    add(62, [blob([("spr62", 80, 80, 0x80C0FF)], [(0, 0, 0, 64, 64), (0, 0, 0, 80, 80)])],
        [[(4, none, none, [(0, 0, -32, -32, 0, -1)]), (4, none, none, [(0, 1, -40, -40, 0, -1)])] for a in range(48)])
    write("/bin/animation.bin", archive(sets, blobs))

    # uires.bin (the UI's sprite set): written by gen_uiform with the forms it draws

    # map.bin: tile set 0 = side-scrolling terrain, 1 = world map (SpriteDefs.tileCount = 2)
    tile_sets = [
        blob([("tile_sky", 16, 16, 0x203060), ("tile_ground", 16, 16, 0x7A5230), ("tile_wall", 16, 16, 0x606060),
              ("tile_plat", 16, 6, 0xC8A040), ("tile_grass", 16, 4, 0x40A040)],
             [(i, 0, 0, 16, 6 if i == 3 else 4 if i == 4 else 16) for i in range(5)]),
        blob([("tile_field", 16, 16, 0x50A050), ("tile_road", 16, 16, 0xC8B080), ("tile_water", 16, 16, 0x3070D0),
              ("tile_node", 16, 16, 0xD03030)],
             [(i, 0, 0, 16, 16) for i in range(4)])]

    def group(ids, tiles, frames):
        """ids (tile sets to keep), tiles [(frame entry, transform)], frames [(tile set, module)]"""
        o = Out().s8(len(ids))
        for i in ids:
            o.s16(i)
        for i in ids:
            o.s16(0)                      # no path nodes
        for pairs in (tiles, frames):
            o.u8(len(pairs))
            for a, b in pairs:
                o.u8(a).u8(b)
        return o.b

    # base tiles: 0 sky / field, 1 ground / road, 2 wall / water, 3 - / world-map node; overlay tiles: 0 platform,
    # 1 grass
    path_groups = [group([0], [(0, 0), (1, 0), (2, 0)], [(0, 0), (0, 1), (0, 2)]),
                   group([1], [(0, 0), (1, 0), (2, 0), (3, 0)], [(1, 0), (1, 1), (1, 2), (1, 3)])]
    object_groups = [group([0], [(0, 0), (1, 0)], [(0, 3), (0, 4)]), group([], [], [])]

    def side_map(c, r, extra=()):
        coll = [[0] * c for _ in range(r)]
        for y in range(r):
            coll[y][0] = coll[y][c - 1] = 10
        for y in (r - 2, r - 1):
            coll[y] = [10] * c
        for x, y, v in extra:
            coll[y][x] = v
        base = [[0 if coll[y][x] != 10 else 1 if y >= r - 2 else 2 for x in range(c)] for y in range(r)]
        over = [[0 if coll[y][x] == 17 else 1 if y == r - 2 and coll[y - 1][x] != 10 else 255
                 for x in range(c)] for y in range(r)]
        return c, r, 0, 0, base, over, coll

    def world_map(c, r):
        """road, lake, and a 2x2 marker centred on each node"""
        nodes = [(x // 16 - dx, y // 16 - dy) for _, (x, y), _ in WORLD_NODES for dx in (0, 1) for dy in (0, 1)]
        base = [[3 if (x, y) in nodes else 1 if y == 6 or x == 9 else 2 if 1 <= y <= 3 and 13 <= x <= 16 else 0
                 for x in range(c)] for y in range(r)]
        return c, r, 1, 1, base, [[255] * c for _ in range(r)], [[0] * c for _ in range(r)]

    map0 = [(x, 9, 17) for x in range(10, 17)] + [(x, y, 10) for x in (30, 31) for y in (11, 12)]
    # map 4: a one-way platform (row 17, x 192..287) under the point the "Về bản đồ" item lands at (232,264)
    map4 = [(x, 17, 17) for x in range(12, 18)]
    records = []
    for m in range(22):
        if m == 17:
            c, r, t0, t1, base, over, coll = world_map(18, 12)
        else:
            size = {0: (40, 15), 1: (64, 15), 4: (30, 20)}.get(m, (20, 15))
            c, r, t0, t1, base, over, coll = side_map(size[0], size[1], {0: map0, 4: map4}.get(m, ()))
        o = Out().s16(c).s16(r).s8(16).s8(16).s8(t0).s8(t1)
        for grid in (base, over, coll):
            o.raw(bytes(v for row in grid for v in row))
        records.append(o.b)

    o = Out().s8(0).s32(0)                # header table: none
    for blocks, count in ((records, Out.s8), (path_groups, Out.u8), (object_groups, Out.u8)):
        count(o, len(blocks))
        pos = 0
        for b in blocks + [b""]:
            o.s32(pos)
            pos += len(b)
        for b in blocks:
            o.raw(b)
    pos = 0
    for b in tile_sets + [b""]:
        o.s32(pos)
        pos += len(b)
    for b in tile_sets:
        o.raw(b)
    write("/bin/map.bin", o)

# ---- global tables, actor records and scripts (SpriteDefs, PlayerStats) ----

def gen_tables_and_scripts():
    """Global tables and per-map scripts (SpriteDefs, ActorDefs, PlayerStats, ItemSlot, TaskChain).
    common.bin: s16 spriteCount, s16 image-set pool size, s16 tileCount, s16 dialogSpriteIndex, s16 defaultIndex,
      s8 maps, per map shorts(sprite set ids its actors use).
    defs.bin: s16 n, n x (s16 kind, s16 traits); s16 styles, n x (s16 colour index, s16 font).
    questions.bin: s16 n, n x (UTF text, shorts signs, s8 options, UTF options).
    quests.bin: s16 flags + s8 kind each; s16 quests, each s8 kind, UTF title/description/start/finish,
      s16 type1, s32 value1, s16 type2, s32 value2, s16 item, s16 count, s16 equip, s16 count; s16 chains,
      each shorts quest ids.
    actors.bin / events.bin: s8 maps, s32 offset[maps+1] (from the end of the table), then per map:
      actors: s16 flagMask, s16 n, n x 55 shorts (records), s16 groups, per group s16 steps, s16 members,
        per member s16 actor + shorts keyframes {step, action, x, y}.
      events: s16 dialogs, each UTF text + shorts signs; s16 popups, each UTF; s16 scripts, each shorts code.
    Record: [0] def, [1] sprite set, [2] flags, [4] z, [5] action, [7] speed, [8],[9] x,y, [10..13] rect,
      [15..17] params, [18] trigger (1 touch rect, 2 fire inside rect, 3 defeated, 4 always), [19] script,
      [20..22], [23..25] conditions (kind 1 flag==, 2 flag!=, 3 quest==, 4 quest!=, 5 answer==; a, b),
      [26..54] params. Script ops: see PlayerStats. Dialog markup: [cN] style N, [/] style 0,
      [eN] expression N, [n] new line."""
    MAPS = 22
    HERO, NPC, PLAIN, SHOT, SPARK, E100, E101, E102, E105, B110, E111, SWITCH, B103, B202 = range(14)
    defs = [(81, 0), (81, 0), (0, 0), (4, 0), (0, 0), (100, 9), (101, 1), (102, 0), (105, 1), (110, 32),
            (111, 1), (9, 0), (103, 32), (202, 32)]
    melee = {26: 0, 27: 4, 28: 20, 29: 35, 30: 35, 31: 55, 32: 65, 33: 70, 34: 95, 35: 95, 36: 2, 37: 30,
             38: 10, 39: 0, 40: 50, 41: 0, 42: 20, 43: 10, 44: 15, 45: 15, 46: 160, 47: 40, 48: 48, 49: 160,
             50: 16, 51: 0, 52: -1, 53: 0, 54: -1}
    params = {E100: melee, E101: {26: 0, 27: 1, 54: 3}, E102: {15: 8}, E105: {26: 1, 27: 1, 53: 1, 54: 3},
              E111: {15: 10, 16: 14, 17: 1}}
    OPS = {"END": (0, 0), "DIALOG": (1, 5), "QUESTION": (2, 1), "PAN": (3, 3), "TASKS": (4, 1),
           "CUTSCENE": (5, 1), "MOVE": (6, 4), "ANIMATE": (7, 3), "TELEPORT": (8, 4), "FLAG": (9, 3),
           "QUEST": (10, 3), "COUNTDOWN": (11, 2), "POPUP": (12, 2), "MENU": (13, 2), "SAVE": (14, 0),
           "IF": (15, 4), "JUMP": (16, 1), "JOIN": (17, 0)}
    OFF = [-1000, -1000, -990, -990]

    def markup(text):
        out, signs, i = "", [], 0
        while i < len(text):
            if text[i] == "[":
                j = text.index("]", i)
                tag, i = text[i + 1:j], j + 1
                signs += [len(out)] + ([0, 0] if tag == "n" else [3, 0] if tag == "/" else
                                       [1 if tag[0] == "e" else 2, int(tag[1:])])
            else:
                out += text[i]
                i += 1
        return out, signs

    maps = [{"flags": 0, "actors": [], "groups": [], "dialogs": [], "popups": [], "scripts": []}
            for _ in range(MAPS)]

    def script(m, *cmds):
        """Assemble: ("IF", kind, a, b, label) / ("JUMP", label) skip to ("LABEL", name); DIALOG and POPUP
        take their text inline."""
        labels, pos = {}, 0
        for c in cmds:
            if c[0] == "LABEL":
                labels[c[1]] = pos
            else:
                pos += 1 + OPS[c[0]][1]
        code, pos = [], 0
        for c in cmds:
            if c[0] == "LABEL":
                continue
            op, n = OPS[c[0]]
            args = list(c[1:])
            pos += 1 + n
            if c[0] in ("IF", "JUMP"):
                args[-1] = labels[args[-1]] - pos
            elif c[0] == "DIALOG":
                maps[m]["dialogs"].append(markup(args[-1]))
                args[-1] = len(maps[m]["dialogs"]) - 1
            elif c[0] == "POPUP":
                maps[m]["popups"].append(args[-1])
                args[-1] = len(maps[m]["popups"]) - 1
            code += [op] + args
        maps[m]["scripts"].append(code)
        return len(maps[m]["scripts"]) - 1

    def actor(m, d, sprite, flags, x, y, rect=None, speed=2, trigger=(0, 0), cond1=(0, 0, 0), cond2=(0, 0, 0),
              extra=None, z=1):
        r = [0] * 55
        r[0], r[1], r[2], r[4], r[7], r[8], r[9] = d, sprite, flags, z, speed, x, y
        r[10:14] = rect or [x - 32, y - 64, x + 32, y + 8]
        for k, v in list(params.get(d, {}).items()) + list((extra or {}).items()):
            r[k] = v
        r[18:26] = list(trigger) + list(cond1) + list(cond2)
        maps[m]["actors"].append(r)
        return len(maps[m]["actors"]) - 1

    def zone(m, rect, trigger, cond1=(0, 0, 0), cond2=(0, 0, 0)):
        return actor(m, PLAIN, -1, 2, rect[0], rect[3], rect, 0, trigger, cond1, cond2)

    def floor(m):
        return 287 if m == 4 else 207

    # every map: hero (always active, visible) with its shot and hit-spark templates (records 1, 2)
    for m in range(MAPS):
        actor(m, HERO, 0, 12, 48, 80 if m == 17 else floor(m), extra={15: 1, 16: 2}, z=2)
        actor(m, SHOT, 9, 2, 0, 0, OFF, z=3)
        actor(m, SPARK, 10, 2, 0, 0, OFF, z=3)
    for m in (0, 1, 4):
        maps[m]["flags"] = 1
    saved = "Tảng đá cổ phát sáng... Trò chơi đã được lưu lại."

    # map 0: Đỉnh Hỏa Diệm Sơn
    s_old = script(0,
                   ("IF", 1, 2, 0, "met"),
                   ("DIALOG", 0, 3, 0, 0, "[e1][c3]Lão Tiên Ông:[/] Chào cháu! Núi [c1]Hỏa Diệm Sơn[/] đang bị "
                                          "[c5]yêu quái[/] chiếm giữ, dân làng ai cũng sợ hãi."),
                   ("QUESTION", 0),
                   ("IF", 5, 0, 0, "no"),
                   ("DIALOG", 0, 3, 0, 0, "[e2][/]Tốt lắm! Hãy lên bệ đá gặp [c2]Trưởng thôn[/],[n]ông ấy sẽ giao "
                                          "việc cho cháu."),
                   ("FLAG", 2, 0, 1),
                   ("JUMP", "end"),
                   ("LABEL", "no"),
                   ("DIALOG", 0, 3, 0, 0, "[e3][/]Không sao. Khi nào sẵn sàng thì quay lại gặp ta."),
                   ("JUMP", "end"),
                   ("LABEL", "met"),
                   ("DIALOG", 0, 3, 0, 0, "[e1][/][c2]Trưởng thôn[/] đang chờ cháu trên bệ đá đấy."),
                   ("LABEL", "end"))
    s_chief = script(0,
                     ("IF", 1, 2, 1, "first"),
                     ("DIALOG", 0, 4, 1, 1, "[e1][c3]Trưởng thôn:[/] Lão Tiên Ông đã kể về cháu. Ta có vài việc "
                                            "nhờ cháu."),
                     ("TASKS", 1),
                     # once Yêu vương's quest is handed in, the second hero joins
                     ("IF", 3, 0, 100, "end"),
                     ("IF", 1, 22, 0, "end"),
                     ("DIALOG", 0, 4, 1, 1, "[e2][c3]Trưởng thôn:[/] Cháu đã cứu cả làng! Con trai ta, [c2]A Phong[/], "
                                            "giỏi dùng thương.[n]Từ nay nó sẽ cùng cháu lên đường."),
                     ("FLAG", 22, 0, 1),
                     ("JOIN",),
                     ("POPUP", 2, "A Phong đã gia nhập!|Nhấn phím 0 để đổi vai chính."),
                     ("JUMP", "end"),
                     ("LABEL", "first"),
                     ("DIALOG", 0, 4, 1, 1, "[e2][/]Cháu là ai? Hãy đi gặp [c2]Lão Tiên Ông[/] trước đã."),
                     ("LABEL", "end"))
    s_save0 = script(0, ("SAVE",), ("DIALOG", 1, -1, 0, -1, saved))
    s_cut = script(0,
                   ("FLAG", 3, 0, 1),
                   ("PAN", 480, 120, 6),
                   ("CUTSCENE", 8),
                   ("MOVE", 7, 440, -1, 1),
                   ("ANIMATE", 7, 2, 1),
                   ("DIALOG", 0, 7, 1, 2, "[e2][c3]Tiểu đồng:[/] Nguy rồi! [c5]Yêu quái[/] đang kéo lên đỉnh núi![n]"
                                          "Mau xuống [c1]Hạ Sơn Lâm Đạo[/] chặn chúng!"),
                   ("COUNTDOWN", 120, 0),
                   ("FLAG", 10, 0, 1),
                   ("POPUP", 2, "Hãy đến Hạ Sơn Lâm Đạo trong 120 giây!"),
                   ("PAN", -1, 120, 8))
    s_boy = script(0, ("DIALOG", 0, 7, 1, 2, "[e1][/]Mau lên! Đường xuống núi ở phía bên phải."))
    s_to1 = script(0, ("TELEPORT", 1) + WORLD_NODES[1][2] + (0,))
    s_world0 = script(0, ("TELEPORT", 17, 48, 80, 0))
    actor(0, NPC, 2, 9, 136, 207, trigger=(2, s_old))                                   # 3
    actor(0, NPC, 2, 9, 224, 143, trigger=(2, s_chief))                                 # 4 on the platform
    actor(0, PLAIN, 11, 8, 312, 207, trigger=(2, s_save0))                              # 5 save stone
    zone(0, [376, 0, 392, 239], (1, s_cut), (1, 3, 0))                                  # 6
    actor(0, NPC, 2, 9, 600, 207, trigger=(2, s_boy), cond1=(1, 3, 1))                  # 7 messenger
    actor(0, PLAIN, -1, 2, 480, 120, OFF)                                               # 8 cutscene focus
    actor(0, B110, 7, 8, 280, 207)                                                      # 9
    zone(0, [590, 0, 623, 239], (1, s_to1))                                             # 10
    zone(0, [16, 0, 40, 239], (1, s_world0))                                            # 11
    maps[0]["groups"].append((50, [(8, [0, 0, 480, 120, 50, 0, 480, 120]),
                                   (7, [0, 1, 600, 207, 30, 0, 540, 207, 50, 0, -1, -1]),
                                   (0, [0, 0, -1, -1])]))

    # map 1: Hạ Sơn Lâm Đạo
    s_arrive = script(1, ("COUNTDOWN", 0, 0), ("FLAG", 4, 0, 1),
                      ("POPUP", 2, "Kịp lúc rồi!|Hãy diệt yêu quái trên đường."))
    s_back0 = script(1, ("TELEPORT", 0, 570, 207, 1))
    s_world1 = script(1, ("TELEPORT", 17, 144, 128, 0))
    s_boss = script(1, ("QUEST", 0, 0, 99),
                    ("POPUP", 2, "Đã đánh bại Yêu vương!|Hãy về báo Trưởng thôn."))
    s_chest = script(1,
                     ("IF", 1, 5, 0, "empty"),
                     ("IF", 3, 1, 1, "locked"),
                     ("QUEST", 1, 0, 99),
                     ("FLAG", 5, 0, 1),
                     ("POPUP", 2, "Tìm thấy bảo rương của Trưởng thôn!|Hãy mang về cho ông ấy."),
                     ("JUMP", "end"),
                     ("LABEL", "locked"),
                     ("DIALOG", 1, -1, 0, -1, "Một chiếc rương cũ bị khóa chặt. Có lẽ ai đó đang tìm nó."),
                     ("JUMP", "end"),
                     ("LABEL", "empty"),
                     ("DIALOG", 1, -1, 0, -1, "Chiếc rương đã trống."),
                     ("LABEL", "end"))
    actor(1, SHOT, 9, 2, 0, 0, OFF, z=3)                                                # 3 enemy shot
    zone(1, OFF, (4, s_arrive), (1, 3, 1), (1, 4, 0))                                   # 4
    zone(1, [16, 0, 40, 239], (1, s_back0))                                             # 5
    # one thing at a time, each hazard right of the fight before it (a hit pushes the hero back, to the left)
    zone(1, [974, 0, 1007, 239], (1, s_world1))                                         # 6
    actor(1, SWITCH, 11, 28, 100, 207)                                                  # 7
    actor(1, E100, 3, 9, 240, 207)                                                      # 8 melee
    actor(1, E102, 5, 8, 340, 207)                                                      # 9
    actor(1, E100, 3, 9, 440, 207, extra={28: 10, 29: 20, 30: 40, 54: 3})              # 10 shooter
    actor(1, E101, 4, 8, 480, 120)                                                      # 11
    actor(1, E100, 3, 9, 560, 207)                                                      # 12 melee
    actor(1, E111, 8, 8, 660, 150)                                                      # 13
    actor(1, B202, 11, 8, 760, 207)                                                     # 14
    actor(1, PLAIN, 11, 8, 940, 207, trigger=(2, s_chest))                              # 15 chest
    actor(1, E105, 6, 9, 880, 207, trigger=(3, s_boss), cond1=(3, 0, 1))                # 16 boss

    # map 4: Độ Giả Thôn (town)
    s_shop = script(4, ("DIALOG", 0, 3, 1, 3, "[e1][c3]Chủ tiệm:[/] Hàng tốt giá rẻ đây! Mời khách xem."),
                    ("MENU", 11, 1))
    s_cook = script(4, ("DIALOG", 0, 4, 1, 0, "[e1][c3]Đầu bếp Chương:[/] Có [c4]nguyên liệu[/] của yêu quái "
                                              "không? Ta đổi kim tiền cho."),
                    ("MENU", 13, 0))
    s_smith = script(4, ("DIALOG", 0, 5, 1, 1, "[e1][c3]Thợ rèn:[/] Để ta khảm bảo thạch vào trang bị cho."),
                     ("MENU", 4, 0))
    s_world4 = script(4, ("TELEPORT", 17, 240, 176, 0))
    s_save4 = script(4, ("SAVE",), ("DIALOG", 1, -1, 0, -1, saved))
    actor(4, NPC, 2, 9, 160, 287, trigger=(2, s_shop))                                  # 3
    actor(4, NPC, 2, 9, 240, 287, trigger=(2, s_cook))                                  # 4
    actor(4, NPC, 2, 9, 320, 287, trigger=(2, s_smith))                                 # 5
    zone(4, [16, 0, 40, 319], (1, s_world4))                                            # 6
    actor(4, PLAIN, 11, 8, 400, 287, trigger=(2, s_save4))                              # 7
    actor(4, B103, 11, 8, 440, 287)                                                     # 8 rock: the second hero breaks it

    # map 17: Bản đồ (world map), one node per place
    for target, node, spawn in WORLD_NODES:
        s = script(17, ("TELEPORT", target, spawn[0], spawn[1], 0))
        zone(17, [node[0] - 12, node[1] - 12, node[0] + 12, node[1] + 12], (1, s))

    def table(blocks):
        o = Out().s8(len(blocks))
        pos = 0
        for b in blocks + [b""]:
            o.s32(pos)
            pos += len(b)
        for b in blocks:
            o.raw(b)
        return o

    acts, events = [], []
    for mp in maps:
        o = Out().s16(mp["flags"]).s16(len(mp["actors"]))
        for r in mp["actors"]:
            for v in r:
                o.s16(v)
        o.s16(len(mp["groups"]))
        for steps, members in mp["groups"]:
            o.s16(steps).s16(len(members))
            for a, frames in members:
                o.s16(a).shorts(frames)
        acts.append(o.b)
        o = Out().s16(len(mp["dialogs"]))
        for text, signs in mp["dialogs"]:
            o.utf(text).shorts(signs)
        o.s16(len(mp["popups"]))
        for text in mp["popups"]:
            o.utf(text)
        o.s16(len(mp["scripts"]))
        for code in mp["scripts"]:
            o.shorts(code)
        events.append(o.b)
    write("/bin/actors.bin", table(acts))
    write("/bin/events.bin", table(events))

    # sprite sets, pool of 64 image sets (animation.bin has fewer), 2 tile sets (map.bin), portraits 12, icons 13
    o = Out().s16(63).s16(64).s16(2).s16(12).s16(13).s8(MAPS)
    for mp in maps:
        o.shorts(sorted(set(r[1] for r in mp["actors"] if r[1] >= 0)))
    write("/bin/common.bin", o)

    o = Out().s16(len(defs))
    for kind, traits in defs:
        o.s16(kind).s16(traits)
    styles = [(0, 0), (1, 0), (2, 1), (3, 0), (4, 0), (5, 1)]
    o.s16(len(styles))
    for colour, font in styles:
        o.s16(colour).s16(font)
    write("/bin/defs.bin", o)

    questions = [("[c3]Lão Tiên Ông:[/] Cháu có muốn giúp dân làng diệt [c5]yêu quái[/] không?",
                  ["Cháu sẽ giúp!", "Để cháu nghĩ đã..."])]
    o = Out().s16(len(questions))
    for text, options in questions:
        text, signs = markup(text)
        o.utf(text).shorts(signs).s8(len(options))
        for opt in options:
            o.utf(opt)
    write("/bin/questions.bin", o)

    # flags: 2 agreed to help, 3 messenger cutscene seen, 4 reached map 1 in time, 5 chest opened,
    # 10 town portal forbidden (per map), 22 hero switch allowed, 23 = SmsGame.bought[1]; kinds: 2 for 10..15,
    # 0 (kept across new games) for 24..31, 1 for the others
    kinds = [2 if 10 <= i <= 15 else 0 if i >= 24 else 1 for i in range(32)]
    none = -32768
    quests = [(0, "Diệt Yêu vương", "Yêu vương chiếm giữ Hạ Sơn Lâm Đạo.|Hãy đánh bại nó.",
               "Trưởng thôn: Yêu vương ở cuối Hạ Sơn Lâm Đạo.#Hãy đánh bại nó rồi quay về đây.",
               "Trưởng thôn: Cháu đã diệt được Yêu vương!#Dân làng mang ơn cháu.",
               14, 600, 35, 200, 1, 3, none, 0),
              (1, "Tìm bảo rương", "Chiếc rương gia truyền bị thất lạc ở Hạ Sơn Lâm Đạo.|Hãy tìm nó.",
               "Trưởng thôn: Rương gia truyền của ta rơi ở Hạ Sơn Lâm Đạo.#Cháu tìm giúp ta nhé.",
               "Trưởng thôn: Đúng là rương của ta rồi!#Cảm ơn cháu nhiều.",
               4, 5, 1, 50, none, 0, 8, 1)]
    o = Out().s16(len(kinds))
    for k in kinds:
        o.s8(k)
    o.s16(len(quests))
    for kind, title, desc, start, finish, t1, v1, t2, v2, item, n_item, equip, n_equip in quests:
        o.s8(kind).utf(title).utf(desc).utf(start).utf(finish)
        o.s16(t1).s32(v1).s16(t2).s32(v2).s16(item).s16(n_item).s16(equip).s16(n_equip)
    chains = [[0, 1]]
    o.s16(len(chains))
    for ids in chains:
        o.shorts(ids)
    write("/bin/quests.bin", o)


# ---- items (GameData) ----

def gen_items():
    """/bin/items.bin, read by GameData.init. Per kind (0 equipment, 1 bag item, 2 skill): s16 n, then n x
    (s16 id, UTF name, UTF description, UTF suit code, shorts attr[8], shorts bonus[8], shorts step[8]).
    attr: 0 icon (action of sprite set 13), 1 buy price (0 = not for sale), 2 required level (equipment) /
    next skill id (skill, -1 = top skill), 3 slot type 0 weapon 1 armour 4 jewellery (equipment) / bag tab
    0 usable 1 gem 2 material (item), 4 subtype (weapon style / skill tier = row of `items`), 5 start level,
    6 max level, 7 forge gem id (equipment). bonus/step: stats 0 hp, 1 maxHp, 2 mp, 3 maxMp, 4 atk, 5 def,
    6 crit%, 7 chance % that the weapon's shots do not stagger (Enemy reads the weapon's [7]); equipment bonus = bonus + step * (level - start level).
    Then rows (s16 n + n shorts) of heroes {job, -, -, skill 0, -, skill 1}, startItems, jobItems, items
    (skill tier rows, [6] = base MP cost), and shorts of forge chances, shop equipment, shop items,
    exchange materials. Bag keys are 0x1000|id: foods 0-5 (keys * and #), Tien Dan 33 (revive)."""
    def st(hp=0, mhp=0, mp=0, mmp=0, atk=0, df=0, crit=0, hold=0):
        return [hp, mhp, mp, mmp, atk, df, crit, hold]
    equip = [  # id, name, description, icon, price, level, slot, sub, gem, bonus, step
        (0, "Mộc kiếm", "Thanh kiếm gỗ tập luyện", 0, 100, 1, 0, 0, 8, st(atk=5), st(atk=2)),
        (1, "Thiết kiếm", "Kiếm sắt sắc bén", 1, 800, 5, 0, 0, 8, st(atk=15), st(atk=3)),
        (2, "Song Tiệt Côn", "Côn đôi, đánh liên hoàn", 2, 2500, 10, 0, 1, 8, st(atk=28, crit=3, hold=20), st(atk=4)),
        (3, "Thanh Long kiếm", "Bảo kiếm của rồng xanh", 3, 6000, 15, 0, 2, 8, st(atk=45), st(atk=6)),
        (4, "Trường thương", "Cây thương dài bằng sắt", 4, 100, 1, 0, 0, 8, st(atk=6), st(atk=2)),
        (5, "Lai phục thương", "Thương phóng ra rồi quay về", 5, 2200, 8, 0, 1, 8, st(atk=24), st(atk=4)),
        (6, "Bá vương thương", "Thương của bá vương", 6, 6500, 15, 0, 2, 8, st(atk=48), st(atk=6)),
        (7, "Áo vải", "Áo vải thô", 7, 80, 1, 1, 0, 9, st(mhp=20, df=3), st(df=2)),
        (8, "Giáp da", "Giáp làm bằng da thú", 8, 700, 5, 1, 0, 9, st(mhp=50, df=10), st(df=3)),
        (9, "Giáp sắt", "Giáp sắt nặng và chắc", 9, 3000, 12, 1, 0, 9, st(mhp=120, df=22), st(df=5)),
        (10, "Ngọc bội", "Ngọc đeo tăng bạo kích", 10, 900, 3, 4, 0, 10, st(mmp=30, crit=3), st(crit=1)),
        (11, "Hộ thân phù", "Bùa hộ thân quý hiếm", 11, 3500, 10, 4, 0, 10, st(mhp=100, mmp=60, crit=6), st(crit=2)),
    ]
    bag = [  # id, name, description, icon, price, tab, effect
        (0, "Bánh bao", "Sinh mệnh +50 (phím *)", 12, 20, 0, st(hp=50)),
        (1, "Cơm nắm", "Sinh mệnh +120 (phím *)", 13, 50, 0, st(hp=120)),
        (2, "Thịt nướng", "Sinh mệnh +300 (phím *)", 14, 120, 0, st(hp=300)),
        (3, "Trà xanh", "Tinh lực +30 (phím #)", 15, 20, 0, st(mp=30)),
        (4, "Canh sâm", "Tinh lực +80 (phím #)", 16, 50, 0, st(mp=80)),
        (5, "Rượu thuốc", "Tinh lực +200 (phím #)", 17, 120, 0, st(mp=200)),
        (6, "Về bản đồ", "Trở về thành ngay lập tức", 18, 100, 0, st()),
        (7, "Kinh nghiệm hán bảo", "Đẳng cấp + 1", 19, 2000, 0, st()),
        (8, "Bùa tấn công", "Bảo thạch để khảm vũ khí", 20, 300, 1, st()),
        (9, "Phòng ngự thạch", "Bảo thạch để khảm hộ giáp", 21, 300, 1, st()),
        (10, "Bạo kích châu", "Bảo thạch để khảm vật phẩm", 22, 300, 1, st()),
        (11, "Da sói", "Nguyên liệu để đổi tiền", 23, 0, 2, st()),
        (12, "Nanh lợn rừng", "Nguyên liệu để đổi tiền", 24, 0, 2, st()),
        (13, "Lông đại bàng", "Nguyên liệu để đổi tiền", 25, 0, 2, st()),
        (14, "Vảy mãng xà", "Nguyên liệu để đổi tiền", 26, 0, 2, st()),
        (15, "Sừng tê giác", "Nguyên liệu để đổi tiền", 27, 0, 2, st()),
        (16, "Mai rùa", "Nguyên liệu để đổi tiền", 28, 0, 2, st()),
        (17, "Xương hổ", "Nguyên liệu để đổi tiền", 29, 0, 2, st()),
        (18, "Ngọc trai", "Nguyên liệu để đổi tiền", 30, 0, 2, st()),
        (19, "Gỗ trầm hương", "Nguyên liệu để đổi tiền", 31, 0, 2, st()),
        (20, "Quặng sắt", "Nguyên liệu để đổi tiền", 32, 0, 2, st()),
        (33, "Tiên Đan", "Hồi phục hoàn toàn khi tử vong", 33, 500, 0, st(hp=500, mp=200)),
    ]
    skills = [  # id, name, description, icon, next id, tier, start level, max level
        (0, "Kiếm khí", "Phóng kiếm khí về phía trước", 34, 1, 0, 1, 5),
        (1, "Kiếm khí phá không", "Kiếm khí mạnh hơn", 35, 2, 1, 1, 5),
        (2, "Vạn kiếm quy tông", "Kiếm khí mạnh nhất", 36, -1, 2, 5, 5),
        (3, "Hỏa cầu", "Phóng quả cầu lửa", 37, 4, 0, 1, 5),
        (4, "Liệt hỏa", "Lửa cháy dữ dội", 38, 5, 1, 1, 5),
        (5, "Hỏa long", "Rồng lửa thiêu đốt kẻ thù", 39, -1, 2, 5, 5),
        (6, "Thương ảnh", "Phóng bóng thương", 40, 7, 0, 1, 5),
        (7, "Bách điểu triều phượng", "Trăm bóng thương bay ra", 41, 8, 1, 1, 5),
        (8, "Thiên quân phá", "Đòn thương mạnh nhất", 42, -1, 2, 5, 5),
        (9, "Lôi kích", "Gọi sét đánh kẻ thù", 43, 10, 0, 1, 5),
        (10, "Lôi minh", "Sấm sét dữ dội", 44, 11, 1, 1, 5),
        (11, "Cửu thiên lôi động", "Sét chín tầng trời", 45, -1, 2, 5, 5),
    ]
    o = Out()
    o.s16(len(equip))
    for i, name, desc, icon, price, lv, slot, sub, gem, bonus, step in equip:
        suit = "1001" if i in (4, 5, 6) else ""  # the second hero's spears give him his own look
        o.s16(i).utf(name).utf(desc).utf(suit).shorts([icon, price, lv, slot, sub, 1, 10, gem]).shorts(bonus).shorts(step)
    o.s16(len(bag))
    for i, name, desc, icon, price, tab, bonus in bag:
        o.s16(i).utf(name).utf(desc).utf("").shorts([icon, price, 0, tab, 0, 0, 0, 0]).shorts(bonus).shorts(st())
    o.s16(len(skills))
    for i, name, desc, icon, nxt, tier, start, top in skills:
        o.s16(i).utf(name).utf(desc).utf("").shorts([icon, 0, nxt, 0, tier, start, top, 0]).shorts(st()).shorts(st())
    for rows in ([[0, 0, 0, 0, 0, 3], [1, 0, 0, 6, 0, 9]],  # heroes
                 [[0, 7], [4]],  # startItems
                 [[0, 1, 2, 3, 7, 8, 9, 10, 11], [4, 5, 6, 7, 8, 9, 10, 11]],  # jobItems
                 [[0] * 6 + [mp] for mp in (0, 10, 20)]):  # items: skill tiers
        o.s16(len(rows))
        for r in rows:
            o.shorts(r)
    o.shorts([100, 100, 90, 85, 80, 75, 65, 60, 50, 40, 30])
    o.shorts([1, 2, 3, 5, 6, 8, 9, 10, 11])
    o.shorts([0, 1, 2, 3, 4, 5, 33, 6, 7, 8, 9, 10])
    o.shorts(list(range(11, 21)))
    write("/bin/items.bin", o)



def main():
    for name in sorted(globals()):
        if name.startswith("gen_"):
            globals()[name]()


if __name__ == "__main__":
    main()
