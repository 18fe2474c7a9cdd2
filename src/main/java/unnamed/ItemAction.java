package unnamed;

import core.Game;
import core.Hud;
import core.Piece;
import core.Scene;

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

	public final void execute() {
		// Type 0 adds character itemId to the roster as a new Piece with both indexes -1. Type 1
		// removes member itemId. Other types do nothing.
		switch (actionType) {
		case 0:
			Character character = Game.instance.database.getCharacter(itemId);
			Piece unit = new Piece(Scene.map, (byte) -1, (byte) -1, character);
			Scene.map.roster.addMember(unit);
			if (showMessage) {
				Hud.showMessage(unit.character.name + "加入", 0);
			}
			break;
		case 1:
			// The member is fetched before removal so its name is still available for the message.
			Piece member = Scene.map.roster.findMember(itemId);
			Scene.map.roster.removeMember(itemId);
			if (showMessage) {
				Hud.showMessage(member.character.name + "离开", 0);
			}
		}
	}
}
