#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources: /raw, /msn and the sounds /sound1.wav to
/sound5.wav. The art is blank placeholders (flat colours, a size for each pose) and the sounds are
silence. Run from the project root: python3 tools/gendata.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))


def png(w, h, colours, pixel=lambda x, y: 1, clear=False):
    """An 8-bit palette PNG whose PLTE chunk follows IHDR, so its colours start at byte 41."""
    rows = b"".join(b"\0" + bytes(pixel(x, y) for x in range(w)) for y in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 3, 0, 0, 0))
            + chunk(b"PLTE", b"".join(colours)) + (chunk(b"tRNS", b"\0") if clear else b"")
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def rgb(v):
    return struct.pack(">I", v)[1:]


def palettes(*bodies):
    """Sprite palettes as loadCachedImage copies them: the colour count, then for each palette its
    colours and the CRC of its PLTE chunk."""
    out = b"\4"
    for body in bodies:
        colours = rgb(0xFF00FF) + rgb(body) + rgb(0xF0D0A0) + rgb(0x101010)
        out += colours + struct.pack(">I", zlib.crc32(b"PLTE" + colours))
    return out


def sprite(w, h):
    """A figure of colour 1 outlined in 3, with a face of colour 2 at its front (right) edge."""
    def pixel(x, y):
        if x == 0 or y == 0 or x == w - 1 or y == h - 1:
            return 3
        return 2 if x >= w - 6 and y < min(8, h - 1) else 1
    return png(w, h, [rgb(0xFF00FF), rgb(0x4060C0), rgb(0xF0D0A0), rgb(0x101010)], pixel, True)


def flat(w, h, *colours):
    return png(w, h, [rgb(c) for c in colours] or [rgb(0)], lambda x, y: 0)


# Poses: stand, walk, wind-up, attack, hit, down, dying, pick-up, respawn, kick (width, height).
POSES = [(24, 48), (28, 46), (26, 44), (40, 46), (22, 42), (48, 16), (40, 26), (28, 34), (20, 54), (44, 40)]
STAND, WALK, WIND, ATTACK, HIT, DOWN, DYING, PICKUP, RISE, KICK = range(10)


def frame(image, step=0, drop=-1, reach=0, damage=0, heavy=False):
    flags = 0 if drop < 0 else 0x80 | (0x40 if heavy else 0) | drop
    return struct.pack(">BbBBB", image, step, flags, reach, damage)


def fighter(base, punch, kick, codes=(0, 0, 0, 0, 0), moves=(0, 0, 7, 0, 8, 5, 6, 0, 7, 0)):
    """LevelData of one kind: its animations 0 to 14, then its move table for digits 0 to 9.
    punch and kick are (reach, damage); codes are the drop codes of animations 5, 9, 10, 11, 14."""
    i = lambda pose: base + pose
    attack = lambda pose, hit, code, heavy: ([frame(i(WIND))] * 2 + [frame(i(pose), 2, code, hit[0], hit[1], heavy)]
                                             + [frame(i(pose))] * 2 + [frame(i(WIND))])
    anims = [
        (1, [frame(i(STAND))]),
        (1, [frame(i(STAND))]),
        (2, [frame(i(HIT), -3)] * 3 + [frame(i(DYING), -2)] * 3 + [frame(i(DOWN))] * 14),
        (3, [frame(i(HIT), -3)] * 4),
        (4, [frame(i(HIT), -4)] * 2 + [frame(i(DOWN), -3)] * 3 + [frame(i(DOWN))] * 10 + [frame(i(PICKUP))] * 2),
        (5, attack(ATTACK, punch, codes[0], False)),
        (5, [frame(i(WALK), 4), frame(i(STAND), 4)] * 2),
        (5, [frame(i(WALK))] * 2),
        (5, [frame(i(WALK)), frame(i(STAND))]),
        (5, attack(KICK, kick, codes[1], True)),
        (5, attack(KICK, kick, codes[2], True)),
        (5, attack(KICK, kick, codes[3], True)),
        (5, [frame(i(PICKUP))] * 6),
        (5, [frame(i(RISE))]),
        (5, attack(KICK, kick, codes[4], True)),
    ]
    out = bytes([len(anims)])
    for state, frames in anims:
        out += bytes([state, len(frames)]) + b"".join(frames)
    return out + bytes(moves)


def box(base):
    """LevelData of a breakable object: it stands, shakes when hit and breaks; it never moves."""
    whole, shaken, broken = (bytes([1, 1]) + frame(base), bytes([3, 3]) + frame(base + 1) * 3,
                             bytes([2, 8]) + frame(base + 2) * 8)
    return bytes([5]) + whole + whole + broken + shaken + shaken + bytes(10)


