/*
 * Reads an action type, an id and a message flag. apply either adds a unit built from the loaded
 * character to the party list or removes the matching party member, and optionally shows a join or
 * leave message.
 */
package unnamed;

import core.GameScreen;
import core.MenuPainter;
import core.BattleUnit;

import java.io.DataInputStream;
import java.io.IOException;

public final class ItemAction {
	private byte actionType;
	private byte itemId;
	private boolean showMessage;

	public ItemAction(DataInputStream stream) {
		try {
			actionType = stream.readByte();
			itemId = stream.readByte();
			showMessage = stream.readBoolean();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public final void apply() {
		switch (actionType) {
		case 0:
			PlayerCharacter character = GameScreen.current.context.gameData.loadCharacter(itemId);
			// Type 0 wraps the loaded character in a new BattleUnit, passing -1 for both byte
			// arguments.
			BattleUnit unit = new BattleUnit(GameScreen.current, (byte) -1, (byte) -1, character);
			GameScreen.current.partyList.items.addElement(unit);
			if (showMessage) {
				MenuPainter.showMessage(unit.unit.name + "加入");
			}
			break;
		// Type 1 removes the member that findItem returns for itemId; any other type does nothing.
		case 1:
			BattleUnit member = GameScreen.current.partyList.findItem(itemId);
			GameScreen.current.partyList.items.removeElement(member);
			if (showMessage) {
				MenuPainter.showMessage(member.unit.name + "离开");
			}
		}
	}
}
