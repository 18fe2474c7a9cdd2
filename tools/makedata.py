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
