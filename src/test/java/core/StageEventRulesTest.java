package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.EventFlags;
import unnamed.ItemList;

/**
 * The rules of StageEvent lists (J19): each condition (stage, flag, status bit, counter, position)
 * gates its event; ConditionalEvent, ConditionalEvent2 and RandomTable pick their branch; a map
 * change or game over stops the list. Events are built in the data layout of tools/makedata.py
 * and run on a game screen made at the title, as the title's 开始游戏 makes it.
 */
public class StageEventRulesTest {
	static GameScreen gs;
	static BattleUnit leader;
	static byte[] flags;
	static byte[] counters;

	@BeforeClass
	public static void newGameScreen() throws Exception {
		Player.startToTitle();
		gs = new GameScreen(MainCanvas.instance, MainCanvas.instance.g);
		ItemList team = MainCanvas.instance.gameData.loadTeam(0);
		for (int i = 0; i < team.items.size(); i++) {
			BattleUnit u = (BattleUnit) team.items.elementAt(i);
			u.team = u.roleFlag = -1;
			gs.partyList.items.addElement(u);
		}
		leader = (BattleUnit) gs.partyList.items.firstElement();
		gs.fieldMenu = new MainMenu(gs);
		gs.fieldMenu.mover = leader;
		flags = MainCanvas.instance.eventFlags;
		counters = MainCanvas.instance.eventCounters;
	}

	/** Each test starts exploring b0 with the leader alone on (2,2), flags and counters at 0. */
	@Before
	public void explore() {
		java.util.Arrays.fill(flags, (byte) 0);
		java.util.Arrays.fill(counters, (byte) 0);
		gs.battlefield.load("b0");
		gs.battleScreen = null;
		gs.finished = false;
		gs.fieldMenu.running = true;
		gs.unitViews.removeAllElements();
		gs.unitViews.addElement(leader);
		leader.moveTo((byte) 2, (byte) 2);
		leader.unit.setHp(leader.unit.getMaxHp());
	}

	@Test
	public void eachConditionGatesItsEvent() throws Exception {
		// One event per condition; each sets its own flag (FlagValue) when it runs.
		EventFlags list = list(event(-1, -1, -1, -1, 0, -1, -1, mark(10)), event(-1, 30, -1, -1, 0, -1, -1, mark(11)),
				event(-1, -1, 2, -1, 0, -1, -1, mark(12)), event(-1, -1, -1, 5, 3, -1, -1, mark(13)),
				event(-1, -1, -1, -1, 0, 4, 4, mark(14)));
		counters[5] = 2;
		list.run();
		assertMarks("10000");
		// Flag 30 on, status bit 2 (value 4), counter 5 at 3, the leader on (4,4).
		flags[30] = 1;
		list.bits = 4;
		counters[5] = 3;
		leader.moveTo((byte) 4, (byte) 4);
		list.run();
		assertMarks("11111");
		// A stage needs a battle: in round 2 the stage holds, and the position is the acting unit's.
		list = list(event(-1, -1, -1, -1, 0, -1, -1, mark(10)), event(-1, 30, -1, -1, 0, -1, -1, mark(11)),
				event(-1, -1, 2, -1, 0, -1, -1, mark(12)), event(-1, -1, -1, 5, 3, -1, -1, mark(13)),
				event(-1, -1, -1, -1, 0, 4, 4, mark(14)), event(2, -1, -1, -1, 0, -1, -1, mark(15)));
		list.bits = 4;
		gs.battleScreen = new BattleScreen(gs);
		gs.battleScreen.turn = 2;
		leader.moveTo((byte) 2, (byte) 2);
		BattleUnit acting = (BattleUnit) gs.partyList.items.elementAt(1);
		gs.unitViews.insertElementAt(acting, 0);
		acting.moveTo((byte) 4, (byte) 4);
		list.run();
		assertMarks("111111");
		acting.moveTo((byte) 1, (byte) 1);
		gs.battleScreen.turn = 3;
		list.run();
		assertMarks("111100");
	}

