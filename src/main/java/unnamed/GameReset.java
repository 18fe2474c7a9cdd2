package unnamed;

import java.io.DataInputStream;

public final class GameReset
{
  String saveName;

  public GameReset(DataInputStream in)
  {
    try {
      this.saveName = in.readUTF();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Stops the running screen first and clears all units (a big map's leader too, so the next
   * battle does not place it twice) and any walk still queued. Then it loads the named map,
   * zeroes the camera and drops the rest of the event list being run and any map effect.
   */
  public final void reset() {
    if (core.GameScreen.current.battleScreen != null) {
      core.GameScreen.current.battleScreen.running = false;
    } else if (core.GameScreen.current.fieldMenu != null) {
      core.GameScreen.current.fieldMenu.running = false;
    }
    core.GameScreen.current.unitViews.removeAllElements();
    core.BattleUnit.pendingSteps.removeAllElements();
    core.GameScreen.current.battlefield.load(this.saveName);

    core.GameScreen.scrollX = 0;
    core.GameScreen.scrollY = 0;

    EventFlags.running.removeAllElements();
    core.GameScreen.current.battlefield.currentEffect = null;

    System.gc();
  }
}
