/*
 * Reads six signed bytes into hpBonus through lukBonus in declared order; after a failed read the
 * remaining fields stay zero.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

final class Stats
{
  byte hpBonus;
  byte mpBonus;
  byte atkBonus;
  byte defBonus;
  byte spdBonus;
  byte lukBonus;

  public Stats(DataInputStream in)
  {
    try {
      this.hpBonus = in.readByte();
      this.mpBonus = in.readByte();
      this.atkBonus = in.readByte();
      this.defBonus = in.readByte();
      this.spdBonus = in.readByte();
      this.lukBonus = in.readByte();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
