package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class TileState
{
  private byte mapId;
  private byte posX;
  private byte posY;
  private byte layer;
  private byte state;

  public TileState(DataInputStream in)
  {
    try {
      this.mapId = in.readByte();
      this.posX = in.readByte();
      this.posY = in.readByte();
      this.layer = in.readByte();
      this.state = in.readByte();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Sets the found piece's mode to state, then reloads its appearance from that same mode so the
   * two agree.
   */
  public final void apply() {
    core.BattleUnit tile = UnitFinder.find(this.mapId, 
      this.posX, this.posY, this.layer);
    tile.unit.baseDefense = this.state;
    tile.controller = core.MainCanvas.instance.gameData.loadAi(tile.unit.baseDefense);
  }
}
