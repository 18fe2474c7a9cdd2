/*
 * Lets the player pick a tile on the battle map for a skill and gathers the units it would hit.
 * runSelection starts the cursor on the acting unit and has the skill's AreaShape mark reachable
 * tiles in layer 0 of tileState. Each frame it clears layer 1 and has markDirectional mark the
 * tiles affected around the cursor. A confirm reads layer 1 through collectTargets; cancelling or
 * a successful pick clears layer 1 and sets state back to 0.
 */
package core;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.AreaShape;
import unnamed.Skill;

/**
 * 选择光标，用于选择攻击目标
 */
public final class SelectionCursor {
	/**
	 * 光标X坐标
	 */
	public byte col = 2;
	/**
	 * 光标Y坐标
	 */
	public byte row = 4;
	/**
	 * 光标地块的高度
	 */
	public byte elevation;
	/**
	 * 精灵图片
	 */
	public Sprite cursorSprite;

	/**
	 * Set on a confirm that finds targets, to the tile that was chosen.
	 */
	byte lastCol, lastRow; // 最后确认的光标位置
	/**
	 * 2 while runSelection is active, 0 once it returns.
	 */
	public byte state = 0;
	private Graphics graphics;
	MapScene map;
	public Vector candidates = new Vector(); // 可选目标
	public Image cursorImage = GameUtils.loadImage("/images/title/cursor_a.png");
	GameScreen owner;

	/**
	 * 构造方法
	 * 
	 * @param g
	 *            绘图句柄
	 * @param map
	 *            战斗地图
	 * @param owner
	 *            战斗场面
	 */
	public SelectionCursor(Graphics g, MapScene map, GameScreen owner) {
		this.graphics = g;
		this.map = map;
		this.owner = owner;
		cursorSprite = GameUtils.loadSprite("/images/title/cursor.png", 1, 1);
	}

	/**
	 * 目标选择循环
	 * 
	 * @return 是否选中了目标
	 */
	final boolean runSelection(BattleUnit actor, Skill skill)
	{
		state = 2;
		boolean result = false;
		AreaShape area = skill.getAreaShape();

		col = actor.tileX;
		row = actor.tileY;
		elevation = actor.tileHeight;

		area.markArea(actor, skill);
		// Drops any pending key so that a press left from the menu is not read as the first input.
		GameScreen.current.context.clearKeyResult();

		while (true) {
			// Layer 1 is rebuilt every frame so that the marked area follows the cursor.
			clearMarks();
			area.markDirectional(actor, skill, col, row);
			owner.renderFrame();
			BattleUnit hovered = owner.battleScreen.getUnitAt(col, row);
			// With a unit under the cursor, its info goes at the top and the tile details drop to
			// y 32. Otherwise the tile details take the top with their frame drawn.
			if (hovered != null) {
				owner.battleScreen.drawUnitInfo(hovered, MainCanvas.canvasOffsetLeft, 0);
				this.map.tileTopObject(col, row).paintDetails(this.graphics, this.owner.numberSprite, MainCanvas.canvasOffsetLeft, 32, false);
			} else {
				this.map.tileTopObject(col, row).paintDetails(this.graphics, this.owner.numberSprite, MainCanvas.canvasOffsetLeft, 0, true);
			}

			// flush out
			owner.context.flushGraphics();

			switch (owner.context.getKeyStates())
			{
			case -7: // 取消
				clearMarks();
				state = 0;
				return result;
			case -5: // 确认
				// Needs the cursor tile to be in the reachable area (layer 0 is 1) and at least
				// one target; otherwise the key is cleared and the loop goes on.
				if (GameScreen.current.battlefield.tileState[row][col][0] == 1 && this.collectTargets(actor, skill)) {
					lastCol = col;
					lastRow = row;
					if (this.candidates.size() > 0) {
						result = true;
						clearMarks();
						state = 0;
						return result;
					}
				}
				GameScreen.current.context.clearKeyResult();
				break;
			// Directions follow getKeyStates codes: -4 adds a row, -3 removes one, -2 removes a
			// column and -1 adds one.
			case -4:
				moveDown(1);
				break;
			case -3:
				moveUp(1);
				break;
			case -2:
				moveLeft(1);
				break;
			case -1:
				moveRight(1);
				break;
			}
			GameUtils.sleepMillis(10);
		}
	}