	@Test
	public void branchesRunTheirOwnActions() throws Exception {
		// ConditionalEvent by flag 30 (mode 0), counter 5 >= 3 (mode 1), status bit index 1 (mode 2);
		// ConditionalEvent2 on the leader's HP at most 50%; TriggerFlag then sets bit index 1.
		EventFlags list = list(event(-1, -1, -1, -1, 0, -1, -1, when(0, 30, 0, mark(10), mark(11)),
				when(1, 5, 3, mark(12), mark(13)), when(2, 1, 0, mark(14), mark(15)), hurt(0, 50, mark(16), mark(17)),
				cat(26, 1, 1)));
		list.run();
		assertMarks("01010101");
		assertEquals(2, list.bits);
		flags[30] = 1;
		counters[5] = 3;
		leader.unit.setHp(leader.unit.getMaxHp() / 2);
		list.run();
		assertMarks("10101010");
		// RandomTable runs exactly one of its groups; over 40 runs both come up.
		EventFlags random = list(event(-1, -1, -1, -1, 0, -1, -1, cat(cat(24, 2, 1), mark(10), cat(1), mark(11))));
		int first = 0;
		for (int i = 0; i < 40; i++) {
			flags[10] = flags[11] = 0;
			random.run();
			assertEquals(1, flags[10] + flags[11]);
			first += flags[10];
		}
		assertTrue(first > 0 && first < 40);
	}

	@Test
	public void mapChangeAndGameOverStopTheList() throws Exception {
		// GameReset loads the map, clears the units and drops the rest of the list being run.
		EventFlags list = list(event(-1, -1, -1, -1, 0, -1, -1, mark(10), cat(cat(25, 0, 2), "s0".getBytes()), mark(11)),
				event(-1, -1, -1, -1, 0, -1, -1, mark(12)));
		list.run();
		assertMarks("100");
		assertEquals("s0", gs.battlefield.mapName);
		assertEquals(0, gs.unitViews.size());
		assertFalse(gs.fieldMenu.running);
		// Outside battle GameOver ends the exploration and every later action list.
		EventFlags over = list(event(-1, -1, -1, -1, 0, -1, -1, cat(32), mark(10)), event(-1, -1, -1, -1, 0, -1, -1, mark(11)));
		over.run();
		assertMarks("00");
		assertTrue(gs.finished);
	}

	@Test
	public void deploymentLeavesOutOnlyUnitsItHas() throws Exception {
		// BattleScript, no confirmation, one action: opcode 1 keeps unit 9 (not in the party) out.
		list(event(-1, -1, -1, -1, 0, -1, -1, cat(1, 0, 1, 1, 9, 0, 0, 0), mark(10))).run();
		assertMarks("1");
	}

	/** Flags 10, 11, ... are 1 where marks has '1'; they are cleared afterwards. */
	private static void assertMarks(String marks) {
		for (int i = 0; i < marks.length(); i++) {
			assertEquals("flag " + (10 + i), marks.charAt(i) - '0', flags[10 + i]);
			flags[10 + i] = 0;
		}
	}

	private static EventFlags list(byte[]... events) {
		byte[] all = cat(0, events.length);
		for (byte[] e : events) all = cat(all, e);
		return new EventFlags(new DataInputStream(new ByteArrayInputStream(all)));
	}

	private static byte[] event(int stage, int flag, int status, int counter, int count, int x, int y, byte[]... actions) {
		byte[] all = cat(stage, flag, status, counter, count, x, y, 0, actions.length);
		for (byte[] a : actions) all = cat(all, a);
		return all;
	}

	/** FlagValue: flag index = 1. */
	private static byte[] mark(int index) {
		return cat(19, 0, index, 1);
	}

	private static byte[] when(int mode, int value, int sub, byte[] then, byte[] otherwise) {
		return cat(cat(28, mode, 0, 0, 0, value, sub, 0, 1), then, cat(0, 1), otherwise);
	}

	private static byte[] hurt(int member, int percent, byte[] then, byte[] otherwise) {
		return cat(cat(31, member, percent, 0, 1), then, cat(0, 1), otherwise);
	}

	private static byte[] cat(int... v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
		return b;
	}

	private static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) out.write(p, 0, p.length);
		return out.toByteArray();
	}
}
