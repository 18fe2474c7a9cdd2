/*
 * A sprite for a terrain type that also supplies that type's fixed numbers. type picks values from
 * switch tables: a move cost, three element values, and two more values that only paintDetails
 * draws. paintDetails draws a hint string, an optional top frame and then the row of icons and
 * numbers for the tile. Types outside 1 to 7 give 0 for every value and -1 for move cost.
 */
package core;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class StatSprite extends Sprite {
	byte type; // 种类
	byte baseY; // 信息精灵的Y偏移

	public StatSprite(Image image, int width, int height, byte type) {
		super(image, width, height);
		this.type = type;
		// Frame height minus the shared offset: height 32 with spriteOffsetY 8 gives 24, and the
		// byte cast wraps any result above 127.
		baseY = (byte) (height - MapScene.spriteOffsetY);
	}

	/**
	 * 绘制精灵详细情况
	 * 
	 * @param images
	 *            数字图像
	 * @param x
	 *            X坐标
	 * @param y
	 *            Y坐标
	 * @param flag
	 *            标识
	 */
	public final void paintDetails(Graphics g, Sprite images, int x,
			int y, boolean flag) {
		int textX, textY; // string X, Y
		// flag true is the no-unit case, with text at y 15 and a 16-pixel frame across the top;
		// false puts the text at y 47, below the unit info.
		if (flag) {
			textY = 15;
		} else {
			textY = 47;
		}
		String hint = "0键秘籍";
		g.setClip(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
		g.setColor(0xffffff);
		// Right-aligned 3 px from the canvas edge. The anchor is LEFT|TOP, so textX is the left
		// edge.
		textX = MainCanvas.canvasWidth
				- Font.getDefaultFont().stringWidth(hint)
				- 3; // 3 pixel away
		g.drawString(hint, textX, textY, Graphics.LEFT | Graphics.TOP);

		if (flag) {
			MenuPainter.drawFrame(MenuPainter.menuBox, 0, // xoff
					0, // yoff
					MainCanvas.canvasWidth, 16);
		}

		// Each icon is followed by its number. Type 4 shows 20 and -20 beside icons 5 and 9, then
		// -15, 20 and -15 for elements 0 to 2.
		GameScreen.current.drawStatusIcon(5, x + 3, y + 1);
		int statValue = 0;
		switch (type) {
		case 1:
			statValue = 0;
			break;
		case 2:
			statValue = 10;
			break;
		case 3:
			statValue = -10;
			break;
		case 4:
			statValue = 20;
			break;
		case 5:
			statValue = 15;
			break;
		case 6:
			statValue = -10;
			break;
		case 7:
			statValue = 10;
			break;
		}
		MenuPainter.drawNumber(images, statValue, x + 34, y + 4);

		GameScreen.current.drawStatusIcon(9, x + 43, y + 1);
		statValue = 0;
		switch (type) {
		case 1:
			statValue = 10;
			break;
		case 2:
			statValue = 0;
			break;
		case 3:
			statValue = -10;
			break;
		case 4:
			statValue = -20;
			break;
		case 5:
			statValue = 10;
			break;
		case 6:
			statValue = -10;
			break;
		case 7:
			statValue = -10;
			break;
		}
		MenuPainter.drawNumber(images, statValue, x + 74, y + 4);

		GameScreen.current.drawElementIcon(0, x + 84, y + 2);

		MenuPainter.drawNumber(images, getStatA(), x + 103, y + 4);

		GameScreen.current.drawElementIcon(1, x + 115, y + 2);

		MenuPainter.drawNumber(images, getStatB(), x + 134, y + 4);

		GameScreen.current.drawElementIcon(2, x + 142, y + 2);

		MenuPainter.drawNumber(images, getStatC(), x + 165, y + 4);
	}

	/**
	 * Types 4 and 6 cost 2 and the other known types cost 1.
	 */
	public final int getMoveCost() {
		switch (type) {
		case 1:
			return 1;
		case 2:
			return 1;
		case 3:
			return 1;
		case 4:
			return 2;
		case 5:
			return 1;
		case 6:
			return 2;
		case 7:
			return 1;
		}
		return -1;
	}

	/**
	 * getStatA to getStatC supply the numbers beside element icons 0, 1 and 2 in paintDetails.
	 */
	public final int getStatA() {
		switch (type) {
		case 1:
			return 0;
		case 2:
			return 10;
		case 3:
			return -10;
		case 4:
			return -15;
		case 6:
			return 0;
		case 7:
			return 10;
		case 5:
			return 0;
		}
		return 0;
	}

	public final int getStatB() {
		switch (type) {
		case 1:
			return 0;
		case 2:
			return 0;
		case 3:
			return 20;
		case 5:
			return 0;
		case 7:
			return 0;
		case 6:
			return 0;
		case 4:
			return 20;
		}
		return 0;
	}

	public final int getStatC() {
		switch (type) {
		case 1:
			return 10;
		case 2:
			return 0;
		case 3:
			return -10;
		case 4:
			return -15;
		case 6:
			return 0;
		case 7:
			return 10;
		case 5:
			return 15;
		}
		return 0;
	}
}
