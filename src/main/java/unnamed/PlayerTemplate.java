/*
 * Builds a starting character from a stream record holding a character id, a level, six equipment
 * slots and an AI id. createPlayer loads the base character, applies the level and AI id, and
 * fills the slots by kind before topping up hp and mp.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class PlayerTemplate
{
  private byte characterId;
  private byte level;
  private byte[][] equipSlots = new byte[6][2];
  private byte aiId;

  public PlayerTemplate(ItemList list, DataInputStream in) {
    // Kind -1 makes createPlayer's switch skip a slot; it survives only in slots a failed read
    // never reached.
    for (int i = 0; i < this.equipSlots.length; i++) {
      this.equipSlots[i][0] = -1;
    }

    load(in);
  }

  private void load(DataInputStream in) {
    try {
      this.characterId = in.readByte();
      this.level = in.readByte();

      for (int i = 0; i < this.equipSlots.length; i++) {
        in.readFully(this.equipSlots[i]);
      }

      this.aiId = in.readByte();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Hp and mp are filled from the maximums once the level and the slots are applied, so gear
   * bonuses count.
   */
  public final PlayerCharacter createPlayer() {
    PlayerCharacter unit = core.MainCanvas.instance.gameData.loadCharacter(this.characterId);
    unit.setLevel(this.level);
    unit.aiId = this.aiId;

    for (int i = 0; i < this.equipSlots.length; i++) {
      // Each slot is {kind, id}: kind 0 loads a thing, kind 1 loads equipment, and other kinds
      // leave the loaded character's entry in place. equipment must already hold an element at
      // every index set here.
      switch (this.equipSlots[i][0]) {
      case 0:
        unit.equipment.setElementAt(core.MainCanvas.instance.gameData.loadThing(this.equipSlots[i][1]), i);
        break;
      case 1:
        unit.equipment.setElementAt(core.MainCanvas.instance.gameData.loadEquipment(this.equipSlots[i][1]), i);
      }
    }
    unit.setHp(unit.getMaxHp());
    unit.setMp(unit.getMaxMp());

    return unit;
  }
}
