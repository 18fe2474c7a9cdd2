package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.game.Sprite;

import core.GameScreen;
import core.GameUtils;
import core.MapScene;

/**
 * An animation played on a map tile (/file/mapeffect/<id>).
 * Layout: [UTF image under /images/mapeffect/][b columns][b rows][b n][n x short delay ms],
 * one delay per frame. Frames are drawn centred on the tile, bottom aligned like map things.
 */
public final class MapEffect {

    public Sprite sprite;

    /** Paints of the current frame; 0 right after a frame change. */
    public int counter;

    /** Milliseconds each frame stays up. */
    public int[] delays;

    private int x;
    private int y;
    private long frameStart;

    public MapEffect(DataInputStream in) {
        try {
            String image = in.readUTF();
            int columns = in.readByte();
            int rows = in.readByte();
            sprite = GameUtils.loadSprite("/images/mapeffect/" + image, columns, rows);
            delays = new int[in.readByte()];
            for (int i = 0; i < delays.length; i++) {
                delays[i] = in.readShort();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Puts the effect on tile (x, y) at frame 0. */
    public void start(int x, int y) {
        this.x = x;
        this.y = y;
        sprite.setFrame(0);
        counter = 0;
        frameStart = System.currentTimeMillis();
    }

    /** Draws the current frame, then shows the next one. */
    public void step() {
        paint();
        sprite.nextFrame();
        counter = 0;
        frameStart = System.currentTimeMillis();
    }

    /**
     * Draws the current frame and moves on once its delay has passed. True when the animation
     * has just come back to frame 0 (one cycle played).
     */
    public boolean advance() {
        paint();
        counter++;
        long now = System.currentTimeMillis();
        int delay = delays[sprite.getFrame() % delays.length];
        if (now - frameStart < delay) {
            return false;
        }
        sprite.nextFrame();
        counter = 0;
        frameStart = now;
        return sprite.getFrame() == 0;
    }

    private void paint() {
        GameScreen screen = GameScreen.current;
        int px = MapScene.isoX(x, y) + GameScreen.scrollX - (sprite.getWidth() - MapScene.tileWidth) / 2;
        int py = screen.battlefield.isoYOfCell(x, y) + GameScreen.scrollY - (sprite.getHeight() - MapScene.spriteOffsetY);
        sprite.setPosition(px, py);
        sprite.paint(screen.graphics);
    }
}
