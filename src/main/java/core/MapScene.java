/*
 * Loads an isometric tile map from a resource file and draws it each frame. load reads, in order,
 * the header, a byte table per cell, a 32-colour background gradient, an optional music name,
 * three EventFlags blocks, the map events and a marker flag. It then loads the tile sprites for
 * the map's style and the list of object image names. In each cells row, indices 0 to maxHeight -
 * 1 hold tile style numbers by level. Index maxHeight holds the cell height, and index maxHeight +
 * 1 holds an object index, where a negative value means no object. paint draws the gradient, the
 * tiles, overlays and units, then the skills, and advances the animation; it relies on load having
 * run.
 */
package core;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

import unnamed.MapEffect;
import unnamed.EventFlags;
import unnamed.ResourceEntry;
import unnamed.Resources;

// 存放地图的数据
public final class MapScene {
  public static byte tileWidth = 40;    // 图片的宽度
  public static byte tileHeight = 20;   // 图片的高度
  public static byte spriteOffsetY = 32;// sprite的高度32
  public static byte stepHeight = 10;   // 两层图片间的高度差10
  
  String mapName;               // 地图的文件名
  public byte mapSize;          // n*n的大小
  public byte maxHeight;        // 最大的高度
  private byte styleId;         // 地图要用到的格子的ID
  /**
   * Index 0 is left unused because a cell byte of 0 means empty; sprites fill indices 1 up to the
   * count.
   */
  private StatSprite[] styles;        // 存放格子的数组
  /**
   * One row per cell, indexed y * mapSize + x, with maxHeight + 2 bytes: level tiles, then height,
   * then object index.
   */
  private byte[][] cells;       // 相当于.dat文件的存档数据
  /**
   * Indexed [y][x][slot]. Slots 0, 1, 4 and 5 choose range-frame overlays in paint.
   * clearTileState resets only slots 0 to 4.
   */
  public short[][][] tileState; // 地图格子的状态
  /**
   * Read as 32 ints from the map file; each one colours one horizontal band of the background.
   */
  private int[] palette = new int[32]; // 背景渐变的颜色
  private boolean showMarkers = true;
  public boolean active = false;
  public String musicName = "";   // 背景音乐的名称
  private Graphics graphics;    // 画布的Graphics
  private GameScreen owner;     // 游戏界面GameScreen
  private String[] labels;      // 存放地图物件图片的文件名
  private Image[] labelImages;  // 存放图片的文件
  private Sprite cursorSprite =// 读取范围图片
    new Sprite(GameUtils.loadImage("/images/title/range.png"), tileWidth, spriteOffsetY);
  public EventFlags layerA;
  public EventFlags layerB;
  public EventFlags layerC;
  private MapEvent[] things;    // 地图上的MapEvent
  /**
   * Counts paints from 0 to 3; the tile frames advance on every fourth paint.
   */
  private byte animTick;        // 帧动画的计时
  /**
   * Zero makes paint drop the effect; -2 keeps the effect running without counting down.
   */
  public int pendingEffectTicks;// 待处理的效果的计数
  public MapEffect currentEffect;  // 当前正在执行的效果
  private Image loadingImage;   // 加载时的图片
  private boolean battleMap;    // 地图文件名是否以b开头
  boolean showStatus = true;    // 显示状态
  private int cursorFrame;      // 范围框的动画帧
  private boolean blinkFlag;    // 箭头跳动的方向
  /**
   * Moves between 0 and 10 and sets how high the cursor arrow floats.
   */
  private int blinkCounter = 0; // 箭头跳动的偏移
  
  public MapScene(GameScreen owner, Graphics graphics) {
    loadingImage = GameUtils.loadImage("/images/title/loading.png");
    this.owner = owner;
    this.graphics = graphics;
  }
  
