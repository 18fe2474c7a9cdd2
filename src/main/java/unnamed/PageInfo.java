/*
 * Holds one page record decoded from a stream and derives display data from it. This includes the
 * related character, loaded on first use and cached; whether that character is in the party; and
 * whether its unlock flag is set. It also builds the text lines shown for the page. Fields are
 * read in the same order they are declared.
 */
package unnamed;

import core.GameScreen;
import core.MainCanvas;
import core.StockEntry;
import core.GameUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class PageInfo {
	// 关联角色ID
	private byte characterId;
	// 页面类型
	public byte kind;
	// 说明
	private String description = "";
	// 出现地点说明
	private String location = "";
	// 奖励金额
	private short rewardGold;
	// X位置
	public short posX;
	// Y位置
	public short posY;
	// 解锁标志编号
	public short flagIndex;
	// 奖励物品列表
	private Vector rewardItems = new Vector();
	// 角色数据
	private PlayerCharacter character;

	public PageInfo(DataInputStream stream) {
		this.read(stream);
	}

	private void read(DataInputStream stream) {
		try {
			characterId = stream.readByte();
			kind = stream.readByte();
			description = stream.readUTF();
			location = stream.readUTF();
			rewardGold = stream.readShort();
			posX = stream.readShort();
			posY = stream.readShort();
			flagIndex = stream.readShort();
			// Reward items follow as a byte count and then that many StockEntry records, read from
			// the same stream.
			byte rewardItemCount = stream.readByte();
			for (int i = 0; i < rewardItemCount; ++i) {
				rewardItems.addElement(new StockEntry(stream));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks up the character by characterId on the first call and caches it for later calls.
	 */
	public final PlayerCharacter getCharacter() {
		if (character == null) {
			character = MainCanvas.instance.gameData.loadCharacter(characterId);
		}
		return character;
	}

	// Caught once the related character is in the party.
	public final boolean isCaught() {
		return GameScreen.current.partyList.findItem(characterId) != null;
	}

	public final boolean isUnlocked() {
		// Only a flag value of exactly 1 counts as unlocked, and flagIndex must lie within
		// eventFlags.
		if (MainCanvas.instance.eventFlags[flagIndex] == 1) {
			return true;
		} else {
			return false;
		}
	}

	public final Vector getDescriptionLines() {
		Vector lines = new Vector();
		// The line width is the number of '天' characters that fit in the canvas width minus 8
		// pixels. The description is cut into chunks of that many characters, not at word breaks.
		// Example: a 25-character description with width 10 gives a count of 2, plus 1 for the
		// remainder of 5, so the chunks are 0–10, 10–20 and 20–25.
		int lineWidth = GameUtils.widthToChars(MainCanvas.canvasWidth - 8, '天');
		int lineCount = description.length() / lineWidth;
		int remainder = description.length() % lineWidth;
		if (remainder > 0) {
			++lineCount;
		}
		for (int i = 0; i < lineCount; ++i) {
			// Only the final chunk uses the remainder length, so the substring stays inside the
			// string.
			if (remainder > 0 && i == lineCount - 1) {
				lines.addElement(description.substring(i * lineWidth, i
						* lineWidth + remainder));
			} else {
				lines.addElement(description.substring(i * lineWidth, i
						* lineWidth + lineWidth));
			}
		}
		// After the description come the location, the reward gold, a header, and then one line
		// per reward item.
		lines.addElement("出现地点：" + location);
		lines.addElement("奖励金额：" + rewardGold);
		lines.addElement("奖励物品：");
		for (int i = 0; i < rewardItems.size(); ++i) {
			lines.addElement(((StockEntry) rewardItems.elementAt(i)).toString());
		}
		return lines;
	}
}
