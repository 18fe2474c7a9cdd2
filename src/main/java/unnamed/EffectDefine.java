package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A target's reaction frames (/file/effectdef/N): int flashColor, then a one-byte count and that
 * many EffectFrames, each played for 30 ms.
 */
public final class EffectDefine {
	public int flashColor;
	public EffectFrame[] frames;

	public EffectDefine(DataInputStream stream) {
		try {
			flashColor = stream.readInt();
			frames = new EffectFrame[stream.readByte()];
			for (int i = 0; i < frames.length; i++) {
				frames[i] = new EffectFrame(stream);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
