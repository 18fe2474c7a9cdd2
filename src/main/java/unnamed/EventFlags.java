package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * One event list of a map (MapScene layerA/B/C) and its four event-status bits.
 * Layout: [short n][n x StageEvent].
 */
public final class EventFlags {

    /** Event-status bits 1, 2, 4, 8 (TriggerFlag sets them, StageEvent.matchesStatus tests them). */
    public int bits;

    private Vector events = new Vector();

    /** The list being run; GameReset empties it so the rest of that run stops. */
    static Vector running;

    public EventFlags(DataInputStream in) {
        try {
            for (int n = in.readShort(); n > 0; n--) {
                events.addElement(new StageEvent(in));
            }
        } catch (IOException e) { e.printStackTrace(); }
    }

    /** Tries every event of the list in order. */
    public void run() {
        Vector list = events;
        running = list;
        for (int i = 0; i < list.size(); i++) {
            ((StageEvent) list.elementAt(i)).tryTrigger(this);
        }
    }

    /** Battle start / after each battle action / after the battle (BattleScreen). */
    public void reset() {
        run();
    }

    /** After each exploration step (MainMenu). */
    public void advance() {
        run();
    }
}
