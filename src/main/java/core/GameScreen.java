/*
 * Runs the in-game screen. It sets up a new or restored game, alternates field-menu and battle
 * scenes until finished, and draws the party and character panels those scenes call into. A
 * constructor loads the map, event state and party; runLoop then builds a MainMenu when the map
 * scene is ready and a BattleScreen otherwise, restores the party after each scene and fades
 * between scenes. Drawing goes through renderFrame, which paints the map and eases the static
 * scroll offsets toward the cursor; scrollTo and waitFrame pace it to 30 ms frames. The icon
 * sprites are shared by all the draw helpers.
 */
package core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

import unnamed.StageObject;
import unnamed.ChanceObjectDef;
import unnamed.RoleTemplate;
import unnamed.ObjectDef;
import unnamed.PlayerCharacter;
import unnamed.Resources;
import unnamed.Skill;

public final class GameScreen {
	public static String saveStoreName = "uprms";
	/**
	 * Set by init to the most recently built screen; runLoop reads the party through it.
	 */
	public static GameScreen current;
	/**
	 * Scroll offsets of the map, shared by every instance; renderFrame eases them, while scrollTo
	 * and clampCamera set them outright.
	 */
	public static int scrollX;
	public static int scrollY;
	/**
	 * Units shown on the map; runLoop adds the field leader here before each field scene.
	 */
	public Vector unitViews = new Vector();
	/**
	 * Off-screen strip, 176 wide and one text line plus 8 tall, through which drawMarquee scrolls
	 * descriptions using panelGraphics.
	 */
	Image panelBuffer;
	public BattleScreen battleScreen;
	public SelectionCursor cursor;
	/**
	 * Vertical step between stacked character cards; a card frame is 67 tall, so cards stay one
	 * pixel apart. Also the top of the detail box below a card.
	 */
	private int rowHeight = 32 + 36;
	/**
	 * Height of the detail boxes; descriptions scroll just below it, and (98 - 28) / font height
	 * gives the visible list rows.
	 */
	int panelHeight = 98;
	public Sprite commandSprite;
	private Sprite standSprite;
	private Sprite statusSprite;
	private Sprite elementSprite;
	public Image moveImage;
	private Sprite lvExpSprite;
	private Sprite barSprite;
	Graphics panelGraphics;
	public Sprite numberSprite;
	private Sprite plusMinusSprite;
	private Image maxImage;
	/**
	 * Duration of the last frame that overran the 30 ms budget; starts at 30 and is left alone by
	 * frames that fit.
	 */
	public long lastFrameTime;
	public MapScene battlefield;
	public MainMenu fieldMenu;
	public MainCanvas context;
	public Graphics graphics;
	public PlayerData partyList;
	/**
	 * How far, in pixels, the camera may show beyond the map edge in clampX, clampY and
	 * clampCamera.
	 */
	int margin;
	/**
	 * Ends runLoop; set by a failed restore or when the field menu returns 2.
	 */
	public boolean finished;
	/**
	 * False only after a slot restore, so the first scene of runLoop also reloads its
	 * scene-specific save data. For new games it stays true.
	 */
	private boolean restoreDone;
	
	{	// init
		// The instance initializer runs before either constructor body, so every sprite and the
		// panel buffer exist when init sets the panel font.
		commandSprite = GameUtils.loadSprite("/images/title/command.png", 16, 1);
		standSprite = GameUtils.loadSprite("/images/title/stand.png", 2, 1);
		statusSprite = GameUtils.loadSprite("/images/title/status.png", 12, 1);
		elementSprite = GameUtils.loadSprite("/images/title/element.png", 3, 1);
		moveImage = GameUtils.loadImage("/images/title/move.png");
		lvExpSprite = GameUtils.loadSprite("/images/title/lv_exp.png", 2, 1);
		barSprite = GameUtils.loadSprite("/images/title/bar.png", 1, 2);
		panelBuffer = Image.createImage(176, GameUtils.getFontHeight() + 8);
		panelGraphics = panelBuffer.getGraphics();
		numberSprite = GameUtils.loadSprite("/images/title/white_number_s.png", 11, 1);
		plusMinusSprite = GameUtils.loadSprite("/images/title/+-.png", 2, 1);
		maxImage = GameUtils.loadImage("/images/title/max.png");
		lastFrameTime = 30L;
		restoreDone = true;
		
	}

	// new game
	GameScreen(MainCanvas context, Graphics graphics) {
		// Starts a new game: event flags and counters are zeroed in place, then the map named by
		// the context's saveFile loads, and the party starts fresh.
		this.context = context;
		this.graphics = graphics;
		// init must come first because it creates battlefield, which load uses below.
		init();
		for (int i = 0; i < MainCanvas.instance.eventFlags.length; i++) MainCanvas.instance.eventFlags[i] = 0;
		for (int i = 0; i < MainCanvas.instance.eventCounters.length; i++) MainCanvas.instance.eventCounters[i] = 0;
		battlefield.load(context.saveFile);
		partyList = new PlayerData();
	}

	// restore game from slot
	GameScreen(MainCanvas context, Graphics graphics, String saveName) {
		this.context = context;
		this.graphics = graphics;
		init();
		// Restores from the named slot in order of need: the map first so the scene exists, then
		// the event arrays, which replace the context's arrays outright, then the party, whose
		// deserializer is given this screen.
		RecordStore store = GameUtils.openRecordStore(saveName);
		try {
			// record 1 is map name
			byte data[] = store.getRecord(1);
			String mapName = new String(data);
			battlefield.load(mapName);
			// record 2, 3 in context
			MainCanvas.instance.eventFlags = store.getRecord(2);
			MainCanvas.instance.eventCounters = store.getRecord(3);
			// party data is record 4
			partyList = new PlayerData();
			partyList.deserialize(store.getRecord(4), this);
			store.closeRecordStore();
		}
		catch (Exception e) {
			e.printStackTrace();
			// An unreadable save ends this game screen before its first pass, back to the title.
			MenuPainter.showMessage(e.toString());
			finished = true;
		}
		// Marks the per-scene restore as pending for runLoop; after a failed restore finished is
		// already true, so runLoop never runs a pass.
		restoreDone = false;
	}

