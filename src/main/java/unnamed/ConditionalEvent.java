/*
 * Decodes a two-branch conditional from a stream and, when triggered, runs one branch's action
 * list through StageEvent, based on a check chosen by mode. Branch 0 runs when the check passes,
 * branch 1 when it fails.
 */
package unnamed;

import java.io.DataInputStream;

import java.util.Vector;

public final class ConditionalEvent {
	private byte mode;
	private int value;
	private byte subValue;
	private Vector[] branches;
	{
		branches = new Vector[2];
	}

	public ConditionalEvent(DataInputStream stream) {
		read(stream);
	}

	private void read(DataInputStream stream) {
		try {
			mode = stream.readByte();
			value = stream.readInt();
			subValue = stream.readByte();
			// Each branch is stored as a short count followed by that many actions, each preceded
			// by its type byte, which StageEvent.addAction uses to decode the action.
			for (int i = 0; i < branches.length; i++) {
				branches[i] = new Vector();
				short count = stream.readShort();
				for (int j = 0; j < count; j++) {
					byte actionType = stream.readByte();
					StageEvent.addAction(branches[i], stream, actionType);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void trigger(EventFlags context) {
		// Mode 0 tests a flag, mode 1 tests a counter against subValue, and mode 2 tests the
		// context's status; any other mode runs neither branch.
		switch (mode) {
		case 0:
			if (StageEvent.hasFlag(value)) {
				StageEvent.runActions(branches[0], context);
			} else {
				StageEvent.runActions(branches[1], context);
			}
			break;
		case 1:
			if (StageEvent.hasCounter(value, subValue)) {
				StageEvent.runActions(branches[0], context);
			} else {
				StageEvent.runActions(branches[1], context);
			}
			break;
		case 2:
			if (StageEvent.matchesStatus(context, value)) {
				StageEvent.runActions(branches[0], context);
			} else {
				StageEvent.runActions(branches[1], context);
			}
		}
	}
}
