#!/usr/bin/env python3
"""Writes the game's plainest working content under src/main/resources (run from the repo root).

Images are one-colour placeholders; map tiles and unit sheets are indexed PNGs without their IEND
chunk (PngLoader appends it). Music is one silent MIDI file per track. Data files follow the read
order of the classes that load them (DataInputStream, big-endian, UTF = 2-byte length + UTF-8).
"""
import os, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def B(*v): return b''.join(struct.pack('>b', x) for x in v)
def S(*v): return b''.join(struct.pack('>h', x) for x in v)
def I(*v): return b''.join(struct.pack('>i', x) for x in v)
def Z(v): return struct.pack('>?', v)
def U(s):
    d = s.encode('utf-8')
    return struct.pack('>H', len(d)) + d


def write(path, data):
    full = os.path.join(ROOT, path.lstrip('/'))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)


def png(path, w, h, rgb=(96, 96, 160), patched=False):
    """A one-colour indexed PNG of w x h; patched drops the IEND chunk for PngLoader."""
    raw = b''.join(b'\0' + b'\0' * w for _ in range(h))
    data = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', bytes(rgb)) + chunk(b'IDAT', zlib.compress(raw)))
    write(path, data if patched else data + chunk(b'IEND', b''))


def midi(name):
    """A silent one-track MIDI file: a single end-of-track event."""
    track = b'\x00\xff\x2f\x00'
    write('/music/' + name, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)


def images():
    t = '/images/title/'
    grids = {  # name: (columns, rows, frame width, frame height)
        'e7play': (17, 1, 10, 10), 'title': (1, 1, 208, 208), 'select': (1, 1, 60, 72),
        'text': (6, 1, 56, 12), 'info_cursor': (1, 1, 8, 8), 'pushanykey': (1, 1, 80, 12),
        'logo0': (1, 1, 120, 60),
        'menu01': (3, 3, 8, 8), 'menu02': (3, 3, 8, 8), 'menu05': (3, 3, 8, 8), 'menu06': (3, 3, 8, 8),
        'arrow': (4, 1, 8, 8), 'soft_key': (3, 1, 16, 16), 'bar_orange': (3, 1, 4, 4), 'ok_cancel': (4, 1, 30, 16),
        'command': (16, 1, 20, 20), 'stand': (2, 1, 16, 16), 'status': (12, 1, 10, 10), 'element': (3, 1, 10, 10),
        'move': (1, 1, 12, 8), 'lv_exp': (2, 1, 16, 8), 'bar': (1, 2, 30, 4), 'white_number_s': (11, 1, 6, 8),
        '+-': (2, 1, 6, 8), 'max': (1, 1, 16, 8), 'money_bar': (1, 1, 100, 16), 'item_icon': (9, 1, 12, 12),
        'range': (3, 1, 40, 32), 'loading': (1, 1, 60, 12), 'cursor_a': (1, 1, 16, 16), 'cursor': (1, 1, 40, 32),
        'no_icon': (4, 1, 20, 20), 'skill_icon': (6, 1, 12, 12), 'state_icon': (23, 1, 10, 10),
        'bookmark': (4, 1, 40, 16), 'savebar': (1, 1, 100, 12), 'savebar_ok': (1, 1, 100, 12),
        'fusion01': (1, 1, 100, 12), 'fusion02': (1, 1, 100, 12), 'start_win': (2, 1, 120, 40),
        'number_1': (10, 1, 6, 8), 'number_2': (10, 1, 6, 8), 'number_3': (10, 1, 6, 8),
        'att_def': (2, 1, 20, 20), 'att_hit': (2, 1, 20, 20), 'flash': (5, 1, 66, 80),
        'block': (3, 1, 32, 16), 'duck': (3, 1, 32, 16), 'lvup': (3, 1, 32, 16),
        'white_number_m': (10, 1, 8, 12), 'award': (4, 1, 20, 20), 'over': (1, 1, 120, 40),
    }
    for i, (name, (c, r, w, h)) in enumerate(grids.items()):
        png(t + name + '.png', c * w, r * h, (40 + 37 * i % 200, 200 - 23 * i % 160, 90 + 51 * i % 150))
    for face in ('f0.png', 'f1.png', 'f2.png', 'f3.png', 'face01007.png', 'shop.png'):
        png('/images/face/' + face, 48, 48, (200, 160, 120))
    png('/images/map/t0.png', 40, 32, (60, 140, 60), patched=True)      # one 40x32 tile frame
    png('/images/map/t1.png', 40, 32, (40, 80, 200), patched=True)      # water
    png('/images/man/m0.png', 8 * 40, 52, (40, 40, 200), patched=True)  # 8 frames of 40x52
    png('/images/man/m0b.png', 12 * 40, 52, (40, 40, 200), patched=True)
    png('/images/man/m1.png', 8 * 40, 52, (200, 40, 40), patched=True)
    png('/images/man/m1b.png', 12 * 40, 52, (200, 40, 40), patched=True)
    for level in (1, 2, 3):
        png('/images/weapon/sw%d.png' % level, 6 * 40, 40, (220, 220, 220))
        png('/images/effect/sw%d.png' % level, 40, 40, (255, 255, 160))
    png('/images/effect/heal.png', 40, 40, (160, 255, 160))
    png('/images/mapeffect/spark.png', 2 * 40, 40, (255, 200, 60))
    for name in ('logo.mid', 'bgm000.mid', 'bgm001.mid', 'bgm002.mid', 'bgm003.mid', 'bgm004.mid', 'bgm005.mid'):
        midi(name)
    write('/images/title/maker.txt', '制作人员\n程序\n美术\n音乐\n'.encode('utf-8'))


