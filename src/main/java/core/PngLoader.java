package core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import unnamed.Resources;

public final class PngLoader {
    
    private byte[] data;
    private int paletteStart;
    private int paletteEnd;
    private int paletteSize;
    /**
     * Written after all source bytes, so the buffer always ends with these twelve bytes.
     */
    private static byte[] pngTrailer = {
        0,  0,  0,  0, (byte)'I', (byte)'E', (byte)'N', (byte)'D', 
     (byte)0xae, (byte)'B', (byte)'`', (byte)0x82
  };
    
  /**
   * insert_data goes in just before the source byte at offset insert_pos. If the file is shorter,
   * it is never written.
   */
  public final void load(String sourceFileName, int insert_pos, byte[] insert_data)
  {
    InputStream fileStream = null;
    try
    {
        fileStream = Resources.openStream(sourceFileName.getClass(),sourceFileName);
        if (fileStream == null) System.out.println(sourceFileName+"no find");
        ByteArrayOutputStream bais = new ByteArrayOutputStream();
        int r;
        int pos = 0;
        while (((r = fileStream.read()) != -1))
        {
            if (pos == insert_pos)
            {
                bais.write(insert_data);
            }

            bais.write(r);
            pos++;
        }

        bais.write(pngTrailer);

        byte[] dataarray = bais.toByteArray();
        
      this.data = dataarray;
      
      //searching palette from data
      int pos0 = 8;
      while (true)
      {
        if (data[pos0+4]==(byte)'P'
            && data[pos0+5]==(byte)'L'
            && data[pos0+6]==(byte)'T'
            && data[pos0+7]==(byte)'E') break;
        
        int length = readBigEndianInt(pos0);
        
        pos0 += length+8+4;
      }
      int length = readBigEndianInt(pos0);
      // Three bytes per palette entry.
      paletteSize = length/3;
      paletteStart = pos0+8;
      paletteEnd = pos0+8+length;
      
      bais.close();
      fileStream.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
  
  public final Image toImage()
  {
    // The CRC covers the chunk type and palette data and overwrites the stored CRC, so a patched
    // palette still decodes.
    int crc = Crc32.crc32(data, paletteStart-4, paletteSize*3+4);
    data[paletteEnd+0] = (byte)(crc >>> 24); 
    data[paletteEnd+1] = (byte)(crc >> 16);
    data[paletteEnd+2] = (byte)(crc >> 8);
    data[paletteEnd+3] = (byte)crc;
    
    Image img = Image.createImage(data, 0, data.length);
    // The buffer is released, so each load allows one toImage call.
    data = null;
    
    return img;
  }
  
    private int readBigEndianInt(int pos0)
    {
    return ((data[pos0]&0xff) << 24) | ((data[pos0+1]&0xff) << 16) | ((data[pos0+2]&0xff) << 8) | (data[pos0+3]&0xff);
  }
}
