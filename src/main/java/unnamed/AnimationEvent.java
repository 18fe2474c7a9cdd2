package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 播放动画 (tag 30). Layout: [b mode][b map effect id][b x][b y]. Mode -1 clears the map effect;
 * otherwise mode is the number of cycles it keeps playing (-2 = forever).
 */
public final class AnimationEvent {

    public byte mode;
    public byte animationId;
    public byte x;
    public byte y;

    public AnimationEvent(DataInputStream dis) {
        try {
            mode = dis.readByte();
            animationId = dis.readByte();
            x = dis.readByte();
            y = dis.readByte();
        } catch (IOException e) { e.printStackTrace(); }
    }
}