	private void init() {
		// Published before MapScene and SelectionCursor are built, so code run from here on can
		// reach this screen through current.
		current = this;
		panelGraphics.setFont(MainCanvas.instance.f);
		battlefield = new MapScene(this, graphics);
		cursor = new SelectionCursor(graphics, battlefield, this);
		// Centres the money bar horizontally and sits it on the canvas bottom.
		moneyBarSprite.setPosition(
			GameUtils.centerX(moneyBarSprite.getWidth()), 
			MainCanvas.canvasHeight - moneyBarSprite.getHeight());
	}

	public final void runLoop() {
		// Each pass builds one scene, runs it to completion, then restores the party and clears
		// caches; when finished is set the loop ends and music closes.
		while (!finished) {
			// The cursor restarts at tile (0,0), at that tile's height, for every scene.
			cursor.col = 0;
			cursor.row = 0;
			cursor.elevation = battlefield.cellHeight(cursor.col, cursor.row);
			// load scene
			if (battlefield.isReady()) {
				fieldMenu = new MainMenu(this);
				// First pass after a slot restore only. A read failure is printed, and the field
				// then runs with whatever values the map load left.
				if (!restoreDone) {
					fieldMenu.isNewGame = false;
					try {
						RecordStore store = GameUtils.openRecordStore("bigmaprms3");
						// Record 5 holds a byte (layerB's event bits) followed by a UTF string (the
						// map music name); the read order must match the writer.
						DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(5)));
						fieldMenu.context.battlefield.layerB.bits = stream.readByte();
						fieldMenu.context.battlefield.musicName = stream.readUTF();
						stream.close();
						store.closeRecordStore();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					restoreDone = true;
				}
			}
			else {
				battleScreen = new BattleScreen(this);
				if (!restoreDone) {
					// A battle restores its own state from the save on the first pass after a
					// restore.
					battleScreen.loadGame();
					restoreDone = true;
				}
			}
			// The map scene is exited and the screen faded before the scene runs; System.gc frees
			// loading garbage while the screen is dark.
			battlefield.exit();
			MenuPainter.fadeOut(10);
			System.gc();
			// run scene
			if (fieldMenu != null) {
				// The first party item is the leader; extraData holds column, row and
				// direction in that order.
				fieldMenu.mover = (BattleUnit) fieldMenu.context.partyList.items.firstElement();
				fieldMenu.mover.moveTo(current.partyList.extraData[0], current.partyList.extraData[1]);
				fieldMenu.mover.setDirection(current.partyList.extraData[2]);
				// The leader joins unitViews so the map draws it.
				fieldMenu.context.unitViews.addElement(fieldMenu.mover);
				// The cursor starts on the leader's tile.
				if (fieldMenu.mover != null) {
					fieldMenu.cursor.col = fieldMenu.mover.tileX;
					fieldMenu.cursor.row = fieldMenu.mover.tileY;
				}
				// layerA runs only for a new game and is dropped right after, so it runs at most
				// once per field scene.
				if (fieldMenu.isNewGame) {
					battlefield.layerA.run();
				}
				battlefield.layerA = null;
				// A result of 2 from the field menu ends the game loop after this pass.
				if (fieldMenu.runMainMenu() == 2) {
					fieldMenu.context.finished = true;
					System.gc();
				}
				// Clearing the scene reference lets the next pass choose again.
				fieldMenu = null;
			}
			else if (battleScreen != null) {
				battleScreen.runBattle();
				battleScreen = null;
			}
			// flush
			for (int i = 0; i < partyList.items.size(); i++) {
				BattleUnit unit = (BattleUnit) partyList.items.elementAt(i);
				unit.unit.setHp(unit.unit.getMaxHp());
				unit.unit.setMp(unit.unit.getMaxMp());
				unit.unit.clearStatuses();
				if (MainCanvas.isPirated) unit.unit.levelHistory.removeAllElements();
			}
			context.gameData.clearCaches();
			MenuPainter.fadeIn(10);
		}
		GameUtils.closeMusic();
	}

	/**
	 * Draws the selected card centred vertically, with up to two neighbours on each side: earlier
	 * entries above, later ones below, each one rowHeight apart. For example, index 0 in a list of
	 * five shows only entries 1 and 2, below it. Neighbours past the list ends are skipped, but
	 * index itself must be valid.
	 */
	final void drawPartyList(Vector list, int index) {
		int firstY = GameUtils.centerY(rowHeight);
		renderFrame();
		drawCharacterCard((BattleUnit) list.elementAt(index), MainCanvas.canvasOffsetLeft, firstY, true);
		for (int ahead = 1; ahead < 3; ahead++) {
			if (index - ahead >= 0) {
				drawCharacterCard(
					(BattleUnit) list.elementAt(index - ahead), MainCanvas.canvasOffsetLeft, 
					firstY - rowHeight * ahead, false);
			}
		}
		for (int behind = 1; behind < 3; behind++) {
			if (index + behind < list.size()) {
				drawCharacterCard(
					(BattleUnit) list.elementAt(index + behind), MainCanvas.canvasOffsetLeft, 
					firstY + rowHeight * behind, false);
			}
		}
		MenuPainter.drawSoftKeys();
		// These arrows mark the top and bottom edges of the selected card.
		MenuPainter.drawArrow(0, MainCanvas.canvasOffsetLeft + 83, firstY - 5);
		MenuPainter.drawArrow(1, MainCanvas.canvasOffsetLeft + 83, firstY + rowHeight - 1);
	}

	/**
	 * Shows one unit's card over a five-view detail box and runs its own input loop until the code
	 * -7 returns. Codes -4 and -3 step the view with wrap-around; -2 and -1 move the list
	 * selection.
	 */
	public final void drawDetailPanel(BattleUnit unit) {
		// views: power, status, equipment, talent, skills
		int view = 0;
		int index = 0;
		int count = 0;
		// Rows that fit below the 28-pixel heading; for example, a 14-pixel font gives (98 - 28) /
		// 14 = 5.
		int onPage = (panelHeight - 28) / GameUtils.getFontHeight();
		int topIndex = 0;
		int optionsX = MainCanvas.canvasOffsetLeft;
		int optionsY = rowHeight + MainCanvas.canvasOffsetTop;

		// Loaded on each call and used only by the equipment view.
		Sprite equipIcon = GameUtils.loadSprite("/images/title/item_icon.png", 9, 1);

		while (true) {
			renderFrame();
			drawCharacterCard(unit, MainCanvas.canvasOffsetLeft, MainCanvas.canvasOffsetTop, true);
			switch (view) {
				case 0:
					drawPowerBox(unit.unit, optionsX, optionsY);
					break;
				case 1:
					drawStatusPanel(unit.unit, optionsX, optionsY);
					MenuPainter.drawMarquee(panelBuffer, panelGraphics, unit.unit.weapon.description, 
						MainCanvas.canvasOffsetLeft, rowHeight + MainCanvas.canvasOffsetTop + panelHeight);
					break;
				case 2:
					drawEquipment(equipIcon, unit.unit, optionsX, optionsY, index, onPage, topIndex);
					// The equipment view always lists six slots, while the trait and skill views
					// use their list sizes.
					count = 6;
					break;
				case 3:
					drawTalent(unit.unit, optionsX, optionsY, index, onPage, topIndex);
					count = unit.unit.traits.size();
					break;
				case 4:
					drawAbility(unit.unit, optionsX, optionsY, index, onPage, topIndex);
					count = unit.unit.skills.size();
					break;
			}
			MenuPainter.drawArrow(2, optionsX, optionsY + 40);
			MenuPainter.drawArrow(3, optionsX + 176 - 10, optionsY + 40);
			MenuPainter.drawSoftKeys();
			context.flushGraphics();

			switch (context.getKeyStates()) {
				case -4:
					// Stepping forward past 4 wraps to 0. A view change that does not wrap also
					// resets the list position.
					view++;
					if (view > 4) {
						view = 0;
					}
					else {
						index = 0;
						topIndex = 0;
					}
					break;
				case -3:
					view--;
					if (view < 0) {
						view = 4;
					}
					else {
						index = 0;
						topIndex = 0;
					}
					break;
				case -2:
					// Moves the selection down, clamped to the last entry; with count 0 it clamps
					// to -1, which matches no row. When the selection passes the window bottom the
					// window follows: for example, 5 rows and index 5 give topIndex 1.
					index++;
					if (index >= count) index = count - 1;
					if (index >= topIndex + onPage) topIndex = index - onPage + 1;
					if (MainCanvas.isPirated) {
						switch (view) {
							case 0:
								unit.unit.undoLevelUp();
								break;
							case 1:
								unit.unit.weapon.level--;
								if (unit.unit.weapon.level < 1) unit.unit.weapon.level = 1;
								break;
						}
					}
					break;
				case -1:
					// Moves up, clamped at 0; the window top follows when the selection goes above
					// it.
					index--;
					if (index <= 0) index = 0;
					if (index < topIndex) topIndex = index;
					if (MainCanvas.isPirated) {
						switch (view) {
							case 0:
								unit.unit.levelUp(false);
								break;
							case 1:
								unit.unit.weapon.upgrade((ObjectDef) null);
								break;
						}
					}
					break;
				case -7:
					System.gc();
					return;
				case 49:
					if (MainCanvas.isPirated) unit.unit.setHp(unit.unit.getMaxHp());
					break;
				case 51:
					if (MainCanvas.isPirated) unit.unit.setMp(unit.unit.getMaxMp());
					break;
				case 55:
					if (MainCanvas.isPirated) partyList.addGold(99999);
					break;
				case 57:
					if (MainCanvas.isPirated) {
						byte buff[], debuff[];
						for (int i = 0; i < partyList.thingCounts.size(); i++) {
							buff = (byte[]) partyList.thingCounts.elementAt(i);
							partyList.addThing(buff[0], (byte) 50);
						}
						for (int i = 0; i < partyList.equipmentCounts.size(); i++) {
							debuff = (byte[]) partyList.equipmentCounts.elementAt(i);
							partyList.addEquipment(debuff[0], (byte) 50);
						}
					}
					break;
			}
			// Input is polled about every 30 ms.
			GameUtils.sleepMillis(30);
		}
	}

	/**
	 * Lists trait names in the visible window with the selected one highlighted. Its description
	 * is picked by matching the name against RoleTemplate.traitNames entries 0 to 9; a name
	 * matching none passes null to drawMarquee.
	 */
	private void drawTalent(PlayerCharacter pc, int x, int y, int index, int onPage, int topIndex) {
		int spacing = GameUtils.getFontHeight();
		MenuPainter.drawFrame(MenuPainter.menuBox, x, y, 176, panelHeight);
		drawCommandIcon(7, x + 1 + 1, y + 4);
		graphics.setColor(68, 52, 50);
		graphics.drawString("\u5929\u8d4b", x + 2 + commandSprite.getWidth(), y + 4, 0);
		int total = 0;
		for (int i = 0; i < onPage; i++) {
			if (topIndex + i >= 0 && topIndex + i < pc.traits.size()) {
				String trait = (String) pc.traits.elementAt(topIndex + i);
				// Rows are placed by the number already drawn, starting 24 below the box top.
				int rowY = 24 + y + total * spacing;
				graphics.setColor(68, 52, 50);
				if (topIndex + i == index) {
					graphics.fillRect(x + 1 + 3, rowY, 168, spacing);
					graphics.setColor(16777215);
					graphics.drawString(trait, x + 28 + 2, rowY, 0);
					MenuPainter.drawMarquee(panelBuffer, panelGraphics, 
						(trait.equals(RoleTemplate.traitNames[0]) ? "\u666e\u901a\u653b\u51fb\u540e\uff0c\u6709\u4e09\u6210\u673a\u7387\u518d\u5ea6\u8fdb\u884c\u653b\u51fb\u3002" : 
						(trait.equals(RoleTemplate.traitNames[1]) ? "\u666e\u901a\u653b\u51fb\u65f6\u6709\u4e8c\u6210\u673a\u7387\u53d1\u52a8\uff0c\u4f1a\u6d88\u8017\u6700\u5927HP\u7684\uff15\uff05\uff0c\u4f46\u6700\u7ec8\u4f24\u5bb3\u503c\uff0b\uff11\uff15\uff05\u3002" : 
						(trait.equals(RoleTemplate.traitNames[2]) ? "\u53d7\u5230\u4fa7\u9762\u6216\u80cc\u540e\u653b\u51fb\u65f6\uff0c\u6709\u4e8c\u6210\u673a\u7387\u52a0\u4ee5\u683c\u6863\u3002" : 
						(trait.equals(RoleTemplate.traitNames[3]) ? "\u653b\u51fb\u654c\u4eba\u540e\uff0c\u670920\uff05\u673a\u7387\u4f7f\u5176\u9677\u5165\u6df7\u4e71\u3002" : 
						(trait.equals(RoleTemplate.traitNames[4]) ? "\u751f\u547d\u4f4e\u4e8e\u4e8c\u6210\u4ee5\u4e0b\u65f6\uff0c\u529b\u91cf\u4e0e\u6280\u5de7\u4f1a\u968f\u4e4b\u63d0\u5347\u3002" : 
						(trait.equals(RoleTemplate.traitNames[5]) ? "\u5468\u56f4\uff13\u683c\u5185\uff0c\u6240\u6709\u6211\u65b9\u7684\u6700\u7ec8\u547d\u4e2d\u7387\u3001\u56de\u907f\u7387\uff0b\uff11\uff15\u3002" : 
						(trait.equals(RoleTemplate.traitNames[6]) ? "\u5468\u56f4\uff14\u683c\u5185\u6ca1\u6709\u654c\u4eba\u65f6\uff0c\u4e0d\u4f1a\u88ab\u654c\u4eba\u53d1\u73b0\u3002" : 
						(trait.equals(RoleTemplate.traitNames[7]) ? "\u4f7f\u7528\u666e\u901a\u653b\u51fb\u7684\u540c\u65f6\uff0c\u670920\uff05\u673a\u7387\u593a\u53d6\u5bf9\u65b9\u8eab\u4e0a\u7269\u54c1\u3002" : 
						(trait.equals(RoleTemplate.traitNames[8]) ? "\u6bcf\u56de\u5408HP\u81ea\u52a8\u56de\u590d10\uff05 " : 
						(trait.equals(RoleTemplate.traitNames[9]) ? "\u5728\u5468\u56f43\u683c\u8303\u56f4\u5185\u7684\u654c\u65b9\uff0c\u6700\u7ec8\u547d\u4e2d\u7387\u4e0e\u56de\u907f\u7387\u964d\u4f4e10\uff05\u3002 " : 
						null)))))))))), x, y + panelHeight);
				}
				else {
					graphics.drawString(trait, x + 28 + 2, rowY, 0);
				}
				total++;
			}
		}
		// An empty list shows a placeholder; otherwise arrows appear only when entries are hidden
		// above or below the window.
		if (total == 0) {
			graphics.drawString("\uff08\u7a7a\uff09", x + 18 + 4, y + 24, 0);
		}
		else {
			if (topIndex > 0) MenuPainter.drawArrow(0, x + 163, y + 80);
			if (topIndex + onPage < pc.traits.size()) MenuPainter.drawArrow(1, x + 163, y + panelHeight);
		}
	}

	/**
	 * Same windowed list as drawTalent, but for skills. Each row paints the skill's own icon, an
	 * element icon when getMaxLevelIndex is not -1, the name, and the level at the right; the
	 * selected skill's description scrolls below the box.
	 */
	private void drawAbility(PlayerCharacter pc, int x, int y, int index, int onPage, int topIndex) {
		int spacing = GameUtils.getFontHeight();
		MenuPainter.drawFrame(MenuPainter.menuBox, x, y, 176, panelHeight);
		drawCommandIcon(2, x + 1 + 1, y + 4);
		graphics.setColor(68, 52, 50);
		graphics.drawString("\u6280\u80fd", x + 2 + commandSprite.getWidth(), y + 4, 0);
		int total = 0;
		for (int i = 0; i < onPage; i++) {
			if (topIndex + i >= 0 && topIndex + i < pc.skills.size()) {
				Skill skill = (Skill) pc.skills.elementAt(topIndex + i);
				int rowY = 24 + y + total * spacing;
				graphics.setColor(68, 52, 50);
				if (topIndex + i == index) {
					graphics.fillRect(x + 1 + 3, rowY, 168, spacing);
					graphics.setColor(16777215);
					graphics.drawString(skill.name, x + 28 + 2, rowY, 0);
					MenuPainter.drawMarquee(panelBuffer, panelGraphics, skill.description, x, y + panelHeight);
				}
				else {
					graphics.drawString(skill.name, x + 28 + 2, rowY, 0);
				}
				skill.paint(graphics, x + 2 + 4, rowY);
				byte icon = skill.getMaxLevelIndex();
				if (icon != -1) drawElementIcon(icon, x + 2 + 18, rowY);
				MenuPainter.drawNumber(numberSprite, skill.level, x + 148 + 9, rowY);
				total++;
			}
		}
		if (total == 0) {
			graphics.drawString("\uff08\u7a7a\uff09", x + 18 + 4, y + 24, 0);
		}
		else {
			if (topIndex > 0) MenuPainter.drawArrow(0, x + 163, y + 80);
			if (topIndex + onPage < pc.skills.size()) MenuPainter.drawArrow(1, x + 163, y + panelHeight);
		}
	}

	/**
	 * Draws nothing for zero. A nonzero amount gets a plus or minus icon 21 pixels left of its
	 * absolute value, so -3 draws the minus frame followed by 3. The hidden-overlay flag
	 * suppresses the whole drawing.
	 */
	private void drawSignedValue(int amount, int x, int y) {
		if (Resources.isOverlayHidden()) return;
		if (amount > 0) {
			drawPlusMinusIcon(0, x - 20 - 1, y);
			MenuPainter.drawNumber(numberSprite, amount, x, y);
		}
		else if (amount < 0) {
			drawPlusMinusIcon(1, x - 20 - 1, y);
			MenuPainter.drawNumber(numberSprite, Math.abs(amount), x, y);
		}
	}

	/**
	 * Left column: base stat plus equipment share. Middle: signed change from statuses. Right:
	 * element values including carried equipment bonuses, with the status-granted element change
	 * beside them.
	 */
	private void drawPowerBox(PlayerCharacter pc, int x, int y) {
		MenuPainter.drawFrame(MenuPainter.menuBox, x, y, 176, panelHeight);
		drawCommandIcon(5, x + 1 + 1, y + 4);
		graphics.setColor(68, 52, 50);
		graphics.drawString("\u80fd\u529b", x + 2 + commandSprite.getWidth(), y + 4, 0);
		// Status icons line up after the heading text, one icon width apart.
		for (int i = 0; i < pc.statuses.size(); i++) {
			StageObject status = (StageObject) pc.statuses.elementAt(i);
			status.paint(graphics, 
				x + 2 + commandSprite.getWidth() + GameUtils.stringWidth("\u80fd\u529b") + i * StageObject.stateIcon.getWidth(), 
				y + 4);
		}
		drawStatusIcon(0, x + 4 + 3, y + 22 + 1);
		drawStatusIcon(1, x + 4 + 3, y + 35 + 1);
		drawStatusIcon(2, x + 4 + 3, y + 48 + 1);
		drawStatusIcon(3, x + 4 + 3, y + 61 + 1);
		// Each left-column figure adds the equipment share to the base value; for example, attack
		// 12 with 5 from equipment shows 17.
		MenuPainter.drawNumber(numberSprite, pc.attack + pc.getEquipAttack(), x + 48 + 1, y + 25 + 1);
		MenuPainter.drawNumber(numberSprite, pc.magic + pc.getEquipDefense(), x + 48 + 1, y + 38 + 1);
		MenuPainter.drawNumber(numberSprite, pc.skill + pc.getEquipMagic(), x + 48 + 1, y + 51 + 1);
		MenuPainter.drawNumber(numberSprite, pc.speed + pc.getEquipSpeed(), x + 48 + 1, y + 62 + 1);
		drawElementIcon(0, x + 98 + 1, y + 23 + 1);
		drawElementIcon(1, x + 98 + 1, y + 36 + 1);
		drawElementIcon(2, x + 98 + 1, y + 49 + 1);
		// element affinities include the bonuses of carried equipment
		int fireBonus = 0;
		// Only ChanceObjectDef entries count: fire takes their luck fields, ice their health
		// fields and thunder their armor fields.
		for (int i = 0; i < pc.equipment.size(); i++) {
			Object obj = pc.equipment.elementAt(i);
			if (obj instanceof ChanceObjectDef) fireBonus += ((ChanceObjectDef) obj).luck;
		}
		MenuPainter.drawNumber(numberSprite, pc.fireAffinity + fireBonus, x + 122 + 1, y + 26 + 1);
		int iceBonus = 0;
		for (int i = 0; i < pc.equipment.size(); i++) {
			Object obj = pc.equipment.elementAt(i);
			if (obj instanceof ChanceObjectDef) iceBonus += ((ChanceObjectDef) obj).health;
		}
		MenuPainter.drawNumber(numberSprite, pc.iceAffinity + iceBonus, x + 122 + 1, y + 39 + 1);
		int thunderBonus = 0;
		for (int i = 0; i < pc.equipment.size(); i++) {
			Object obj = pc.equipment.elementAt(i);
			if (obj instanceof ChanceObjectDef) thunderBonus += ((ChanceObjectDef) obj).armor;
		}
		MenuPainter.drawNumber(numberSprite, pc.thunderAffinity + thunderBonus, x + 122 + 1, y + 52 + 1);
		// The middle column shows a status change only when it is nonzero.
		drawSignedValue(pc.getStatusAttack(), x + 77 + 1, y + 25 + 1);
		drawSignedValue(pc.getStatusDefense(), x + 77 + 1, y + 38 + 1);
		drawSignedValue(pc.getStatusMagic(), x + 77 + 1, y + 51 + 1);
		drawSignedValue(pc.getStatusSpeed(), x + 77 + 1, y + 62 + 1);
		// Status element changes are summed over every active status.
		int statusFire = 0;
		for (int i = 0; i < pc.statuses.size(); i++) {
			statusFire += ((StageObject) pc.statuses.elementAt(i)).fireBonus;
		}
		drawSignedValue(statusFire, x + 158 + 1, y + 25 + 1);
		int statusIce = 0;
		for (int i = 0; i < pc.statuses.size(); i++) {
			statusIce += ((StageObject) pc.statuses.elementAt(i)).iceBonus;
		}
		drawSignedValue(statusIce, x + 158 + 1, y + 38 + 1);
		int statusThunder = 0;
		for (int i = 0; i < pc.statuses.size(); i++) {
			statusThunder += ((StageObject) pc.statuses.elementAt(i)).thunderBonus;
		}
		drawSignedValue(statusThunder, x + 158 + 1, y + 51 + 1);
	}

	/**
	 * Shows the weapon's name and level, then its experience while canUpgrade holds, or the max
	 * image in that spot otherwise. Below come eight weapon figures in two columns of four.
	 */
	public final void drawStatusPanel(PlayerCharacter pc, int x, int y) {
		MenuPainter.drawFrame(MenuPainter.menuBox, x, y, 176, panelHeight);
		drawCommandIcon(1, x + 1 + 1, y + 4);
		graphics.setColor(0);
		graphics.drawString(pc.weapon.name, x + 2 + commandSprite.getWidth(), y + 4, 0);
		drawLvExpIcon(0, x + 115, y + 9 + 1);
		MenuPainter.drawNumber(numberSprite, pc.weapon.level, x + 134 + 1, y + 13 + 1);
	    if (pc.weapon.canUpgrade()) {
		    drawLvExpIcon(1, x + 143 + 1, y + 9 + 1);
			MenuPainter.drawNumber(numberSprite, pc.weapon.experience, x + 163 + 1, y + 13 + 1);
	    } else {
	    	graphics.drawImage(maxImage, x + 143 + 1, y + 9 + 1, 0);
	    }
		drawStatusIcon(4, x + 4 + 3, y + 22 + 1);
		drawStatusIcon(5, x + 4 + 3, y + 35 + 1);
		drawStatusIcon(8, x + 4 + 3, y + 48 + 1);
		drawStatusIcon(9, x + 4 + 3, y + 61 + 1);
		MenuPainter.drawNumber(numberSprite, pc.weapon.damage, x + 48 + 1, y + 25 + 1);
		MenuPainter.drawNumber(numberSprite, pc.weapon.accuracy, x + 48 + 1, y + 38 + 1);
		MenuPainter.drawNumber(numberSprite, pc.weapon.armor, x + 48 + 1, y + 51 + 1);
		MenuPainter.drawNumber(numberSprite, pc.weapon.critical, x + 48 + 1, y + 62 + 1);
		drawStatusIcon(6, x + 87 + 1, y + 22 + 1);
		drawStatusIcon(7, x + 87 + 1, y + 35 + 1);
		drawStatusIcon(10, x + 87 + 1, y + 48 + 1);
		drawStatusIcon(11, x + 87 + 1, y + 61 + 1);
		MenuPainter.drawNumber(numberSprite, pc.weapon.stun, x + 129 + 1, y + 25 + 1);
		MenuPainter.drawNumber(numberSprite, pc.weapon.knockback, x + 129 + 1, y + 38 + 1);
		MenuPainter.drawNumber(numberSprite, pc.weapon.heal, x + 129 + 1, y + 51 + 1);
		MenuPainter.drawNumber(numberSprite, pc.weapon.durability, x + 129 + 1, y + 62 + 1);
	}

	/**
	 * Lists six fixed slots, so pc.equipment needs an element, possibly null, at each slot index
	 * the window shows, up to 5. A null slot shows the empty-slot text.
	 */
	public final void drawEquipment(Sprite equipIcon, PlayerCharacter pc, int x, int y, int index, int onPage, int topIndex) {
		int spacing = GameUtils.getFontHeight();
		MenuPainter.drawFrame(MenuPainter.menuBox, x, y, 176, panelHeight);
		drawCommandIcon(6, x + 1 + 1, y + 4);
		graphics.setColor(68, 52, 50);
		graphics.drawString("\u88c5\u5907", x + 2 + commandSprite.getWidth(), y + 4, 0);
		int total = 0;
		for (int i = 0; i < onPage; i++) {
			if (topIndex + i >= 0 && topIndex + i < 6) {
				Object obj = pc.equipment.elementAt(i + topIndex);
				// Unlike the trait and skill lists, rows are placed by window position i, so each
				// slot keeps its row.
				int rowY = y + 24 + i * spacing;
				if (topIndex + i == index) {
					graphics.setColor(68, 52, 50);
					graphics.fillRect(x + 1 + 3, rowY - 2, 168, spacing);
					graphics.setColor(16777215);
				}
				else {
					graphics.setColor(68, 52, 50);
				}
				String desc = null;
				if (obj != null) {
					// Both item kinds draw their icon from equipIcon and supply a description;
					// objects of any other kind draw nothing in their row.
					if (obj instanceof ObjectDef) {
						ObjectDef thing = (ObjectDef) obj;
						thing.draw(graphics, equipIcon, x + 3 + 4, rowY);
						graphics.drawString(thing.name, x + 15 + 7, rowY, 0);
						desc = thing.description;
					}
					else if (obj instanceof ChanceObjectDef) {
						ChanceObjectDef equipment = (ChanceObjectDef) obj;
						equipment.draw(graphics, equipIcon, x + 3 + 4, rowY);
						graphics.drawString(equipment.name, x + 15 + 7, rowY, 0);
						desc = equipment.description;
					}
				}
				else {
					graphics.drawString("\u672a\u643a\u5e26\u4efb\u4f55\u7269\u54c1", x + 15 + 7, rowY, 0);
				}
				if (topIndex + i == index) {
					// A selected slot without a description falls back to a fixed text.
					if (desc == null) desc = "\u65e0";
					MenuPainter.drawMarquee(panelBuffer, panelGraphics, desc, MainCanvas.canvasOffsetLeft, y + panelHeight);
				}
			}
		}
		if (topIndex > 0) MenuPainter.drawArrow(0, x + 163, y);
		if (topIndex + onPage < 6) MenuPainter.drawArrow(1, x + 163, y + panelHeight - 10);
	}

	/**
	 * Draws one 176 by 67 card: a light frame when selected and a dark one otherwise, the face,
	 * the name (in red for a dead unit) and class, the standing sprite, level and experience, HP
	 * and MP bars with current and maximum values, and the luck figure beside the move image.
	 */
	public final void drawCharacterCard(BattleUnit unit, int x, int y, boolean selected) {
		if (selected) {
			MenuPainter.drawFrame(MenuPainter.menuBox, x, y, 176, 64 + 3);
		}
		else {
			MenuPainter.drawFrame(MenuPainter.menuBoxDark, x, y, 176, 64 + 3);
		}
		graphics.drawImage(unit.getFaceImage(), x + 3, y + 5 + 1, 0);
		if (unit.isAlive()) {
			graphics.setColor(68, 52, 50);
		}
		else {
			graphics.setColor(255, 0, 0);
		}
		graphics.drawString(unit.unit.name, x + 50 + 3, y + 4 + 1, 0); 
		graphics.drawString(unit.unit.vocation.name, x + 110 + 3, y + 4 + 1, 0);
		unit.sprite.setPosition(x + 115 + 3, y + 16 + 1);
		unit.setStandFrame((byte) 1);
		unit.sprite.paint(graphics);
		unit.setDirection(unit.direction);
		lvExpSprite.setFrame(0);
		lvExpSprite.setPosition(x + 49 + 3, y + 2 + 49 + 1);
		lvExpSprite.paint(graphics);
		MenuPainter.drawNumber(numberSprite, unit.unit.getLevel(), x + 69 + 3, y + 5 + 49 + 1);
		lvExpSprite.setFrame(1);
		lvExpSprite.setPosition(x + 78 + 3, y + 2 + 49 + 1);
		lvExpSprite.paint(graphics);
		MenuPainter.drawNumber(numberSprite, unit.unit.getExp(), x + 98 + 3, y + 5 + 49 + 1);
		drawBar(0, x + 49 + 3, y + 2 + 24 + 1, unit.unit.getHp(), unit.unit.getMaxHp());
		MenuPainter.drawNumber(numberSprite, unit.unit.getHp(), x + 63 + 3, y + 3 + 22 + 1);
		MenuPainter.drawNumber(numberSprite, unit.unit.getMaxHp(), x + 95 + 3, y + 3 + 22 + 1);
		drawBar(1, x + 49 + 3, y + 2 + 37 + 1, unit.unit.getMp(), unit.unit.getMaxMp());
		MenuPainter.drawNumber(numberSprite, unit.unit.getMp(), x + 63 + 3, y + 3 + 35 + 1);
		MenuPainter.drawNumber(numberSprite, unit.unit.getMaxMp(), x + 95 + 3, y + 3 + 35 + 1);
		graphics.drawImage(moveImage, x + 149 + 3, y + 7 + 49 + 1, 0);
		MenuPainter.drawNumber(numberSprite, unit.unit.getLuck(), x + 163 + 3, y + 7 + 49 + 1);
	}

	/**
	 * Each icon helper shares one sprite, so it sets the frame and position just before painting;
	 * the sprite keeps the last call's settings.
	 */
	public final void drawCommandIcon(int id, int x, int y) {
		commandSprite.setFrame(id);
		commandSprite.setPosition(x, y);
		commandSprite.paint(graphics);
	}

	public final void drawStatusIcon(int id, int x, int y) {
		statusSprite.setFrame(id);
		statusSprite.setPosition(x, y);
		statusSprite.paint(graphics);
	}

	public final void drawElementIcon(int id, int x, int y) {
		elementSprite.setFrame(id);
		elementSprite.setPosition(x, y);
		elementSprite.paint(graphics);
	}

	/**
	 * Fills up to 52 pixels in proportion to value / total; 30 of 120 gives 13. A zero total draws
	 * an empty bar instead of dividing. Id 0 fills reddish, any other id bluish.
	 */
	public final void drawBar(int id, int x, int y, int value, int total) {
		barSprite.setFrame(id);
		barSprite.setPosition(x, y);
		barSprite.paint(graphics);
		int width = 0;
		if (total != 0) width = value * 52 / total;
		if (id == 0) {
			graphics.setColor(255, 100, 100);
		}
		else {
			graphics.setColor(110, 160, 255);
		}
		graphics.fillRect(x + 1, y + 5 + 2, width, 3);
	}

	/**
	 * A field initializer placed after the instance block still runs before any constructor body,
	 * so this sprite exists by the time init positions it.
	 */
	private Sprite moneyBarSprite = GameUtils.loadSprite("/images/title/money_bar.png", 1, 1);

	public final void drawPlusMinusIcon(int id, int x, int y) {
		plusMinusSprite.setFrame(id);
		plusMinusSprite.setPosition(x, y);
		plusMinusSprite.paint(graphics);
	}

	public final void drawLvExpIcon(int id, int x, int y) {
		lvExpSprite.setFrame(id);
		lvExpSprite.setPosition(x, y);
		lvExpSprite.paint(graphics);
	}

	/**
	 * Unless the overlay is hidden, paints the bar where init placed it, with the gold figure 54
	 * pixels right of and 2 below the bar's corner.
	 */
	public final void drawMoney() {
		if (Resources.isOverlayHidden()) return;
		moneyBarSprite.paint(graphics);
		MenuPainter.drawNumberPlain(numberSprite, partyList.getGold(), 
			2 + 52 + moneyBarSprite.getX(), 2 + moneyBarSprite.getY());

	}

	/**
	 * Draws four direction markers around the unit's sprite, each a rotation or mirror of one
	 * stand image. They sit at the sprite corner, offset by half its width or a quarter of its
	 * height. The marker whose index equals unit.direction uses frame 0, the others frame 1.
	 */
	public final void drawFacing(BattleUnit unit) {
		for (int i = 0; i < 4; i++) {
			int x = unit.sprite.getX();
			int y = unit.sprite.getY();
			switch (i) {
				case 0:
					x += unit.sprite.getWidth() / 2;
					standSprite.setTransform(Sprite.TRANS_NONE);
					break;
				case 1:
					y += unit.sprite.getHeight() / 4;
					standSprite.setTransform(Sprite.TRANS_ROT180);
					break;
				case 2:
					standSprite.setTransform(Sprite.TRANS_MIRROR);
					break;
				case 3:
					x += unit.sprite.getWidth() / 2;
					y += unit.sprite.getHeight() / 4;
					standSprite.setTransform(Sprite.TRANS_MIRROR_ROT180);
					break;
			}
			if (unit.direction == i) {
				standSprite.setFrame(0);
			}
			else {
				standSprite.setFrame(1);
			}
			standSprite.setPosition(x, y);
			standSprite.paint(graphics);
		}
	}

	/**
	 * Moves the cursor to the tile under the given point, jumps the scroll there without easing,
	 * draws one frame and pads it to 30 ms. Returns the sleep used, or on overrun the elapsed
	 * time, which is also stored in lastFrameTime; 12 ms of work sleeps and returns 18.
	 */
	public final int scrollTo(int targetX, int targetY) {
		long t0 = Resources.currentTimeMillis();
		findCursorTile(targetX, targetY);
		scrollX = clampX(targetX);
		scrollY = clampY(targetY);
		renderFrame();
		context.flushGraphics();
		long elapsed = Resources.currentTimeMillis() - t0;
		if (elapsed < 30L) {
			GameUtils.sleepMillis((int) (30L - elapsed));
			return (int) (30L - elapsed);
		}
		else {
			lastFrameTime = elapsed;
			return (int) elapsed;
		}
	}

	/**
	 * Same pacing as scrollTo without moving the cursor: a 40 ms frame skips the sleep, returns 40
	 * and records it.
	 */
	public final int waitFrame() {
		long t0 = Resources.currentTimeMillis();
		renderFrame();
		context.flushGraphics();
		long elapsed = Resources.currentTimeMillis() - t0;
		if (elapsed < 30L) {
			GameUtils.sleepMillis((int) (30L - elapsed));
			return (int) (30L - elapsed);
		}
		else {
			lastFrameTime = elapsed;
			return (int) elapsed;
		}
	}

	/**
	 * One frame drawn and shown without pacing; returns the render time in ms. Callers pace
	 * themselves.
	 */
	public final int update() {
		int renderTime = renderFrame();
		context.flushGraphics();
		return renderTime;
	}

	/**
	 * Paints the map and blacks out bands of height shakedistance at the top and bottom. Then each
	 * scroll offset moves a tenth of the way toward the clamped cursor target. Integer division
	 * stops the easing within 9 pixels of the target: from 0 toward 100 it goes 10, 19, 27 and
	 * halts at 91. Returns the render time in ms.
	 */
	public final int renderFrame() {
		int duration = 0;
		long t0 = Resources.currentTimeMillis();
		battlefield.paint();
		graphics.setColor(0);
		graphics.fillRect(0, 0, MainCanvas.canvasWidth, MainCanvas.shakedistance);
		graphics.fillRect(0, MainCanvas.canvasHeight - MainCanvas.shakedistance, MainCanvas.canvasWidth, MainCanvas.shakedistance);
		// The target is computed after the map is painted, so the new offset shows from the next
		// frame on.
		int targetX = clampX(cursor.getScreenX(battlefield));
		int targetY = clampY(cursor.getScreenY(battlefield));
		scrollX += (targetX - scrollX) / 10;
		scrollY += (targetY - scrollY) / 10;
		MenuPainter.drawSoftKeys();
		duration = (int) (Resources.currentTimeMillis() - t0);
		return duration;
	}

	/**
	 * Sets both offsets at once with the clampX and clampY formulas, skipping the easing, so each
	 * animateMove step lands exactly.
	 */
	private void clampCamera(int x, int y) {
		scrollY = Math.min(scrollY = MainCanvas.canvasHeight / 2 - y - MapScene.tileHeight, this.margin);
		scrollY = Math.max(scrollY, MainCanvas.canvasHeight - this.margin - this.battlefield.mapPixelHeight());

		scrollX = Math.min(scrollX = MainCanvas.canvasWidth / 2 - x - MapScene.tileWidth / 2, this.margin);
		scrollX = Math.max(scrollX, MainCanvas.canvasWidth - this.margin - this.battlefield.mapPixelWidth());
	}

	/**
	 * Slides cursor and camera toward (x, y) in ten 30 ms steps of equal integer size, with the
	 * map's active flag cleared. The last drawn step is start + 9 * d, then cursor and camera snap
	 * to the target; a 95-pixel move uses steps of 9, draws 0 to 81, then snaps.
	 */
	public final void animateMove(byte x, byte y) {
		int steps = 10;
		int targetX = MapScene.isoX(x, y);
		int targetY = battlefield.isoY(x, y, battlefield.cellHeight(x, y));
		int startX = MapScene.isoX(cursor.col, cursor.row);
		int startY = cursor.map.isoY(cursor.col, cursor.row, cursor.elevation);
		int dx = (targetX - startX) / steps;
		int dy = (targetY - startY) / steps;
		battlefield.active = false;
		for (int i = 0; i < steps; i++) {
			clampCamera(startX + dx * i, startY + dy * i);
			findCursorTile(startX + dx * i, startY + dy * i);
			renderFrame();
			context.flushGraphics();
			GameUtils.sleepMillis(30);
		}
		cursor.col = x;
		cursor.row = y;
		cursor.elevation = battlefield.cellHeight(x, y);
		clampCamera(targetX, targetY);
	}

	// picks the highest tile lying under the given screen point
	private void findCursorTile(int screenX, int screenY) {
		byte tx = 0;
		byte ty = 0;
		// Tries each height from the top down, undoing the isometric projection for that height.
		// The first candidate that exists and has exactly that height wins; if none matches, the
		// cursor stays where it was.
		for (int h = battlefield.maxHeight - 1; h >= 0; h--) {
			// The shift binds looser than plus and minus, so it doubles the whole vertical offset.
			// Adding tileWidth * mapSize before the division and subtracting mapSize after keeps
			// the dividend non-negative for points up to mapSize tiles left of the origin, so the
			// division rounds down.
			tx = (byte) ((screenX - (screenY + h * MapScene.stepHeight - MapScene.tileHeight * this.battlefield.mapSize / 2 << 1) 
			+ MapScene.tileWidth * this.battlefield.mapSize) / MapScene.tileWidth - this.battlefield.mapSize);
			ty = (byte) ((screenX + (screenY + h * MapScene.stepHeight - MapScene.tileHeight * this.battlefield.mapSize / 2 << 1) 
			+ MapScene.tileWidth * this.battlefield.mapSize) / MapScene.tileWidth - this.battlefield.mapSize);
			if (this.battlefield.hasTileAt(tx, ty) && this.battlefield.cellHeight(tx, ty) == h) {
				cursor.col = tx;
				cursor.row = ty;
				cursor.elevation = battlefield.cellHeight(tx, ty);
				return;
			}
		}
	}

	/**
	 * Turns a map x into the scroll offset that centres it, then bounds it so the map edge stays
	 * within margin of the canvas: at most margin, at least canvasWidth - margin - map width. A
	 * 176-wide canvas, margin 0 and a 400-wide map allow -224 to 0.
	 */
	public final int clampX(int x) {
		x = MainCanvas.canvasWidth / 2 - x - MapScene.tileWidth / 2;
		x = Math.min(x, this.margin);
		return Math.max(x, MainCanvas.canvasWidth - this.margin - this.battlefield.mapPixelWidth());
	}

	/**
	 * Same as clampX vertically, but centring on a full tile height rather than half a tile width.
	 */
	public final int clampY(int y) {
		y = MainCanvas.canvasHeight / 2 - y - MapScene.tileHeight;
		y = Math.min(y, this.margin);
		return Math.max(y, MainCanvas.canvasHeight - this.margin - this.battlefield.mapPixelHeight());
	}
}
