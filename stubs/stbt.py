"""Stand-in for the stbt module that the test pack's tests import, for the stand-in portal
(stubs/portal.py): there is no set-top box, so every frame is blank."""
import struct
import zlib

WIDTH, HEIGHT = 1280, 720


def get_frame():
    """A blank frame: HEIGHT rows of black RGB pixels."""
    return [bytes(WIDTH * 3)] * HEIGHT


def save_frame(frame, filename):
    """Writes the frame to filename as a PNG."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    header = struct.pack(">IIBBBBB", len(frame[0]) // 3, len(frame), 8, 2, 0, 0, 0)
    pixels = zlib.compress(b"".join(b"\0" + row for row in frame))
    with open(filename, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header) + chunk(b"IDAT", pixels) + chunk(b"IEND", b""))
