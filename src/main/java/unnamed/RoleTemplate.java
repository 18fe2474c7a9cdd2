/*
 * Describes a role read from a stream: a name, min/max pairs for hp, mp and seven other stats, and
 * two lists of {id, required level} entries for skills and traits. Each roll method draws a stat
 * by adding the minimum to randomInt(max - min + 1). learnSkills and applyStatuses bring a
 * character in line with the lists for its current level. They add what it qualifies for and
 * remove what it does not, so lowering the level also strips entries.
 */
package unnamed;

import java.io.DataInputStream;

public final class RoleTemplate
{
  public int id;
  public String name;
  private short[] hpRange = new short[2];
  private short[] mpRange = new short[2];
  private byte[] strRange = new byte[2];
  private byte[] agiRange = new byte[2];
  private byte[] intRange = new byte[2];
  private byte[] vitRange = new byte[2];
  private byte[] spiRange = new byte[2];
  private byte[] lukRange = new byte[2];
  private byte[] chaRange = new byte[2];
  private byte[][] learnSkills;
  private byte[][] statusSkills;
  /**
   * applyStatuses adds and removes these exact strings by index, so their order must match the
   * stored indices.
   */
  public static String[] traitNames = { 
    "二次攻击", 
    "嗜血剑", 
    "心眼", 
    "魅惑", 
    "顽强", 
    "统御", 
    "潜行", 
    "盗取", 
    "自疗", 
    "扰乱" };

  public RoleTemplate(int id, DataInputStream in)
  {
    this.id = id;
    load(in);
  }

  private void load(DataInputStream in) {
    try {
      this.name = in.readUTF();

      for (int i = 0; i < this.hpRange.length; i++) {
        this.hpRange[i] = in.readShort();
      }

      for (int i = 0; i < this.mpRange.length; i++) {
        this.mpRange[i] = in.readShort();
      }

      in.readFully(this.strRange);

      in.readFully(this.agiRange);

      in.readFully(this.intRange);

      in.readFully(this.vitRange);

      in.readFully(this.spiRange);

      in.readFully(this.lukRange);

      in.readFully(this.chaRange);

      // Each entry is {skill id, required level}, and the list is prefixed by a byte count.
      this.learnSkills = new byte[in.readByte()][2];

      for (int i = 0; i < this.learnSkills.length; i++)
      {
        in.readFully(this.learnSkills[i]);
      }

      // Each entry is {index into traitNames, required level}.
      this.statusSkills = new byte[in.readByte()][2];

      for (int i = 0; i < this.statusSkills.length; i++)
      {
        in.readFully(this.statusSkills[i]);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void learnSkills(PlayerCharacter unit, boolean showMessage)
  {
    for (int i = 0; i < this.learnSkills.length; i++)
    {
      // A qualifying skill is added only when findSkill reports it absent, so repeated calls do
      // not duplicate it. Below the required level, the skill is removed by its loaded index.
      if (unit.getLevel() >= this.learnSkills[i][1])
      {
        if (unit.findSkill(this.learnSkills[i][0]) == null)
        {
          Skill skill = core.MainCanvas.instance.gameData.loadSkill(this.learnSkills[i][0]);

          unit.skills.addElement(skill);

          if (showMessage)
          {
            core.MenuPainter.showMessageAt(new StringBuffer().append("习得").append(skill.name).toString(), 0);
          }
        }
      }
      else
        unit.removeSkill((int)core.MainCanvas.instance.gameData.loadSkill(this.learnSkills[i][0]).index);
    }
  }

  public final void applyStatuses(PlayerCharacter unit, boolean showMessage)
  {
    for (int i = 0; i < this.statusSkills.length; i++)
    {
      if (unit.getLevel() >= this.statusSkills[i][1])
      {
        byte statusIndex = this.statusSkills[i][0];
        String found = null;

        // Scans every trait, and found keeps the last match, but only whether any match exists
        // matters.
        for (int m = 0; m < unit.traits.size(); m++) {
          String trait = (String)unit.traits.elementAt(m);

          if (traitNames[statusIndex].equals(trait)) {
            found = trait;
          }
        }
        if (found == null) {
          unit.traits.addElement(traitNames[this.statusSkills[i][0]]);
        }

      }
      else
      {
        byte statusIndex = this.statusSkills[i][0];
        // Removes only the first matching copy per call; indexOf returns the same position m.
        for (int m = 0; m < unit.traits.size(); m++) {
          String trait = (String)unit.traits.elementAt(m);
          if (traitNames[statusIndex].equals(trait)) {
            unit.traits.removeElementAt(unit.traits.indexOf(trait));
            break;
          }
        }
      }
    }
  }

  public final int rollHp() {
    // Example: the range {5, 8} gives randomInt(4) + 5. Each roll method below follows the same
    // pattern with its own pair.
    return core.GameUtils.randomInt(this.hpRange[1] - this.hpRange[0] + 1) + this.hpRange[0];
  }

  public final int rollMp() {
    return core.GameUtils.randomInt(this.mpRange[1] - this.mpRange[0] + 1) + 
      this.mpRange[0];
  }

  public final int rollStr() {
    return core.GameUtils.randomInt(this.strRange[1] - this.strRange[0] + 1) + 
      this.strRange[0];
  }

  public final int rollAgi() {
    return core.GameUtils.randomInt(this.agiRange[1] - this.agiRange[0] + 1) + 
      this.agiRange[0];
  }

  public final int rollInt() {
    return core.GameUtils.randomInt(this.intRange[1] - this.intRange[0] + 1) + 
      this.intRange[0];
  }

  public final int rollVit() {
    return core.GameUtils.randomInt(this.vitRange[1] - this.vitRange[0] + 1) + 
      this.vitRange[0];
  }

  public final int rollSpi() {
    return core.GameUtils.randomInt(this.spiRange[1] - this.spiRange[0] + 1) + 
      this.spiRange[0];
  }

  public final int rollLuk() {
    return core.GameUtils.randomInt(this.lukRange[1] - this.lukRange[0] + 1) + 
      this.lukRange[0];
  }

  public final int rollCha() {
    return core.GameUtils.randomInt(this.chaRange[1] - this.chaRange[0] + 1) + 
      this.chaRange[0];
  }
}