	/**
	 * 收集范围内符合技能目标类型的单位
	 * 
	 * @return 是否有目标
	 */
	public final boolean collectTargets(BattleUnit actor, Skill skill)
	{
		// Checks every tile against every unit, so the cost is tiles times units, and it relies on
		// layer 1 being marked first. Skill type 0 keeps units on the actor's team, 1 keeps the
		// other teams and 2 keeps everyone; any other type gives no candidates.
		candidates.removeAllElements();
		for (int i = 0; i < map.tileState.length; ++i) {
			for (int j = 0; j < map.tileState.length; ++j) {
				for (int k = 0; k < owner.unitViews.size(); ++k)
				{
					BattleUnit unit = (BattleUnit) owner.unitViews.elementAt(k);
					if (unit.tileX == j && unit.tileY == i && map.tileState[i][j][1] == 1) {
						switch (skill.type) {
						case 0: // 同一队伍
							if (actor.team == unit.team) {
								candidates.addElement(unit);
							}
							break;
						case 1: // 不同队伍
							if (actor.team != unit.team) {
								candidates.addElement(unit);
							}
							break;
						case 2: // 所有单位
							candidates.addElement(unit);
							break;
						default:
							break;
						}
					}
				}
			}
		}

		if (candidates.size() > 0)
			return true;
		else
			return false;
	}

	private void clearMarks() // 清除范围标记
	{
		for (int i = 0; i < map.tileState.length; ++i)
		{
			for (int j = 0; j < map.tileState.length; ++j) {
				map.tileState[i][j][1] = 0;
			}
		}
	}

	/**
	 * 向右移动指定距离
	 * 
	 * @param step
	 *            步数
	 */
	public final void moveRight(int step) {
		// Refuses the move at the map edge or onto a tile with no top object. elevation takes the
		// new tile's height, so getScreenY lifts the cursor with the terrain.
		int colNext = col + 1;
		byte rowNext = row;

		// not out of limit and not hollow tile
		if (colNext < map.mapSize && map.tileTopObject(colNext, rowNext) != null) {
			col = (byte) colNext;
			elevation = map.cellHeight(col, row);
		}
	}

	/**
	 * 向下移动指定距离
	 * 
	 * @param step
	 *            步数
	 */
	public final void moveDown(int step) {
		// Same rule as moveRight, along the row axis.
		byte colNext = col;
		int rowNext = row + 1;

		// not out of limit and not hollow tile
		if (rowNext < map.mapSize && map.tileTopObject(colNext, rowNext) != null) {
			row = (byte) rowNext;
			elevation = map.cellHeight(col, row);
		}
	}

	/**
	 * 向左移动指定距离
	 * 
	 * @param step
	 *            步数
	 */
	public final void moveLeft(int step) {
		int colNext = col - 1;
		byte rowNext = row;

		// not out of limit and not hollow tile
		if (colNext >= 0 && map.tileTopObject(colNext, rowNext) != null) {
			col = (byte) colNext;
			elevation = map.cellHeight(col, row);
		}
	}

	/**
	 * 向上移动指定距离
	 * 
	 * @param step
	 *            步数
	 */
	public final void moveUp(int step)
	{
		byte colNext = col;
		int rowNext = row - 1;

		// not out of limit and not hollow tile
		if (rowNext >= 0 && map.tileTopObject(colNext, rowNext) != null) {
			row = (byte) rowNext;
			elevation = map.cellHeight(col, row);
		}
	}

	/**
	 * 光标所在格的屏幕X坐标
	 */
	public final int getScreenX(MapScene map) {
		// isoX depends only on col and row; isoY also takes elevation, which raises the cursor on
		// high ground.
		return MapScene.isoX(col, row);
	}

	/**
	 * 光标所在格的屏幕Y坐标
	 */
	public final int getScreenY(MapScene map) {
		return map.isoY(col, row, elevation);
	}

}
