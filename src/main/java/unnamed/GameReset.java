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
   * Stops the running screen first, clearing all units only in battle. Then it loads the named
   * map, zeroes the camera and drops queued events.
   */
  public final void reset() {
    if (core.Game.instance.map.isBattle()) {
      core.Game.instance.battleScreen.running = false;
      core.Piece.units.removeAllElements();
    } else {
      core.Game.instance.mapScreen.running = false;
    }
    core.Game.instance.map.load(this.saveName);

    core.Game.instance.camera.offsetX = 0;
    core.Game.instance.camera.offsetY = 0;

    core.Game.instance.events.removeAllElements();

    System.gc();
  }
}
