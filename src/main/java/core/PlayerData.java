package core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import unnamed.ChanceObjectDef;
import unnamed.ObjectDef;

// 游戏中玩家的所有数据(记录)
public final class PlayerData
{
  /**
   * Holds BattleUnit objects. serialize stores their count in one byte, so only up to 127
   * round-trip.
   */
  public Vector items = new Vector();
  private int gold;
  public Vector thingCounts = new Vector();
  public Vector equipmentCounts = new Vector();
  /**
   * Always written and read as exactly three raw bytes, with no length prefix. The array length
   * must stay 3 or later fields shift.
   */
  public byte[] extraData = new byte[3];

  public PlayerData()
  {
    this.gold = MainCanvas.instance.startGold;
  }

  public final void setGold(int amount)
  {
    this.gold = amount;
  }

  public final int getGold()
  {
    return this.gold;
  }
  
    // 增加金钱
  public final void addGold(int amount)
  {
    // Capped above by MainCanvas.instance.maxGold, with no lower bound. With gold 90, cap 100 and
    // amount 30, the result is 100. A negative amount can drive gold below 0.
    this.gold += amount;
    if (this.gold > MainCanvas.instance.maxGold)
      this.gold = MainCanvas.instance.maxGold;
  }
  
    // 减少金钱
  public final void reduceGold(int amount)
  {
    // Floored at 0, with no upper bound. A negative amount raises gold past the cap used by
    // addGold.
    this.gold -= amount;
    if (this.gold < 0)
      this.gold = 0;
  }

  /**
   * Returns the first unit whose unit.id matches, or null when none does.
   */
  public final BattleUnit findItem(int id)
  {
    for (int i = 0; i < this.items.size(); i++)
    {
      BattleUnit unit;
      if ((unit = (BattleUnit)this.items.elementAt(i)).unit.typeId == id)
        return unit;
    }
    return null;
  }
  //获取物品或装备的数量
  public final int getCount(Object obj)
  {
      //若是物品数据，查找对应id的物品并获取其数量
    if (obj instanceof ObjectDef)
    {
      byte[] entry;
      if ((entry = findThing(((ObjectDef)obj).kind)) != null)
        return entry[1];
      return 0;
    }
    //若是装备数据，查找对应id的装备并获取其数量
    if (obj instanceof ChanceObjectDef)
    {
      byte[] entry;
      if ((entry = findEquipment(((ChanceObjectDef)obj).kind)) != null)
        return entry[1];
      return 0;
    }
    // Anything that is neither an ObjectDef nor a ChanceObjectDef, including null, yields 0.
    return 0;
  }

  //添加物品
  public final void addThing(byte id, byte addValue)
  {
      //判断是否有该物品
      byte[] entry;
      // Entries are two-byte arrays {id, value}. The value is capped at 99 both on insert and when
      // stacking.
      if ((entry = findThing(id)) == null)
    {
        //若无该物品，把该物品加入列表
      if (addValue > 99)
        addValue = 99;
      this.thingCounts.addElement(new byte[] { id, addValue });
      return;
    }
      //若有该物品，增加数量，最多99
      int sum = entry[1] + addValue;
      // The sum is taken as int before narrowing, so 99 + 99 = 198 becomes 99 rather than wrapping
      // to a negative byte.
      entry[1] = sum > 99 ? (byte)99 : (byte)sum;
  }

  //移除物品
  public final void removeThing(byte id, byte value)
  {
      byte[] entry;
    if ((entry = this.findThing(id)) != null)
    {
        // The stored entry is changed in place. Subtracting 30 from 10 gives -20, which removes
        // the thing. An absent id is ignored.
        entry[1] -= value;
        //减到0及以下，送出该物品
      if (entry[1] <= 0)
        this.thingCounts.removeElementAt(this.thingCounts.indexOf(entry));
    }
  }

