/*
 * Collects static helpers shared across the game: font measurements taken from a Graphics set by
 * setGraphics, centring against MainCanvas's size, image and sprite loading, one shared music
 * Player, record-store access, clipped RGB drawing, sleeping, random numbers, and lookup of the
 * first usable trade entry. The font helpers need setGraphics to have been called first. Music
 * runs through the static musicPlayer: playMusic closes any old player with closeMusic, builds a
 * new one, then hands it to playLooped, which applies the menu volume and starts it. Storage
 * errors go to MenuPainter.showMessage, and most other failures are printed.
 */
package core;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.Transaction;

//游戏统一数据入口处理
public final class GameUtils
{
  /**
   * Set by setGraphics; each font helper below reads its current font from here, so they need it
   * set first.
   */
  private static Graphics graphics;
  public static Player musicPlayer;
  public static String currentMusic;
  /**
   * Last loop count given to playMusic; -1 marks the endless background track.
   */
  public static int loopCount;
  private static Random random = new Random();

  public static void setGraphics(Graphics g)
  {
    graphics = g;
  }

    // 将字符宽度转换为指定字符的个数
  public static int widthToChars(int stringWidth, char defaultChar)
  {
    // Divides a pixel width by the width of one wide CJK glyph, dropping the remainder: at 12 px
    // per glyph, 100 px gives 8.
    return stringWidth / graphics.getFont().charWidth('天');
  }
  //获取字符串宽度
  public static int stringWidth(String s)
  {
      return graphics.getFont().stringWidth(s);
  }
  //获取字符高度
  public static int getFontHeight()
  {
    return graphics.getFont().getHeight();
  }

    //获取字符宽度
  public static int getCharWidth()
  {
    return graphics.getFont().charWidth('天');
  }

    //居中x坐标
  public static int centerX(int width)
  {
    // Subtraction binds tighter than the shift, so this is (canvasWidth - width) / 2 rounded down:
    // 240 and 100 give 70.
    return MainCanvas.canvasWidth - width >> 1;
  }
  //居中y坐标
  public static int centerY(int height)
  {
    // Same as centerX but vertical: 320 and 51 give 269 >> 1 = 134.
    return MainCanvas.canvasHeight - height >> 1;
  }

    //读取图片
  public static Image loadImage(String path)
  {
    try
    {
      return Image.createImage(path);
    }
    catch (IOException ex)
    {
      // A missing or unreadable image yields null rather than an exception.
      return null;
    }
  }

    //获取贴图
  public static Sprite loadSprite(String path, int width, int height)
  {
    Image img = loadImage(path);
    // The two ints are frame counts across and down, turned into frame sizes: a 90 by 10 image
    // with 9 and 1 gives nine 10 by 10 frames.
    return new Sprite(img, img.getWidth() / width, img.getHeight() / height);
  }

    //播放音乐
  public static void playMusic(String songfile, int loops)
  {
      //当前播放音乐
    GameUtils.currentMusic = songfile;
    // Only an endless track (-1) is recorded as MainCanvas.bgmName.
    if (loops == -1) MainCanvas.bgmName = songfile;
    String mimeType = null;
    //从字符串[.]后一位截取字符串，把[.]前面的字符去掉
    String musicformat = songfile.substring(songfile.indexOf(".") + 1, songfile.length());
    // The format is everything after the first dot, so "bgm.mid" gives "mid"; an unknown extension
    // leaves mimeType null for createPlayer.
    if (musicformat.endsWith("mid"))mimeType = "audio/midi"; // mid音乐文件
    else if (musicformat.endsWith("wav")) mimeType = "audio/x-wav"; // wav音乐文件
    else if (musicformat.endsWith("mp3")) mimeType = "audio/mpeg"; // mp3音乐文件
    //从music目录里获取音乐文件
    InputStream inputStream = GameUtils.class.getResourceAsStream("/music/" + songfile);
    try
    {
        //先关闭音乐，再load资源
        closeMusic();
        if (inputStream != null)
        {
            //创建音乐播放器，选择流文件，音乐格式
            musicPlayer = Manager.createPlayer(inputStream, mimeType);
            //永久播放判断
            GameUtils.loopCount = loops;
            // closeMusic reset currentMusic to null, so it is restored here only for an endless
            // track; a finite track gets a MusicListener instead and leaves currentMusic null.
            if (loops == -1)
            {
                //记录当前音乐
                GameUtils.currentMusic = songfile;
            }
            else
            {
                //添加音乐播放监听器
                musicPlayer.addPlayerListener(new MusicListener());
            }
            //设置播放器至实现状态
            musicPlayer.realize();
            //音乐预加载
            musicPlayer.prefetch();
            //播放音乐，执行loop
            playLooped(GameUtils.loopCount);
            //关闭音乐流，释放占有
            inputStream.close();
            // The stream is closed only after the player has been built, realized and prefetched
            // from it.
            return;
        } else {
            // A missing resource only logs, and by then the previous player is already closed.
            System.out.println("no find/music/" + songfile);
            return;
        }
    }
    catch (Exception e)
    {
        e.printStackTrace();
        return;
    }
  }

