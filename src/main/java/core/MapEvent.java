/*
 * Reads one map event from a stream: two bytes of cell position, then a UTF text; read errors are
 * only printed.
 */
package core;

import java.io.DataInputStream;
import java.io.IOException;

public final class MapEvent {
  public byte x; // 地图上的事件的x
  public byte y; // 地图上的事件的y
  public String text; // 地图上的事件的字符串
  
  public MapEvent(DataInputStream stream) {
    try {
      x = stream.readByte();
      y = stream.readByte();
      text = stream.readUTF();
    } catch (IOException e) {
      e.printStackTrace(); } 
  } 
}
