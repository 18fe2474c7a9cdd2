/*
 * Builds a PNG image from a resource with extra bytes spliced in. load copies the source byte by
 * byte, inserts insertData at insertPos and appends a fixed closing chunk. It then finds the PLTE
 * chunk and records where its palette data starts and ends. toImage writes a new CRC for that
 * chunk and decodes the buffer, so load must run before each toImage.
 */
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
     * An empty chunk of type IEND with its four check bytes, appended after the copied data.
     */
    private static byte[] pngTrailer = {
        0,  0,  0,  0, (byte)'I', (byte)'E', (byte)'N', (byte)'D', 
     (byte)0xae, (byte)'B', (byte)'`', (byte)0x82
  };
    
  /**
   * insertData goes in just before the source byte at offset insertPos. If the file is shorter,
   * it is never written.
   */
  public final void load(String sourceFileName, int insertPos, byte[] insertData)
  {
    InputStream fileStream = null;
    try
    {
        fileStream = Resources.openStream(sourceFileName.getClass(),sourceFileName);
        if (fileStream == null) System.out.println(sourceFileName+"no find");
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int nextByte;
        int pos = 0;
        while (((nextByte = fileStream.read()) != -1))
        {
            if (pos == insertPos)
            {
                buffer.write(insertData);
            }

            buffer.write(nextByte);
            pos++;
        }

        buffer.write(pngTrailer);

      this.data = buffer.toByteArray();
      
      //searching palette from data
      int chunkPos = 8;
      while (true)
      {
        if (data[chunkPos+4]==(byte)'P'
            && data[chunkPos+5]==(byte)'L'
            && data[chunkPos+6]==(byte)'T'
            && data[chunkPos+7]==(byte)'E') break;
        
        int length = readBigEndianInt(chunkPos);
        
        chunkPos += length+8+4;
      }
      int length = readBigEndianInt(chunkPos);
      // Three bytes per palette entry, e.g. a length of 48 gives 16 entries.
      paletteSize = length/3;
      paletteStart = chunkPos+8;
      // paletteEnd is the offset of the chunk's CRC field, which toImage overwrites.
      paletteEnd = chunkPos+8+length;
      
      buffer.close();
      fileStream.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
  
  public final Image toImage()
  {
    // The CRC covers the chunk type and the palette data, starting four bytes before the data. It
    // is written big-endian into the CRC field.
    int crc = Crc32.crc32(data, paletteStart-4, paletteSize*3+4);
    data[paletteEnd+0] = (byte)(crc >>> 24); 
    data[paletteEnd+1] = (byte)(crc >> 16);
    data[paletteEnd+2] = (byte)(crc >> 8);
    data[paletteEnd+3] = (byte)crc;
    
    Image img = Image.createImage(data, 0, data.length);
    // data is released after decoding, so each load supports one toImage.
    data = null;
    
    return img;
  }
  
    private int readBigEndianInt(int offset)
    {
    return ((data[offset]&0xff) << 24) | ((data[offset+1]&0xff) << 16) | ((data[offset+2]&0xff) << 8) | (data[offset+3]&0xff);
  }
}
