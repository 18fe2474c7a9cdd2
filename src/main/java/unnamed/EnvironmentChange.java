package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 战斗环境变化 (tag 5): changes the map's music. Layout: [UTF bgm file name, "" = silence].
 */
public final class EnvironmentChange {

    private String bgm = "";

    public EnvironmentChange(DataInputStream dis) {
        try {
            bgm = dis.readUTF();
        } catch (IOException e) { e.printStackTrace(); }
    }

    /** The musicName is the map's music; both saves keep it. */
    public final void apply() {
        core.GameScreen.current.battlefield.musicName = bgm;
        core.GameScreen.current.battlefield.exit();
    }
}
