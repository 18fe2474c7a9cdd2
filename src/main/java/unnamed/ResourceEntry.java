/*
 * Reads one resource record: name, kind, one discarded byte, level, an int offset and a
 * length-prefixed byte array. kind stays 1 if reading fails before it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ResourceEntry
{
  public String name;
  public byte kind = 1;
  public byte level;
  public int offset;
  public byte[] data;

  public ResourceEntry(DataInputStream in)
  {
    try {
      this.name = in.readUTF();
      this.kind = in.readByte();
      in.readByte();
      this.level = in.readByte();
      this.offset = in.readInt();
      this.data = new byte[in.readInt()];
      in.readFully(this.data);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
