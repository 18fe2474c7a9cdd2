/*
 * Reads three counted lists of ByteTriple records, then a short weight and a byte tier, all in
 * that fixed stream order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class FrameGroup
{
  public ByteTriple[] hitBoxes;
  public ByteTriple[] hurtBoxes;
  public ByteTriple[] moveBoxes;
  public short weight;
  public byte tier;

  public FrameGroup(DataInputStream in)
  {
    load(in);
  }

  private void load(DataInputStream in) {
    try {
      // Each list is prefixed by a single signed byte count, so a list holds at most 127 records.
      this.hitBoxes = new ByteTriple[in.readByte()];

      for (int i = 0; i < this.hitBoxes.length; i++) {
        this.hitBoxes[i] = new ByteTriple(in);
      }

      this.hurtBoxes = new ByteTriple[in.readByte()];

      for (int i = 0; i < this.hurtBoxes.length; i++) {
        this.hurtBoxes[i] = new ByteTriple(in);
      }

      this.moveBoxes = new ByteTriple[in.readByte()];

      for (int i = 0; i < this.moveBoxes.length; i++) {
        this.moveBoxes[i] = new ByteTriple(in);
      }

      this.weight = in.readShort();
      this.tier = in.readByte();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