  // 读取地图的数据
  public final void load(String mapName)
  {
    this.mapName = mapName;
    // Maps whose file name begins with "b" are battle maps. They show event text under the cursor
    // and can make isReady true.
    battleMap = this.mapName.substring(0, 1).equals("b");
    // The loading image is drawn and flushed before the file read, so it stays visible while the
    // map loads.
    MenuPainter.fillScreen(0);
    graphics.drawImage(loadingImage, GameUtils.centerX(loadingImage.getWidth()),
                       GameUtils.centerY(loadingImage.getHeight()), 0);
    ((GameCanvas)owner.context).flushGraphics();
    // This read order is the file layout. reloadRegions jumps to the musicName flag by arithmetic,
    // so both must change together.
    try {
      DataInputStream stream = new DataInputStream(
                Resources.openStream(getClass(), "/file/map/" + this.mapName));
      mapSize = stream.readByte(); // 先读取地图的大小
      maxHeight = stream.readByte();// 读最大高度
      styleId = stream.readByte(); // 读取地图id
      // Each row holds maxHeight level bytes plus the height byte and the object byte.
      cells = new byte[mapSize * mapSize][maxHeight + 2]; // 实例一个格子
      for (int i = 0; i < cells.length; i++) {
        stream.readFully(cells[i]); 
      }
      for (int i = 0; i < palette.length; i++) {
        palette[i] = stream.readInt(); // 读取背景颜色
      }
      if (stream.readBoolean()) musicName = stream.readUTF(); // 读取背景音乐的名称
      layerA = new EventFlags(stream);
      layerB = new EventFlags(stream);
      layerC = new EventFlags(stream);
      things = new MapEvent[stream.readByte()];
      for (int i = 0; i < things.length; i++) {
        things[i] = new MapEvent(stream);
      }
      showMarkers = stream.readBoolean();
      stream.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Both loaders depend on styleId. They run after the stream is closed, even if the read above
    // failed.
    loadStyles();   // 读取地图用到的所有格子
    loadLabels();   // 读取地图中的资源名称
    tileState = new short[mapSize][mapSize][6]; // 实例一个地图的格子
    // The extra scroll margin grows with the tallest stack, e.g. maxHeight 8 gives 8 * 10 + 50 =
    // 130.
    owner.margin = maxHeight * stepHeight + 50;
  }
  
  /**
   * An empty musicName stops music; otherwise the map's track loops (-1).
   */
  public final void exit()
  {
    if (musicName.equals(""))
      GameUtils.closeMusic();
    else
      GameUtils.playMusic(musicName, -1);
  }
  
  /**
   * True only for a battle map while Resources.isRestricted returns false.
   */
  public final boolean isReady() {
    return !Resources.isRestricted() && battleMap;
  }
  
  /**
   * Re-reads only the event flags, the map events and the marker flag, leaving cells, palette and
   * music as they are. mapSize and maxHeight must already be loaded.
   */
  public final void reloadRegions()
  {
    try {
      DataInputStream stream = new DataInputStream(
                Resources.openStream(getClass(), "/file/map/" + mapName));
      // Bytes before the musicName flag: 3 header bytes, the cell table and 32 palette ints. For
      // example mapSize 10 and maxHeight 8 give 3 + 100 * 10 + 128 = 1131.
      int offLayers = 3 + mapSize * mapSize * (maxHeight + 2) + (palette.length << 2); // 计算偏移量
      stream.skipBytes(offLayers);
      // The musicName is read past but not stored again.
      if(stream.readBoolean()) stream.readUTF();
      layerA = new EventFlags(stream);
      layerB = new EventFlags(stream);
      layerC = new EventFlags(stream);
      things = new MapEvent[stream.readByte()];
      for (int i = 0; i < things.length; i++) {
        things[i] = new MapEvent(stream);
      }
      showMarkers = stream.readBoolean();
      stream.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  // 读取地图用到的所有格子
  private void loadStyles()
  {
    DataInputStream stream = new DataInputStream(
                Resources.openStream(getClass(), "/file/mapstyle/" + styleId)); // 读取格子ID
    try {
      // The count byte is read plus one, so sprite indices line up with cell bytes that start at
      // 1.
      styles = new StatSprite[stream.readByte() + 1];
      for (int i = 1; i < styles.length; i++) {
        // Each int names a map content entry. Its image is loaded through dataStore with the
        // entry's offset and data, then cut into kind frames of equal width.
        ResourceEntry data = MainCanvas.instance.gameData.loadMapContent(stream.readInt());
        MainCanvas.instance.dataStore.load("/images/map/" + data.name, data.offset, data.data); // 读取一张地图
        Image sheet = MainCanvas.instance.dataStore.toImage(); // 读取地图的图片
        // For example, a sheet 160 pixels wide with kind 4 gives 40-pixel frames.
        styles[i] = new StatSprite(sheet, sheet.getWidth() / data.kind, sheet.getHeight(), data.level);
      }
      stream.close();
    } catch(IOException e) {
      e.printStackTrace();
    }
  }
  
  private void loadLabels()
  {
    DataInputStream stream = null;
    try {
      stream = new DataInputStream(Resources.openStream(getClass(), "/file/mapthing"));
      labels = new String[stream.readByte()];
      for(int i = 0; i < labels.length; i++) { labels[i] = stream.readUTF(); } // 读取名称
      // Label images are created lazily in paint the first time a cell uses them.
      labelImages = new Image[labels.length]; // 读取图片
      stream.close();
    } catch(Exception e) {
      e.printStackTrace();
    }
  }
  
  public final void paint()
  {
    int levels;
    Graphics g = owner.graphics;
    int width = MainCanvas.canvasWidth;
    // The band height is one more than an even split, so 32 bands cover the screen. E.g. height
    // 320 gives 11-pixel bands that reach 352.
    int bandHeight = (MainCanvas.canvasHeight / palette.length) + 1;
    for (int i = 0; i < palette.length; i++) {
      g.setColor(palette[i]);
      g.fillRect(0, i * bandHeight, width, bandHeight); 
    }
    
    int cell,labelCell,xLoc,yLoc = 0;
    // Columns go from the highest x down and rows go up. Each later cell is lower on screen, so it
    // is painted over the ones above it.
    for (int i = (mapSize - 1); i >= 0; i--) {
      // The start of each column comes from isoX/isoY at row 0. It then moves 20 right and 10 down
      // per row, matching isoX(i, j) and isoY(i, j, 0).
      xLoc = isoX(i, 0) + owner.scrollX;
      int y = isoY(i, 0, 0) + owner.scrollY; // 该行顶部的点
      for (int j = 0; j < mapSize; j++) {
        cell = mapSize * j + i;
        // Levels are drawn up to the cell height, including it, but never more than maxHeight
        // levels.
        levels = Math.min(maxHeight, cellHeight(i, j) + 1);
        for (int k = 0; k < levels; k++) { // 确定图片的高度
          if (cells[cell][k] > 0) { // 判断是否有图片
            StatSprite tile = styles[cells[cell][k]]; // 读取sprite
            // Each level lifts the tile by stepHeight, and the sprite's baseY lifts it further.
            yLoc = y - (k * stepHeight) - tile.baseY;
            if (isOnScreen(xLoc, yLoc)) { // 确定是否在屏幕
              tile.setPosition(xLoc, yLoc); // 设置位置
              tile.paint(graphics);         // 画图
            }
          }
        }
        if (isOnScreen(xLoc, yLoc)) {
          labelCell = j * mapSize + i;
          // The object byte at maxHeight + 1 indexes labels. Its image is created the first time
          // it is needed and cached in labelImages.
          if (cells[labelCell][maxHeight + 1] >= 0) { // 显示MapEvent的内容
            if (labelImages[cells[labelCell][maxHeight + 1]] == null) {
              try {
                Image labelImage = Image.createImage("/images/mapthing/" + labels[cells[labelCell][maxHeight + 1]]);
                labelImages[cells[labelCell][maxHeight + 1]] = labelImage;
              }
              catch (IOException e) {
                e.printStackTrace();
              }
            }
            // The object image is centred on the tile and bottom-aligned to the 32-pixel sprite
            // height. E.g. a 60x50 image at xLoc 100 is drawn at x 90 and y yLoc - 18.
            int dx = xLoc - ((labelImages[cells[labelCell][maxHeight + 1]].getWidth() - tileWidth) / 2);
            int dy = yLoc - ((labelImages[cells[labelCell][maxHeight + 1]].getHeight() - spriteOffsetY));
            graphics.drawImage(labelImages[cells[labelCell][maxHeight + 1]], dx, dy, 0);
          }
          // A positive slot 5 draws the animated range frame.
          if (tileState[j][i][5] > 0) { // 范围框线
            cursorSprite.setFrame(cursorFrame);
            cursorSprite.setPosition(xLoc, yLoc);
            cursorSprite.paint(graphics);
          }
          // cursorFrame steps once for each on-screen cell and wraps at the length of the frame
          // sequence.
          cursorFrame = (cursorFrame + 1) % cursorSprite.getFrameSequenceLength();
          // In cursor state 1, a positive slot 4 draws frame 0, but only while the map is active.
          if (active && owner.cursor.state == 1) {
            if (tileState[j][i][4] > 0) { // 光标状态为1时的范围框线
              cursorSprite.setFrame(0);
              cursorSprite.setPosition(xLoc, yLoc);
              cursorSprite.paint(graphics);
            }
          }
          // The cursor sprite goes on the cell at the cursor's col and row. On battle maps, each
          // event at that cell shows its text box.
          if (showMarkers && active && owner.cursor.col == i && owner.cursor.row == j) {
            owner.cursor.cursorSprite.setPosition(xLoc, yLoc); // 光标
            owner.cursor.cursorSprite.paint(graphics);
            if (battleMap) { // 地图的对话框
              for (int m = 0; m < things.length; m++) {
                if (i == things[m].x && j == things[m].y) { // 判断当前点是否有事件
                  MenuPainter.drawTextBox(things[m].text, 0, true); 
                }
              }
            }
          }
          // In cursor state 2, slot 0 draws frame 1 (only when showStatus is set) and slot 1 draws
          // frame 2.
          if (owner.cursor.state == 2) { // 光标状态为2时的范围框线
            if (showStatus && tileState[j][i][0] > 0) { 
              cursorSprite.setFrame(1);
              cursorSprite.setPosition(xLoc, yLoc);
              cursorSprite.paint(graphics);
            }
            if (tileState[j][i][1] > 0) {
              cursorSprite.setFrame(2);
              cursorSprite.setPosition(xLoc, yLoc);
              cursorSprite.paint(graphics); 
            }
          }
          // Units are drawn per cell inside the same pass, so they overlap tiles in the same depth
          // order.
          paintObjects(owner.unitViews, i, j, xLoc, yLoc); // 确定player和Enemy存在的位置
        }
        xLoc += 20;
        y += 10;
      }
    }
    // Skills are drawn after every tile so they appear on top. A unit's effect is drawn only while
    // its effectActive is false.
    for (int q = 0; q < owner.unitViews.size(); q++) { // 显示技能
      BattleUnit unit = (BattleUnit)owner.unitViews.elementAt(q);
      if (unit.actionState != 0) {
        unit.paintSkill(graphics);
        if (!unit.effectActive) {
          unit.paintEffect(graphics); 
        }
      }
    }
    // Tile animation and the current effect advance once per paint call.
    advanceAnimation();
    // Each time advance returns true, the count drops by one. When it reaches 0, the next paint
    // drops the effect, while -2 keeps it until it is replaced.
    if (currentEffect != null) {
      if (pendingEffectTicks == 0) {
        currentEffect = null;
      }
      else if (currentEffect.advance()) {
        if (pendingEffectTicks != -2) { --pendingEffectTicks; }
      } 
    }
  }
  
  private boolean isOnScreen(int x, int y)
  {
    // Allows one tile width off the left and top so partly visible tiles still draw. The vertical
    // range is narrowed by shakedistance at both ends.
    if (x >= -tileWidth && x < MainCanvas.canvasWidth && y >= MainCanvas.shakedistance - tileWidth && y < MainCanvas.canvasHeight - MainCanvas.shakedistance) {
      return true; }
    return false;
  }
  
  private void paintObjects(Vector units, int column, int row, int x, int y)
  {
    boolean hasUnit = false;
    for (int k = 0; k < units.size(); k++) {
      BattleUnit view = (BattleUnit)units.elementAt(k);
      if (view.tileX == column && view.tileY == row) {
        // The unit sprite is bottom-aligned like objects and lifted 11 more pixels. E.g. a sprite
        // 48 tall at y 100 is drawn at 100 - (48 - 32 + 11) = 73.
        int unitY = y - (((Layer)view.sprite).getHeight() - spriteOffsetY + 11);
        view.paint(graphics, x, unitY);
        hasUnit = true;
      }
    }
    if (active && owner.cursor.col == column && owner.cursor.row == row) {
      int maxOffset;
      if (hasUnit) {
        // The cursor arrow floats 20 pixels higher above a cell that has a unit.
        maxOffset = 20;
      }
      else {
        maxOffset = 0;
      }
      int arrowLift = maxOffset + blinkCounter;
      // blinkCounter bounces between 0 and 10. The flag flips at each end, and the counter then
      // steps one toward the other end per call, after arrowLift has used it.
      if (blinkCounter == 10) { // 箭头反复上下跳动
        blinkFlag = !blinkFlag;
      } else if (blinkCounter == 0) {
        blinkFlag = !blinkFlag; 
      }
      if (blinkFlag) {
        blinkCounter++;
      } else {
        blinkCounter--; 
      }
      if (showMarkers && active) {
        graphics.drawImage(owner.cursor.cursorImage, x + 12, y - arrowLift - owner.cursor.cursorImage.getHeight(),
                           0); 
      } 
    } 
  }
  
  private void advanceAnimation()
  {
    // animTick runs 0, 1, 2, 3. The call that sees 3 resets it and advances every style sprite, so
    // frames change once per four paints.
    if (animTick >= 3) {
      animTick = 0;
      for (int i = 1; i < styles.length; i++) {
        styles[i].nextFrame();
      }
    } else {
      animTick++; 
    }
  }
  
  // 读取格子内容
  public final StatSprite tileTopObject(int x, int y) {
    StatSprite tile = null;
    byte cellHeight;
    int cell = y * mapSize + x;
    // The search starts at the cell height, capped at maxHeight - 3 (height 7 with maxHeight 8
    // starts at 5). It goes down to level 0 and returns the first nonzero level's sprite, or null
    // if there is none.
    if ((cellHeight = cellHeight(x, y)) > maxHeight - 3) { cellHeight = (byte)(maxHeight - 3);
    } for (byte level = cellHeight; level >= 0; level--) { // 从上往下读取图片
      if (cells[cell][level] > 0 && (tile = styles[cells[cell][level]]) != null) { return tile; } 
    }
    return tile;
  }
  
  /**
   * (x + y) * 20, e.g. (2, 3) gives 100.
   */
  public static int isoX(int x, int y) { return (x + y) * (tileWidth / 2); }
  
  public final int isoY(int x, int y, int z) {
    // Higher x moves the cell up the screen and higher y moves it down; each height level lifts it
    // by stepHeight. E.g. mapSize 10 and (2, 3, 1) give (10 - 2 + 3) * 10 - 10 = 100.
    return (mapSize - x + y) * (tileHeight / 2) - (z * stepHeight); }
  
  public static int isoXAlt(int x, int y) { return isoX(x, y); }
  
  public final int isoYOfCell(int x, int y) {
    byte z = cellHeight(x, y);
    return (mapSize - x + y) * (tileHeight / 2) - (z * stepHeight); 
  }
  
  public final byte cellHeight(int x, int y)
  {
    int cellNr = y * mapSize + x;
    // The height byte sits just after the maxHeight level bytes.
    return cells[cellNr][maxHeight];
  }
  
  final int mapPixelWidth()
  {
    return Resources.isLocked() ? 0 : tileWidth * mapSize;
  }
  
  final int mapPixelHeight()
  {
    // 50 pixels plus 20 per cell, e.g. mapSize 10 gives 250; it is 0 while isRestricted returns
    // true.
    return Resources.isRestricted() ? 0 : 50 + tileHeight * mapSize;
  }
  
  public final void clearTileState()
  {
    // Sets slots 0 to 4 of every cell to -1, which the > 0 tests treat as off, and leaves slot 5
    // as it is. The map is square, so tileState.length serves for both axes.
    for (int i = 0; i < tileState.length; i++) {
      for (int j = 0; j < tileState.length; j++) {
        for (int k = 0; k < 5; k++)
          tileState[i][j][k] = -1; 
      }
    } 
  }
  
  public final boolean hasTileAt(int x, int y)
  {
    if (x >= 0 && x < mapSize && y >= 0 && y < mapSize) {
      StatSprite tile = tileTopObject(x, y);
      if (tile != null)
        return true; 
    } 
    return false;
  }
  
  final boolean isTileActive(int x, int y) {
    // Needs an in-range cell with a tile and a positive slot 4.
    return (!Resources.isRestricted()) && hasTileAt(x, y) && tileState[y][x][4] > 0;
  }
  
  public final int heightDiff(int x, int y, int x2, int y2)
  {
    // Positive when the second cell is higher, e.g. heights 2 and 5 give 3.
    return cellHeight(x2, y2) - cellHeight(x, y);
  }
  
  final StatSprite walkableTopAt(int x, int y) {
    StatSprite tile;
    if ((tile = tileTopObject(x, y)) == null) {
      return null;
    }
    int cell = y * mapSize + x;
    // A cell with an object, or whose top sprite has a negative move cost, is not walkable and
    // yields null.
    boolean blocked = cells[cell][maxHeight + 1] >= 0;
    return blocked || tile.getMoveCost() < 0 ? null : tile; // 不让通过的
  }
}
