/*
 * Stand-in for the phone platform SDK (the handset vendor's start-up, resource, timer and
 * about/exit-page library), which is not shipped with this game. It does the least the game needs:
 * start() hands control back to GameMIDlet.startGame(), openStream reads class-path resources,
 * the timers read the system clock, show(...) is a plain about/exit page, and every state query
 * answers false.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import core.GameMIDlet;

public final class Resources {
	/** Which page show(...) draws: 0 = about, 1 = exit. */
	public static byte selectedId;
	/** The page while show(...) is blocking; the caller nulls it afterwards. */
	public static Displayable current;

	private final GameMIDlet midlet;

	public Resources(GameMIDlet midlet) {
		this.midlet = midlet;
	}

	/** Hands control back to the game: the only caller of GameMIDlet.startGame on first start. */
	public void start() {
		midlet.startGame();
	}

	/**
	 * The resource at path in the game's jar, or null when there is none. Like the handset's
	 * loader it does not depend on c, which may be a system class such as String.
	 */
	public static InputStream openStream(Class c, String path) {
		return Resources.class.getResourceAsStream(path);
	}

	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	public static long timeNow() {
		return System.currentTimeMillis();
	}

	public static boolean isBlocked() {
		return false;
	}

	public static boolean isBusy() {
		return false;
	}

	public static boolean isLocked() {
		return false;
	}

	public static boolean isRestricted() {
		return false;
	}

	public static boolean isOverlayHidden() {
		return false;
	}

	public static boolean blocksKeyRepeat() {
		return false;
	}

	/**
	 * Shows the about (selectedId 0) or exit (selectedId 1) page with the MIDlet's name and version
	 * and blocks until either soft key (leftKey or rightKey) is pressed, then makes prior current
	 * again. Must not be called on the event thread.
	 */
	public static void show(MIDlet m, Displayable prior, String gameCode, String name, String version,
			int width, int height, int leftKey, int rightKey) {
		Page page = new Page(selectedId == 1 ? "退出" : "关于", name, version, gameCode, leftKey, rightKey);
		current = page;
		Display display = Display.getDisplay(m);
		display.setCurrent(page);
		synchronized (page) {
			while (!page.closed) {
				try {
					page.wait();
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		display.setCurrent(prior);
	}

	private static final class Page extends Canvas {
		private final String[] lines;
		private final int leftKey, rightKey;
		boolean closed;

		Page(String title, String name, String version, String gameCode, int leftKey, int rightKey) {
			setFullScreenMode(true);
			this.lines = new String[] { title, name, "版本 " + version, gameCode };
			this.leftKey = leftKey;
			this.rightKey = rightKey;
		}

		protected void paint(Graphics g) {
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0xffffff);
			Font f = g.getFont();
			for (int i = 0; i < lines.length; i++) {
				g.drawString(lines[i], getWidth() / 2, 20 + i * (f.getHeight() + 4), Graphics.TOP | Graphics.HCENTER);
			}
			g.drawString("确定", 2, getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString("返回", getWidth() - 2, getHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
		}

		protected void keyPressed(int keyCode) {
			if (keyCode == leftKey || keyCode == rightKey) {
				synchronized (this) {
					closed = true;
					notifyAll();
				}
			}
		}
	}
}
