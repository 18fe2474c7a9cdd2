/*
 * Reads a unit id, an hp percentage threshold and two action lists. trigger runs exactly one list:
 * the first when the unit found with mode 0 has hp at or below threshold percent of its max hp,
 * and the second otherwise, including when no unit is found.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

public final class ConditionalEvent2
{
  private byte characterId;
  private byte threshold;
  private Vector[] branches = new Vector[2];

  public ConditionalEvent2(DataInputStream in)
  {
    load(in);
  }

  private void load(DataInputStream in)
  {
    try {
      this.characterId = in.readByte();
      this.threshold = in.readByte();

      for (int i = 0; i < this.branches.length; i++) {
        this.branches[i] = new Vector();
        // Each list starts with a short action count, and every action is an id byte followed by
        // the data StageEvent.addAction parses.
        short actionCount = in.readShort();

        for (int j = 0; j < actionCount; j++) {
          byte actionId = in.readByte();
          StageEvent.addAction(this.branches[i], in, actionId);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void trigger(EventFlags context) {
    boolean conditionMet = true;
    core.BattleUnit player = UnitFinder.find((byte)0, 
      this.characterId, (byte)0, (byte)0);

    if (player == null) {
      conditionMet = false;
    }
    // Met only while the unit's hp is at or below the threshold percentage
    else if (player.unit.getHp() * 100 > 
      player.unit.getMaxHp() * this.threshold) {
      conditionMet = false;
    }

    if (conditionMet)
      StageEvent.runActions(this.branches[0], context);
    else
      StageEvent.runActions(this.branches[1], context);
  }
}