# Event actions: a tag byte, then the payload its class reads.
def text(s): return B(21) + U(s) + B(0, 0)
def flag(index, on=True): return B(18) + S(index) + Z(on)
def gold(mode, amount): return B(15) + B(mode) + I(amount) + Z(True)
def item(thing, count): return B(13) + B(thing, count) + Z(True)
def exp(char, amount): return B(16) + B(char) + S(amount)
def mp(char, amount): return B(12) + B(0, char, 0, 0) + B(1) + S(amount) + B(0) + Z(False)
def camera(x, y): return B(8) + B(x, y)
def spark(x, y): return B(30) + B(1, 0, x, y)
def goto(name): return B(25) + U(name)
def choose(options, cancel): return B(20) + B(len(options)) + b''.join(U(l) + B(len(a)) + b''.join(a) for l, a in options) + B(cancel)
def when_flag(index, then, otherwise): return (B(28) + B(0) + I(index) + B(0) + S(len(then)) + b''.join(then)
                                               + S(len(otherwise)) + b''.join(otherwise))
def when_hurt(char, percent, then): return B(31) + B(char, percent) + S(len(then)) + b''.join(then) + S(0)
def walk(team, slot, x, y, facing):  # ActionScript: the unit (team, slot) walks to (x, y), then faces
    return B(4) + B(1, 0, team, slot) + B(2) + B(0, x, y) + B(4, facing)
def event(actions, status=-1, x=-1, y=-1):
    return B(-1, -1, status, -1, -1, x, y) + S(len(actions)) + b''.join(actions)
def events(*evs): return S(len(evs)) + b''.join(evs)


G_FLAG, H_FLAG, OPENED, HUNT0, HUNT1 = 1, 2, 3, 4, 5


def game_map(name, a, b, c, bgm, relief={}):
    n, h = 8, 3
    # Each cell: style per level 0..h-1, height, label (-1 none). Default: level-0 style 1 (grass, type 1),
    # height 0; relief maps (x, y) to other cell bytes.
    cells = b''.join(relief.get((x, y), B(1, 0, 0, 0, -1)) for y in range(n) for x in range(n))
    write('/file/map/' + name, B(n, h, 0) + cells + I(*([0x203040] * 32)) + Z(True) + U(bgm)
          + a + b + c + B(0) + Z(True))


