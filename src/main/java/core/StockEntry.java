/*
 * Holds one inventory line, read as three bytes (kind, index, count) in that order, and formats it
 * as a name followed by the count. Kind 0 looks the name up as a thing and kind 1 as equipment;
 * any other kind yields only the count part. A read failure leaves the unread fields at 0.
 */
package core;

import java.io.DataInputStream;

/**
 * 物品栏物品
 */
public final class StockEntry {
	/**
	 * 种类
	 */
	private byte kind;
	/**
	 * 种类中的序号
	 */
	private byte index;
	/**
	 * 所拥有的数量
	 */
	private byte count;

	/**
	 * 构造方法
	 */
	public StockEntry(DataInputStream stream) {
		try {
			kind = stream.readByte();
			index = stream.readByte();
			count = stream.readByte();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 转换成文字信息
	 * 
	 * @return 文字信息
	 */
	public final String toString() {
		StringBuffer sb = new StringBuffer();
		switch (kind) {
		case 0:
			sb.append(MainCanvas.instance.gameData.loadThing(index).name);
			break;
		case 1:
			sb.append(MainCanvas.instance.gameData.loadEquipment(index).name);
			break;
		}
		sb.append("  数量：");
		sb.append(count);
		return sb.toString();
	}
}
