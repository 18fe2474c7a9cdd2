package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class TileState
{
  private byte mode;
  private byte characterId;
  private byte team;
  private byte roleFlag;
  private byte aiId;

  public TileState(DataInputStream in)
  {
    try {
      this.mode = in.readByte();
      this.characterId = in.readByte();
      this.team = in.readByte();
      this.roleFlag = in.readByte();
      this.aiId = in.readByte();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Sets the found piece's aiId (its AI id) to aiId, then reloads its controller from that
   * same id so the two agree.
   */
  public final void apply() {
    core.BattleUnit unit = UnitFinder.find(this.mode, 
      this.characterId, this.team, this.roleFlag);
    unit.unit.aiId = this.aiId;
    unit.controller = core.MainCanvas.instance.gameData.loadAi(unit.unit.aiId);
  }
}
