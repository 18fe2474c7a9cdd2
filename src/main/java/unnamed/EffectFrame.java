package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One reaction frame: boolean tinted, then two part lists (attackParts on the battle image,
 * skillParts on the weapon sprite), each a one-byte count followed by that many ByteTriples.
 */
public final class EffectFrame {
	public boolean tinted;
	public ByteTriple[] attackParts;
	public ByteTriple[] skillParts;

	public EffectFrame(DataInputStream stream) {
		try {
			tinted = stream.readBoolean();
			attackParts = new ByteTriple[stream.readByte()];
			for (int i = 0; i < attackParts.length; i++) {
				attackParts[i] = new ByteTriple(stream);
			}
			skillParts = new ByteTriple[stream.readByte()];
			for (int i = 0; i < skillParts.length; i++) {
				skillParts[i] = new ByteTriple(stream);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