def data():
    write('/file/initdata', B(40, 20, 10, 32) + S(208, 208) + Z(False) + U('') + U('') + U('b0') + B(0)
          + I(1000) + I(50000) + B(70) + B(0)
          + B(1, 2, 2)            # leader facing, column, row on the world map
          + B(0) + B(G_FLAG, H_FLAG) + Z(False) + I(64) + I(64) + Z(False) + U(''))
    # World map: the opening (once, by a flag) unlocks trade, forge and hunt; one tile offers the battle.
    game_map('b0', events(event([when_flag(OPENED, [], [text('大陆动乱，部队出发。'), flag(G_FLAG), flag(H_FLAG),
                                                          flag(HUNT0), flag(HUNT1), flag(OPENED)])])),
             events(event([choose([('出战', [goto('s0')]), ('离开', [])], 1)], x=5, y=5)),
             events(), 'bgm001.mid',
             {(6, 1): B(1, 1, 1, 2, -1), (0, 7): B(2, 0, 0, 0, -1)})  # a height-2 hill; water (style 2, type 0) blocks
    # Battle map: A deploys both sides, B ends the battle, C gives the reward and goes back.
    game_map('s0', events(event([B(0) + B(1, 2) + B(5, 2, 1, 1) + B(6, 2, 1, 1),
                                 B(1) + Z(False) + B(2) + B(0, 0, 2, 5, 0) + B(0, 1, 3, 5, 0),
                                 camera(5, 2), spark(5, 2), walk(1, 0, 5, 3, 1), text('敌军来袭！'), mp(0, -5)])),
             # The leader's fall (HP 0) is game over, checked before the victory (bit 0: no enemy left).
             events(event([when_hurt(0, 0, [B(32)])]), event([B(23)], status=0)),
             events(event([B(22) + S(100) + B(1) + B(0, 0, 1), gold(1, 300), item(1, 1), exp(0, 20), goto('b0')])),
             'bgm005.mid')
    write('/file/mapstyle/0', B(2) + I(0) + I(1))
    write('/file/mapcontent/0', U('t0.png') + B(1, 0, 1) + I(-1) + I(0))
    write('/file/mapcontent/1', U('t1.png') + B(1, 0, 0) + I(-1) + I(0))
    write('/file/mapthing', B(0))
    write('/file/mapeffect/0', U('spark.png') + B(2, 1, 2) + S(100, 100))
    # Team 0 is the party, team 1 the enemies: char, level, six (kind, id) slots, AI. Both party
    # members wear the same gear piece, so equipping a second one shows the duplicate refusal.
    write('/file/team/0', B(2) + B(0, 1, 0, 0, 1, 0, -1, 0, -1, 0, -1, 0, -1, 0, 0) + B(1, 1, 1, 0) + B(*([-1, 0] * 5)) + B(0))
    # The enemies carry a potion and a forge material in slot 5, which a player's kill drops 29% of the time.
    write('/file/team/1', B(2) + B(2, 1) + B(*([-1, 0] * 5)) + B(0, 0) + B(0) + B(3, 1) + B(*([-1, 0] * 5)) + B(0, 1) + B(0))
    for cid, (name, face, hp, speed, image) in enumerate([('李云', 'f0.png', 60, 8, 0), ('赵青', 'f1.png', 50, 6, 0),
                                                         ('山贼', 'f2.png', 40, 4, 1), ('山贼头', 'f3.png', 45, 3, 1)]):
        write('/file/man/%d' % cid, U(name) + U(face) + B(1, 0) + S(hp, 20)
              + B(12, 8, 6, speed, 0, 0, 0, 0, 4)   # attack magic skill speed fire ice thunder, step style (0 jumps 2+ levels, 1 climbs), move
              + B(0, 2, 0)                          # home skill, MP per round, vocation
              + B(-1, -1, -1, -1) + B(0, 0, 1, 2, 4, 0, 0, 0, 0, image, 0, 0))
    write('/file/vocation/0', U('剑士') + S(3, 6, 1, 3) + B(*([1, 3] * 7)) + B(2, 2, 1, 3, 1) + B(1, 0, 1))
    write('/file/weapon/0', U('铁剑') + B(0) + U('sw') + U('sw') + U('普通的剑') + B(1, 0, 10, 5, 0, 5, 0, 0, 0, 10))
    write('/file/manimage/0', U('m0.png') + I(-1) + I(0) + U('m0b.png') + I(-1) + I(0))
    write('/file/manimage/1', U('m1.png') + I(-1) + I(0) + U('m1b.png') + I(-1) + I(0))
    # Skills: name, text, kind, icon, effect, MP, value, rank, fire/ice/thunder, target side, range, accuracy, power, states.
    skills = [('攻击', 0, 0, 0, 0, 0, 1, 0, 0, 0, b''), ('会心', 0, 1, 0, 0, 0, 1, 0, 10, 20, b''),
              ('毒雾', 3, 2, 0, 5, 0x308030, 1, 0, 10, 15, B(1) + B(1, 0, 100)),
              ('治疗', 2, 3, 0, 4, 30, 0, 0, 10, 0, b''), ('道具', 2, 4, 0, 0, 0, 0, 0, 0, 0, b'')]
    for sid, (name, kind, icon, effect, cost, value, side, rng, acc, power, states) in enumerate(skills):
        write('/file/skill/%d' % sid, U(name) + U(name) + B(kind, icon, effect, cost) + I(value)
              + B(1 if kind == 3 else 0, 0, 0, 0, side, rng, acc) + I(power) + (states or B(0)))
    write('/file/range/0', B(0) + Z(True) + B(3) + b''.join(Z(v) for v in (0, 1, 0, 1, 0, 1, 0, 1, 0)) + B(1) + Z(True))
    # AI: attack the nearest enemy from here, else move next to it and attack.
    write('/file/ai/0', Z(True) * 3 + Z(False) * 2 + B(2, 2, 2, 2, 2) + B(0) * 5 + B(1, 1, 1, 1, 1) + B(0, 1, 0, 0, 0))
    # Status 1 (poison): ticks -5 HP at each turn end (the flag after the 3 skipped bytes turns the tick on).
    write('/file/state/1', B(1, 0) + S(5, 0) + B(0) * 8 + B(0) * 3 + Z(True) + B(1) + I(0) + Z(False) + B(0, 0)
          + Z(False) * 3 + Z(False) * 4 + B(3) + Z(False) + B(0) + Z(False))
    effect = U('') + B(1) + Z(False) + B(0, -1, 0) + B(1) + B(1) + B(0) * 6 + B(0) + B(1) + B(0) * 6 + S(100) + B(1)
    for eid in range(5):
        write('/file/effectatk/%d' % eid, effect)
    write('/file/effectdef/0', I(-1) + B(1) + Z(False) + B(1) + B(0) * 6 + B(0))
    # Items: an HP potion and a forge material of the start weapon's level.
    write('/file/thing/0', U('药草') + B(0) + U('heal.png') + U('恢复30HP') + B(0) + S(30, 0) + B(0) + B(0) * 8
          + Z(False) + S(100) + B(0, 0) + B(0))
    write('/file/thing/1', U('铁矿') + B(1) + U('heal.png') + U('炼武材料') + B(2) + S(0, 0) + B(1)
          + B(0, 0, 3, 0, 0, 0, 0, 0) + Z(False) + S(200) + B(0, 0) + B(0))
    # Gear: two pieces of different slot types.
    write('/file/equipment/0', U('皮甲') + B(0) + U('防御+2') + S(10, 0) + B(0, 2, 0, 0, 0, 0, 0) + B(0) + Z(False) + S(60) + B(0))
    write('/file/equipment/1', U('护符') + B(1) + U('魔力+2') + S(0, 5) + B(0, 0, 2, 0, 0, 0, 0) + B(1) + Z(False) + S(80) + B(0))
    write('/file/transaction', B(1) + S(-1) + U('') + U('shop.png') + B(2, 0, 1) + B(2, 0, 1))
    write('/file/hunting/hunting', B(2))
    write('/file/hunting/0', B(2, 1) + U('出没山林的山贼') + U('东山') + S(200, 5, 5, HUNT0) + B(1) + B(0, 0, 1))
    write('/file/hunting/1', B(3, 2) + U('山贼的首领') + U('西山') + S(400, 6, 6, HUNT1) + B(1) + B(1, 0, 1))


if __name__ == '__main__':
    images()
    data()
