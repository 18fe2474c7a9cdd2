/*
 * Reads two bytes each into first, second and third, in that order; arrays a failed read never
 * reached stay zeroed.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ByteTriple
{
  public byte[] first = new byte[2];
  public byte[] second = new byte[2];
  public byte[] third = new byte[2];

  public ByteTriple(DataInputStream in)
  {
    try {
      in.readFully(this.first);
      in.readFully(this.second);
      in.readFully(this.third);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
