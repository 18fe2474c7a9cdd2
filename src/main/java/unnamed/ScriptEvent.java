package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A nested action list (tag 27). Layout: [short n][n x (b tag + payload)].
 */
public final class ScriptEvent {

    private Vector actions = new Vector();

    public ScriptEvent(DataInputStream dis) {
        try {
            for (int n = dis.readShort(); n > 0; n--) {
                StageEvent.addAction(actions, dis, dis.readByte());
            }
        } catch (IOException e) { e.printStackTrace(); }
    }

    public final void run(EventFlags context) {
        StageEvent.runActions(actions, context);
    }
}