def table(lines):
    return struct.pack(">H", len(lines)) + b"".join(struct.pack(">H", len(s.encode())) + s.encode() for s in lines)


def index(entries):
    offsets, at = [], 0
    for e in entries:
        offsets.append(at)
        at += len(e)
    return bytes([len(offsets)]) + b"".join(struct.pack(">i", o) for o in offsets) + b"".join(entries)


def backdrop_bits(tiles):
    return sum((1 + t % 3) << (2 * t) for t in range(tiles))


INSTRUCTIONS = [
    "【操作说明】", "数字键2：向上走", "数字键8：向下走", "数字键6：向前走", "数字键4：转身",
    "数字键5：出拳、拾取", "数字键3、9：飞踢", "数字键1、7：扫腿", "数字键0：换武器", "右软键：暂停菜单",
    "左软键：返回", "打倒每一波敌人，", "警示图标闪烁时前进，", "打碎木箱会掉出道具，", "拾到兵器可换武器。",
]


def raw():
    images = [flat(1, 1)] * 118
    for kind, base, scale in ((0, 0, 1.0), (1, 62, 1.0), (2, 72, 1.05), (4, 82, 1.25)):
        for pose, (w, h) in enumerate(POSES):
            images[base + pose] = sprite(int(w * scale), int(h * scale))
    images[92], images[93], images[94] = sprite(30, 30), sprite(32, 26), sprite(36, 10)
    for item, colour in zip(range(54, 62), (0xC0C0C0, 0xF060D4, 0xFF3030, 0xFFD700, 0xFFA000, 0x60E060, 0x30C030, 0x008000)):
        images[item] = flat(20, 20, colour)
    images[115] = png(144, 100, [rgb(0x6A7FA0), rgb(0x8A6A4A), rgb(0x5A8A5A)], lambda x, y: x // 48)
    images[116] = png(144, 100, [rgb(0x4A3A5A), rgb(0x7A5A3A), rgb(0x3A5A6A)], lambda x, y: x // 48)
    images[117] = png(176, 204, [rgb(0x602020), rgb(0x903030)], lambda x, y: 1 if 96 <= y < 200 else 0)
    resources = images + [
        flat(32, 16, 0xE02020), flat(64, 50, 0x807060), flat(28, 36, 0x4060C0),
        flat(166, 120, 0xC08040), flat(80, 60, 0x806040), flat(12, 8, 0x000000),
        fighter(0, (30, 24), (38, 36), codes=(9, 13, 2, 3, 10), moves=(0, 10, 7, 9, 8, 5, 6, 11, 7, 14)),
        fighter(62, (28, 16), (34, 24)),
        fighter(72, (28, 20), (36, 30), moves=(0, 0, 7, 9, 8, 5, 6, 0, 7, 9)),
        box(92),
        fighter(82, (32, 30), (40, 45), moves=(0, 0, 7, 9, 8, 5, 6, 0, 7, 9)),
        palettes(0x30A030, 0x8A5A2A, 0x707070, 0x7030A0, 0xA08020, 0xC06020),
        palettes(0x4060C0, 0xC040B0, 0xD02020),
        table(INSTRUCTIONS),
    ]
    return index(resources)


def level(image, scale, stages, pages, events):
    """Events: (stage, wave, kind, x - 64, depth, facing, health)."""
    tiles = sum(stages) // 48 + 5
    return (struct.pack(">bbBHBq", image, 0, len(stages), len(events), scale, backdrop_bits(min(tiles, 31)))
            + bytes(pages) + b"".join(struct.pack(">h", s - 88) for s in stages)
            + b"".join(struct.pack(">bbbbbbb", *e) for e in events))


LEVELS = [
    level(1, 10, [400, 480, 480], [0, 1, 2, 3], [
        (0, 0, 3, 60, 20, 1, 30), (0, 0, 1, 110, 10, 1, 6), (0, 0, 1, 120, 30, 1, 6),
        (0, 1, 2, 110, 20, 1, 8), (0, 1, 1, -50, 40, 0, 6),
        (1, 2, 3, 90, 40, 1, 30), (1, 2, 1, 110, 20, 1, 6), (1, 2, 2, 120, 40, 1, 8),
        (1, 3, 2, 110, 10, 1, 8), (1, 3, 2, -50, 30, 0, 8),
        (2, 4, 1, 100, 10, 1, 6), (2, 4, 2, 110, 30, 1, 8), (2, 4, 1, -50, 20, 0, 6)]),
    level(2, 10, [400, 480, 400], [4, 5, 2, 3], [
        (0, 0, 1, 100, 10, 1, 8), (0, 0, 2, 110, 30, 1, 10), (0, 1, 2, 110, 20, 1, 10),
        (0, 1, 1, -50, 40, 0, 8), (1, 2, 1, 100, 20, 1, 8), (1, 2, 1, 110, 40, 1, 8),
        (1, 2, 2, -50, 10, 0, 10), (2, 3, 4, 110, 20, 1, 40), (2, 4, 1, 100, 10, 1, 8),
        (2, 4, 2, -50, 40, 0, 10)]),
    level(1, 10, [400, 480], [5, 4, 2, 3], [
        (0, 0, 3, 70, 30, 1, 30), (0, 0, 2, 110, 10, 1, 8), (0, 0, 2, 120, 40, 1, 8),
        (0, 1, 1, 110, 20, 1, 6), (0, 1, 1, -50, 30, 0, 6), (0, 1, 2, 120, 40, 1, 8),
        (1, 2, 3, 80, 10, 1, 30), (1, 2, 2, 110, 30, 1, 8), (1, 3, 1, 100, 20, 1, 6),
        (1, 3, 2, 110, 40, 1, 8), (1, 3, 1, -50, 10, 0, 6)]),
]


def cutscene(lines, image, pages, frames):
    """Frames: (dialogue or None, box style, entries), a dialogue as line << 1 plus 1 for a second
    line; entries as (kind, x - 64, depth, animation, frame, facing), kind 0 for the player."""
    data = b""
    for say, style, entries in frames:
        data += struct.pack(">Bbb", len(entries), -1 if say is None else say, style)
        data += b"".join(struct.pack(">bbbbbb", *e) for e in entries)
    return (table(lines) + struct.pack(">bbHiq", image, 0, len(frames), len(data), backdrop_bits(4))
            + bytes(pages) + data)


def meeting(foe, lines, pages, image=1):
    """The player and a foe meet and talk (line 0, then lines 1 and 2); the foe strikes; lines 3
    and 4 follow, and the scene ends."""
    me, him = (0, -24, 0, 1, 0, 0), (foe, 40, 0, 1, 0, 1)
    frames = [(None, 0, [me, him]), (0, 0, []), (3, 1, [])]
    frames += [(None, 0, [me, (foe, 40, 0, 5, f, 1)]) for f in range(6)]
    frames += [(None, 0, [(0, -24, 0, 3, f, 0), him]) for f in range(4)]
    frames += [(7, 0, [me, him]), (None, 0, [])]
    return cutscene(lines, image, pages, frames)


CUTSCENES = [
    meeting(1, ["恶霸：哪来的野汉子！", "好汉：路见不平，", "自当拔刀相助！", "恶霸：兄弟们，",
                "给我往死里打！"], [0, 1, 2, 3]),
    meeting(2, ["差役：奉命拿你！", "好汉：我犯了何罪？", "差役：少废话，", "跟我们走一趟！",
                "好汉：休想！"], [2, 1, 0, 3], 2),
    meeting(4, ["陆虞候：你还活着？", "好汉：你设计害我，", "今日休想逃走！", "陆虞候：来人，",
                "给我拿下！"], [4, 5, 2, 2], 2),
    meeting(1, ["喽啰：此路是我开！", "好汉：让开！", "我有急事在身。", "喽啰：想过去？",
                "留下买路钱！"], [3, 0, 2, 3]),
]

# The story texts: drawScroll draws eight characters of each line, one column a line.
STORIES = [
    ["世道乱，奸臣当道", "恶霸欺压，百姓苦", "有一位好汉遭陷害", "流落江湖无处安身", "他立誓为民除害，",
     "也要向仇人讨公道", "这一天他来到镇上"],
    ["奸贼终于伏法了，", "乡亲们重见天日。", "好汉不求名和利，", "只身又踏上旅途。", "江湖路远后会有期",
     "全剧终谢谢游玩！"],
]


def wav():
    samples = b"\x80" * 800
    return (b"RIFF" + struct.pack("<I", 36 + len(samples)) + b"WAVEfmt "
            + struct.pack("<IHHIIHH", 16, 1, 1, 8000, 8000, 1, 8) + b"data" + struct.pack("<I", len(samples)) + samples)


if __name__ == "__main__":
    msn = LEVELS + [CUTSCENES[0], b"", CUTSCENES[1], b"", CUTSCENES[2], b"", CUTSCENES[3], b""]
    msn += [table(s) for s in STORIES]
    files = {"raw": raw(), "msn": index(msn)}
    for i in range(1, 6):
        files["sound%d.wav" % i] = wav()
    os.makedirs(OUT, exist_ok=True)
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)
