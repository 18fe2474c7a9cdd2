/*
 * Computes the reflected CRC-32 (polynomial 0xedb88320) over len bytes starting at off. The
 * 256-entry lookup table is built on the first call and reused afterwards.
 */
package core;

/**
 * CRC32 校验
 */
final class Crc32 {
	private static int[] crcTable; // crc缓存

	static int crc32(byte[] data, int off, int len) {
		int crc = 0xffffffff; // crc
		if (crcTable == null) {
			crcTable = new int[256]; // 仅当不存在时生成表
			for (int n = 0; n < 256; n++) {
				int c = n;
				for (int k = 0; k < 8; k++)
					if ((c & 0x00000001) == 1) {
						c = 0xedb88320 ^ c >>> 1;
					} else {
						c = c >>> 1;
					}
				crcTable[n] = c;
			}
		}

		// 生成CRC
		for (int n = off; n < len + off; n++)
			crc = (crcTable[(crc ^ data[n]) & 0xff] ^ crc >>> 8);

		return (crc ^ 0xffffffff);
	}
}
