/*
 * Shows a choice menu loaded from a stream and runs the action list of the picked option. The
 * stream holds a signed option count, then for each option its UTF label and a count-prefixed list
 * of actions built by StageEvent.addAction, then the index of an option that closes the menu
 * without actions. run loops drawing the menu and polling keys until confirm, then hands the
 * chosen branch to StageEvent.runActions.
 */
package unnamed;

import core.GameMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.game.GameCanvas;

public final class SelectMenu {
	private String[] options;
	private byte specialAction;
	private Vector[] branches;

	public SelectMenu(DataInputStream dis) {
		loadOptions(dis);
	}

	private void loadOptions(DataInputStream dis) {
		try {
			// readByte is signed, so a count above 127 reads as negative and the array creation
			// fails.
			options = new String[dis.readByte()];

			branches = new Vector[options.length];
			for (int i = 0; i < branches.length; i++) {
				options[i] = dis.readUTF();
				branches[i] = new Vector();

				// read actions
				byte actionCount = dis.readByte();
				for (int j = 0; j < actionCount; j++) {
					// Each action's type byte is read here, ahead of the data addAction reads for
					// it.
					StageEvent.addAction(branches[i], dis, dis.readByte());
				}
			}
			specialAction = dis.readByte();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public final void run(EventFlags conditions) {
		int selection = 0;
		int itemHeight = core.GameUtils.getFontHeight();
		core.MainCanvas.instance.clearKeyResult();

		OUTER: while (true) {
			core.MenuPainter.drawFrame(core.MenuPainter.menuBox, 0, 0, core.MainCanvas.canvasWidth,
					core.GameUtils.getFontHeight() * 3 + 8);
			core.MainCanvas.instance.g.setColor(0x443432);
			switch (selection) {
			case 0:
				core.MainCanvas.instance.g.fillRect(4, 4, core.MainCanvas.canvasWidth - 8, itemHeight);
				break;
			case 1:
				core.MainCanvas.instance.g.fillRect(4, itemHeight + 4, core.MainCanvas.canvasWidth - 8, itemHeight);
				break;
			case 2:
				core.MainCanvas.instance.g.fillRect(4, (itemHeight << 1) + 4, core.MainCanvas.canvasWidth - 8,
						itemHeight);
				break;
			}
			for (int i = 0; i < this.options.length; i++) {
				if (i == selection) {
					core.MainCanvas.instance.g
							.setColor(0xffffff);
				} else {
					core.MainCanvas.instance.g
							.setColor(0x443432);
				}
				core.MainCanvas.instance.g.drawString(this.options[i], 4, 4 + i * itemHeight, 0);
			}

			// About 30 ms per frame; key states are read on every pass.
			core.GameUtils.sleepMillis(30);

			((GameCanvas) core.MainCanvas.instance).flushGraphics();
			switch (core.MainCanvas.instance.getKeyStates()) {
			case -1: // previous
				selection--;
				if (selection < 0) {
					// Wraps from the first option to the last: with 3 options, previous from 0
					// gives 2.
					selection = this.options.length - 1;
				}
				break;
			case -2: // next
				selection = (selection + 1) % this.options.length;
				break;
			case -5: // confirm
				// The option with this exact text, whose first action enters stage "3-3", needs
				// checkAccess to succeed. If it fails, selection becomes 1 and that branch runs
				// instead.
				if (selection >= 0 && selection < this.options.length) {
					if (this.options[selection]
							.equals("\u8fdb\u5165\u7075\u5c71\uff0e\u5c71\u9876\u796d\u575b")) {
						Object o = branches[selection].elementAt(0);
						if (o instanceof GameReset) {
							if (((GameReset) o).saveName.equals("3-3")) {
								if (GameMIDlet
										.checkAccess(core.MainCanvas.instance, 8)) {
									core.MenuPainter.showMessage("\u606d\u559c\u4f60\u6210\u529f\u6fc0\u6d3b\u4e86\u4e3b\u7ebf\u5173\u5361\uff01");
								} else {
									selection = 1;
								}
							}
						}
					}
				}
				// Compared after the access check, so a failed check can turn the selection into 1
				// and match specialAction there.
				if (selection == specialAction) {
					break OUTER;
				}
				StageEvent.runActions(branches[selection], conditions);
				break OUTER;
			}
		}
	}
}
