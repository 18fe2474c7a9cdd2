/*
 * Reads three bytes in order from the stream into the three fields; a read failure is printed and
 * leaves the remaining fields zero.
 */
package unnamed;

import java.io.DataInputStream;

final class ColorTriple {
	byte first;
	byte second;
	byte third;

	public ColorTriple(ResultScreen owner, DataInputStream stream) {
		try {
			first = stream.readByte();
			second = stream.readByte();
			third = stream.readByte();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