    //设置音量并循环播放
  public static void playLooped(int loops)
  {
    // Nothing happens while music is switched off in the menu, not even a stop.
    try
    {
        //判断开关
      if (!MenuScreen.musicOn)
        return;
      // 音量调节
      int volume = MenuScreen.musicVolume;
      // Volume is applied only when the player is neither CLOSED (0) nor UNREALIZED (100); a
      // failure here is printed and playback still goes ahead.
      try
      {
          //设置音量
        MenuScreen.musicVolume = volume;
        //若音乐开启且播放器存在
        if ((MenuScreen.musicOn) && (GameUtils.musicPlayer != null)
            && (musicPlayer.getState() != 0 && musicPlayer.getState() != 100))
        {
            //获取音量控制
            VolumeControl volumeControl = (VolumeControl)((Controllable)musicPlayer).getControl("VolumeControl");
            //设置当前音量
            volumeControl.setLevel(MenuScreen.musicVolume);
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      // 300 is PREFETCHED and 400 is STARTED; in any other state the player is left as it is.
      switch (GameUtils.musicPlayer.getState())
      {
            //音频状态为PREFETCHED时，start开始播放
          case 300:
              //设置播放次数
          GameUtils.musicPlayer.setLoopCount(loops);
          GameUtils.musicPlayer.start();

          break;
          //音频状态为STARTED时，先停止，loop，再次开始
        case 400:
            //停止
          GameUtils.musicPlayer.stop();
          // A running player is stopped first so the new loop count takes effect; with -1 it
          // repeats without end.
          GameUtils.musicPlayer.setLoopCount(loops);
          GameUtils.musicPlayer.start();
   
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Only a STARTED (400) player is stopped; it stays open, so playLooped can start it again from
   * PREFETCHED.
   */
  public static void stopMusic()
  {
    try
    {
        //音乐停止
      if ((musicPlayer != null) && (musicPlayer.getState() == 400))
      {
        musicPlayer.stop();
      }
    }
    catch (MediaException e)
    {
      MenuPainter.showMessage(e.toString());
    }
  }
  //关闭音乐
  public static void closeMusic()
  {
    try
    {
      // currentMusic is cleared even when there is no player to close.
      GameUtils.currentMusic = null;
      //播放器为空
      if (GameUtils.musicPlayer == null)
      {
        return;
      }
      //正在播放音乐
      if (musicPlayer.getState() == 400)
      {
        musicPlayer.stop();
      }
      musicPlayer.close();
      // Nulling the field makes later stop and close calls return early until playMusic builds a
      // new player.
      GameUtils.musicPlayer = null;

    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public static RecordStore openRecordStore(String name)
  {
    RecordStore rs = null;
    try
    {
      // The store is opened without creating it, so an unknown name gives null; open errors are
      // shown and also give null.
      if (recordStoreExists(name))
      {
        rs = RecordStore.openRecordStore(name, false);
      }
    }
    catch (RecordStoreFullException e)
    {
      MenuPainter.showMessage(e.toString());
    }
    catch (RecordStoreNotFoundException e)
    {
      MenuPainter.showMessage(e.toString());
    }
    catch (RecordStoreException e)
    {
      MenuPainter.showMessage(e.toString());
    }
    return rs;
  }

  public static boolean recordStoreExists(String name)
  {
    String[] stores;
    // listRecordStores returns null when the suite owns no stores.
    if ((stores = RecordStore.listRecordStores()) != null)
    {
      for (int i = 0; i < stores.length; i++)
      {
        if (stores[i].equals(name))
        {
          return true;
        }
      }
    }
    return false;
  }

  public static void saveRecord(String name, byte[] data, int index)
  {
    try
    {
      // Creates the store if needed, with any-suite access (1) and no write access for other
      // suites.
      RecordStore rs = RecordStore.openRecordStore(name, true, 1, false);
      // Record ids start at 1: with 2 records, index 3 appends a new record and index 2 overwrites
      // record 2.
      if (index > rs.getNumRecords())
      {
        rs.addRecord(data, 0, data.length);
      }
      else
      {
        rs.setRecord(index, data, 0, data.length);
      }
      rs.closeRecordStore();
    }
    catch (Exception e)
    {
      MenuPainter.showMessage(e.toString());
    }
  }

  /** drawRGB with alpha, clipped to g's clip rectangle as MIDP clips it (MicroEmulator does not). */
  public static void drawRGB(Graphics g, int[] rgb, int x, int y, int w, int h)
  {
    // Intersects the image rectangle with the clip: with x 10, w 20 and a clip from 15 to 25, x0
    // is 15 and x1 is 25, so 10 columns are drawn starting at source column 5.
    int x0 = Math.max(x, g.getClipX()), y0 = Math.max(y, g.getClipY());
    int x1 = Math.min(x + w, g.getClipX() + g.getClipWidth()), y1 = Math.min(y + h, g.getClipY() + g.getClipHeight());
    // The start offset skips whole rows above y0 and columns left of x0, and the scan length stays
    // w so each row steps through the full source width.
    if (x0 < x1 && y0 < y1) g.drawRGB(rgb, (y0 - y) * w + x0 - x, w, x0, y0, x1 - x0, y1 - y0, true);
  }

  public static void sleepMillis(int millis)
  {
    try
    {
      Thread.sleep(millis);
    }
    catch (Exception e)
    {
      MenuPainter.showMessage(e.toString());
    }
  }

  public static int randomInt(int maxbound)
  {
    // Reduces a random int by remainder: -17 with bound 5 gives 17 % 5 = 2.
    return Math.abs(random.nextInt()) % maxbound;
  }

  public static Transaction findTransaction()
  {
    Vector transactions = new Vector();
    InputStream stream;
    // The table is read from the resource on every call; if it is missing, nothing is found and
    // null comes back.
    if ((stream = GameUtils.class.getResourceAsStream("/file/transaction")) != null)
    {
      DataInputStream dataStream = new DataInputStream(stream);
      try
      {
        // The count is a signed byte, so a stored value above 127 reads as negative and loads no
        // entries.
        byte count = dataStream.readByte();
        //将所有的tag加入在vector中
        for (int i = 0; i < count; i++)
        {
          transactions.addElement(new Transaction(dataStream));
        }
        dataStream.close();
      }
      catch (Exception e)
      {
        // A read failure keeps the entries read so far and still searches them.
        e.printStackTrace();
      }
    }
    for (int i = 0; i < transactions.size(); i++)
    {
      boolean locked;
      Transaction transaction;
      //从vec中取出一个tag并赋值到tag变量
      transaction = (Transaction)transactions.elementAt(i);
      //id为负或对应标记为1时返回该tag
      locked = (transaction.id >= 0) && (MainCanvas.instance.eventFlags[transaction.id] != 1);
      // The first unlocked entry in file order wins.
      if (!locked)
      {
          return transaction;
      }
    }
    return null;
  }
}