  /**
   * Returns the live array held in thingCounts, so callers that change it change the stored count.
   */
  private byte[] findThing(byte id)
  {
      byte[] entry;
      //若遍历完所有物品都没找到，返回null
      for (int i = 0; i < this.thingCounts.size(); i++)
      if ((entry = (byte[])this.thingCounts.elementAt(i))[0] == id)
        return entry;
      return null;
  }
  //添加装备
  public final void addEquipment(byte id, byte value)
  {
      byte[] entry;
      // Same rules as addThing: stored as {id, value}, capped at 99, summed as int before
      // narrowing.
      if ((entry = this.findEquipment(id)) == null)
    {
      if (value > 99)
        value = 99;
      this.equipmentCounts.addElement(new byte[] { id, value });
      return;
    }

      int sum = entry[1] + value;
      entry[1] = sum > 99 ? (byte)99 : (byte)sum;
  }

    //移除装备
    public final void removeEquipment(byte id, byte value)
    {
        byte[] entry;
        if ((entry = this.findEquipment(id)) != null)
        {
            // Subtracts in place. The entry is dropped once the value reaches 0 or below.
            entry[1] -= value;
            if (entry[1] <= 0)
                this.equipmentCounts.removeElementAt(this.equipmentCounts.indexOf(entry));
        }
    }

  private byte[] findEquipment(byte id)
  {
      byte[] entry;
      for (int i = 0; i < this.equipmentCounts.size(); i++)
      if ((entry = (byte[])this.equipmentCounts.elementAt(i))[0] == id)
        return entry;
      return null;
  }

  //定义显示物品
  public final Vector getThings()
  {
    Vector names = new Vector();
    for (int i = 0; i < this.thingCounts.size(); i++)
    {
      byte[] entry = (byte[])this.thingCounts.elementAt(i);
      // Names come out in the same order as the entries in thingCounts.
      names.addElement(MainCanvas.instance.gameData.loadThing(entry[0]));
    }
    return names;
  }

  //定义显示装备
  public final Vector getEquipments()
  {
    Vector names = new Vector();
    for (int i = 0; i < this.equipmentCounts.size(); i++)
    {
      byte[] entry = (byte[])this.equipmentCounts.elementAt(i);
      names.addElement(MainCanvas.instance.gameData.loadEquipment(entry[0]));
    }
    return names;
  }
  
    //保存数据
  private static void writeEntries(DataOutputStream out, Vector entries)
  {
    try
    {
      // The count takes one byte and readEntries reads it signed. Each entry is then written raw,
      // so entries must be exactly two bytes long.
      out.writeByte(entries.size());
      for (int i = 0; i < entries.size(); i++)
      {
        out.write((byte[])entries.elementAt(i));
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  private static void readEntries(Vector entries, DataInputStream in)
  {
    try
    {
      byte count = in.readByte();
      for (int i = 0; i < count; i++)
      {
        byte[] entry = new byte[2];
        in.read(entry);
        entries.addElement(entry);
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Layout: item count (1 byte), gold (int), extraData (3 bytes), each unit's save output,
   * thingCounts, then equipmentCounts. deserialize reads in this order. Returns null on any exception.
   */
  public final byte[] serialize()
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(this.items.size());
      out.writeInt(this.gold);

      out.write(this.extraData);
      for (int i = 0; i < this.items.size(); i++)
      {
        ((BattleUnit)this.items.elementAt(i)).save(out);
      }
      writeEntries(out, this.thingCounts);
      writeEntries(out, this.equipmentCounts);

      out.flush();
      byte[] data = bytes.toByteArray();
      out.close();
      bytes.close();
      return data;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Appends to items, thingCounts and equipmentCounts without clearing them, so loading into a used instance
   * keeps the old entries as well. On an exception, whatever was already read stays.
   */
  public final void deserialize(byte[] data, GameScreen screen)
  {
    try
    {
      ByteArrayInputStream bytes = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(bytes);
      byte count = in.readByte();
      this.gold = in.readInt();

      in.read(this.extraData);
      for (int i = 0; i < count; i++)
      {
        // Each BattleUnit consumes its own bytes from the stream. This must match what save wrote,
        // or every later field is misread.
        BattleUnit unit = new BattleUnit(screen, in);
        this.items.addElement(unit);
      }
      readEntries(this.thingCounts, in);
      readEntries(this.equipmentCounts, in);

      in.close();
      bytes.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
