/*
 * Checks the game's rules by calling its own methods through reflection while it waits on the
 * title, writing the shared stats, items and equipment arrays by hand and asserting the results.
 * Stats are ten shorts a member (member 0 from 0, member 1 from 10, the enemy from 20), with
 * experience at 30 and 31. Where a rule adds a random roll, an assertion accepts either of the two
 * values. A small scene built from bytes, testScene, covers GameMap's loading and the event
 * conditions. Values a test writes remain for the tests after it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, called in the game's own classes while it waits on the title. */
public class RulesTest {
	@BeforeClass
	public static void boot() throws Exception {
		// Game.boot only boots once, so the state left by JobsTest is shared as well.
		Game.boot();
		Game.title();
	}

	/** Gives a stat block: level, HP (and max HP), attack, defence, magic attack, magic defence, agility. */
	static void block(int base, int level, int hp, int attack, int defence, int magic, int magicDefence, int agility) {
		short[] s = Game.stats();
		// HP fills both the maximum and the current slot, and the maximum and current MP are both
		// set to 100.
		int[] values = {level, hp, hp, 100, 100, attack, defence, magic, magicDefence, agility};
		for (int i = 0; i < 10; i++) {
			s[base + i] = (short) values[i];
		}
	}

	/** Member 0 (bare) acts on the enemy; returns the damage dealt. */
	static int hit(int action, int enemyId) throws Exception {
		// Bare equipment makes the attack use the block's stats as written.
		java.util.Arrays.fill((byte[]) Game.get("equipSlots"), (byte) 0);
		Game.set("enemyId", (byte) enemyId);
		short before = Game.stats()[22];
		// Actor 0 acts on target 2, the enemy; the enemy's HP sits at stats[22], so its drop is
		// the damage dealt.
		Game.call("performAction", 0, 2, action);
		return before - Game.stats()[22];
	}

	@Test
	public void battleDamageAndMissRules() throws Exception {
		// a target quicker than the attacker's roll can reach is always missed
		block(0, 1, 100, 10, 10, 10, 10, 1);
		// An enemy agility of 100 against the attacker's 1 makes the attack miss, so damage is 0.
		block(20, 1, 500, 10, 10, 10, 10, 100);
		assertEquals(0, hit(1, 1));
		// close match: attack squared over three times defence, plus 0 to 2 * level - 1; skill 1 adds a third
		block(20, 1, 500, 10, 10, 10, 10, 0);
		// 10 * 10 / (3 * 10) = 3, the roll adds 0 or 1 (2 * level - 1 = 1), and skill 1's third
		// turns 3 or 4 into 4 or 5.
		int close = hit(1, 1);
		assertTrue(close == 4 || close == 5);
		// clear advantage: (level + 2) * (attack - defence) / (target level + 2)
		block(0, 1, 100, 30, 10, 10, 10, 1);
		// (1 + 2) * (30 - 10) / (1 + 2) = 20, the roll makes 20 or 21, and the added third gives
		// 26 or 28.
		int far = hit(1, 1);
		assertTrue(far == 26 || far == 28);
		// enemies above 26 take a third
		int third = hit(1, 27);
		assertTrue(third == 8 || third == 9);
		// a defence above 250 takes exactly 1
		block(20, 1, 500, 10, 251, 10, 10, 0);
		assertEquals(1, hit(1, 1));
		// magic: magic attack * (power * magic attack - magic defence) * 2 / (magic defence * 5)
		block(0, 1, 100, 10, 10, 80, 10, 1);
		block(20, 1, 500, 10, 10, 10, 10, 0);
		// 80 * (80 - 10) * 2 / (10 * 5) = 224, a power of 1, with one more from the roll.
		int magic = hit(7, 1);
		assertTrue(magic == 224 || magic == 225);
		// The cast took 10 MP from member 0's 100.
		assertEquals(90, Game.stats()[4]);
		// enemy 30 takes a third of magic
		int magicThird = hit(7, 30);
		// A third of 224 or 225 is 74 or 75.
		assertTrue(magicThird == 74 || magicThird == 75);
	}

	@Test
	public void healingItemsAndSkillsStopAtMaximum() throws Exception {
		byte[] items = (byte[]) Game.get("itemCounts");
		block(0, 1, 100, 10, 10, 10, 10, 1);
		block(10, 1, 100, 10, 10, 10, 10, 1);
		Game.stats()[2] = 95;
		items[20] = 2;
		// A negative action uses the item of that id: the herb takes HP from 95 to the maximum,
		// 100, and spends one of the two.
		Game.call("performAction", 0, 0, -20);
		assertEquals(100, Game.stats()[2]);
		assertEquals(1, items[20]);
		// skill 10 heals a fifth of one member, skill 13 twelve twentieths of both
		Game.stats()[12] = 10;
		// A fifth of member 1's maximum of 100 is 20, so 10 becomes 30.
		Game.call("performAction", 1, 1, 10);
		assertEquals(30, Game.stats()[12]);
		Game.stats()[2] = 10;
		// Twelve twentieths of 100 is 60 for each member: 10 becomes 70 and 30 becomes 90.
		Game.call("performAction", 1, 0, 13);
		assertEquals(70, Game.stats()[2]);
		assertEquals(90, Game.stats()[12]);
	}

	@Test
	public void itemBonusesAndEquipment() throws Exception {
		// itemBonus takes an item id and a stat offset within a member's block.
		assertEquals((short) 300, Game.call("itemBonus", (byte) 23, 1));
		assertEquals((short) 10, Game.call("itemBonus", (byte) 20, 2));
		assertEquals((short) 47, Game.call("itemBonus", (byte) 8, 5));
		assertEquals((short) 30, Game.call("itemBonus", (byte) 13, 6));
		assertEquals((short) 10, Game.call("itemBonus", (byte) 19, 7));
		assertEquals((short) 6, Game.call("itemBonus", (byte) 18, 7));
		assertEquals((short) 15, Game.call("itemBonus", (byte) 14, 8));
		// Bonuses can be negative, as item 6 shows at offset 9.
		assertEquals((short) -3, Game.call("itemBonus", (byte) 6, 9));
		assertEquals((short) 300, Game.call("itemBonus", (byte) 27, 3));
		assertEquals((short) 10, Game.call("itemBonus", (byte) 16, 9));
		// Offset 0, the level, gets no bonus.
		assertEquals((short) 0, Game.call("itemBonus", (byte) 8, 0));
		byte[] equip = (byte[]) Game.get("equipSlots");
		System.arraycopy(new byte[] {8, 9, 15, 3, 13, 19}, 0, equip, 0, 6);
		block(0, 1, 100, 10, 10, 10, 10, 1);
		block(10, 1, 100, 10, 10, 10, 10, 1);
		Game.stats()[25] = 40;
		// 57 matches member 0's base attack of 10 plus item 8's bonus of 47 from the table above,
		// item 8 being in the first slot.
		assertEquals((short) 57, Game.call("effectiveStat", 5));
		assertEquals((short) 20, Game.call("effectiveStat", 15));
		assertEquals((short) 25, Game.call("effectiveStat", 18));
		// Index 25 is in the enemy's block, where equipment plays no part and the stored 40 comes
		// back as is.
		assertEquals((short) 40, Game.call("effectiveStat", 25));
	}

	@Test
	public void levelUpsGrowStatsAndUnlockSkills() throws Exception {
		short[] s = Game.stats();
		System.arraycopy(new short[] {10, 200, 150, 120, 0, 10, 10, 80, 10, 10}, 0, s, 0, 10);
		// From level 10 each stat grows and the HP and MP slots refill to their new maximums, 206
		// and 126.
		Game.call("levelUp", (byte) 0);
		// growth scales with fibonacci[10] / fibonacci[11] at level 11, and HP and MP refill
		assertArrayEquals(new short[] {11, 206, 206, 126, 126, 25, 25, 91, 21, 21}, java.util.Arrays.copyOf(s, 10));
		s[0] = 20;
		// A member at level 20 gains no level.
		Game.call("levelUp", (byte) 0);
		assertEquals(20, s[0]);
		// one level a call for each member that has the experience; member 1's skills follow its own level
		byte[] skills = (byte[]) Game.get("learnedSkills");
		java.util.Arrays.fill(skills, (byte) 0);
		s[0] = 3;
		s[30] = 124;
		s[10] = 14;
		s[31] = 3086;
		// Member 0 goes from 3 to 4 and member 1 from 14 to 15 in one call, which returns 3; with
		// nothing left to gain it returns 0.
		assertEquals((byte) 3, Game.call("checkLevelUps"));
		assertEquals(4, s[0]);
		assertEquals(15, s[10]);
		// Every skill was cleared first, so 1, 8 and 9 are exactly the skills these two level-ups
		// unlocked.
		assertArrayEquals(new byte[] {0, 1, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0}, skills);
		assertEquals((byte) 0, Game.call("checkLevelUps"));
		// past level 10 each level needs more experience than the one before
		s[0] = 10;
		s[30] = 1000;
		// 1000 experience is not enough for level 11.
		assertEquals((byte) 0, Game.call("checkLevelUps"));
	}

	@Test
	public void collectItemsListsOwnedIdsInOrder() throws Exception {
		byte[] items = (byte[]) Game.get("itemCounts");
		java.util.Arrays.fill(items, (byte) 0);
		items[23] = 2;
		items[20] = 1;
		items[29] = 5;
		// Ids 20 to 28 with a count above zero, in ascending order; 29 is outside the range and is
		// left out.
		assertArrayEquals(new byte[] {20, 23}, (byte[]) Game.call("collectItems", 20, 28, false));
		// With the last argument true, every id in the range is listed, though each count is zero.
		assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) Game.call("collectItems", 1, 3, true));
	}

	/** A scene of the test's own: 3x3 tiles, one object, seven events, text "ab||c" and one encounter. */
	static Object testScene() throws Exception {
		byte[] data = {3, 3, 0x01, 0x23, 0x45, 0x67, (byte) 0xF0,
				1, 1, 2, 7, 1,
				// conditions: box, talk, flag, beaten enemy, unknown, map entered
				6, 3, 1, 1, 2, 1, 1, 2, 2, 3, 2, 0, 4, 5, 1, 5, 7, 9, 0, 1,
				// commands: scene change, map cell, dialogue, 16 and chapter end (no argument byte)
				5, 3, 2, 1, 3, 1, 4, 5, 6, 9, 0, 1, 2, 6, 2, 2, 16, 1,
				// events: one a condition, then one with none
				7, 1, 1, 0, 0, 1, 1, 1, 0, 1, 1, 2, 0, 1, 1, 3, 0, 1, 1, 4, 0, 1, 1, 5, 0, 1, 0, 0,
				2, 0, 10, 0, 'a', 0, 'b', 0, '|', 0, '|', 0, 'c',
				0x21, 5, 1};
		// GameMap is built in the MIDlet's class loader, so its no-argument constructor and load
		// are reached through reflection.
		Object map = Game.gameClass("GameMap").getConstructor().newInstance();
		map.getClass().getMethod("load", InputStream.class, byte.class).invoke(map, new ByteArrayInputStream(data), (byte) 0);
		return map;
	}

	@Test
	public void gameMapLoadsTheSceneFormat() throws Exception {
		Object map = testScene();
		byte[][] tiles = (byte[][]) Game.value(map, "tiles");
		assertArrayEquals(new byte[] {0, 3, 6}, tiles[0]);
		assertArrayEquals(new byte[] {2, 5, 15}, tiles[2]);
		// (2, 1) can be walked on and (1, 2) cannot; x 3 lies outside the 3-wide map.
		assertEquals(true, map.getClass().getMethod("isPassable", int.class, int.class).invoke(map, 2, 1));
		assertEquals(false, map.getClass().getMethod("isPassable", int.class, int.class).invoke(map, 1, 2));
		assertEquals(false, map.getClass().getMethod("isPassable", int.class, int.class).invoke(map, 3, 0));
		assertArrayEquals(new byte[] {7}, (byte[]) Game.value(map, "objectSprite"));
		assertArrayEquals(new byte[] {2, 3, 4, 5, 9, 1}, (byte[]) Game.value(map, "conditionType"));
		assertArrayEquals(new byte[] {1, 2, 5, 7, 0, 0}, (byte[]) Game.value(map, "conditionArg1"));
		assertArrayEquals(new byte[] {1, 0, 1}, (byte[]) Game.value(map, "conditionArg2"));
		assertArrayEquals(new byte[] {2}, (byte[]) Game.value(map, "conditionArg4"));
		assertArrayEquals(new byte[] {3, 9, 6, 16, 1}, (byte[]) Game.value(map, "commandType"));
		assertArrayEquals(new byte[] {1, 0, 2, 0, 0}, (byte[]) Game.value(map, "commandArg1"));
		assertArrayEquals(new byte[] {4, 1, 2}, (byte[]) Game.value(map, "commandArg2"));
		assertArrayEquals(new byte[] {5, 2}, (byte[]) Game.value(map, "commandArg3"));
		assertArrayEquals(new byte[] {6}, (byte[]) Game.value(map, "commandArg4"));
		// Event 5 has the sixth condition, index 5, and event 6 has none.
		assertArrayEquals(new byte[] {5}, ((byte[][]) Game.value(map, "eventConditions"))[5]);
		assertEquals(0, ((byte[][]) Game.value(map, "eventConditions"))[6].length);
		String text = (String) Game.value(map, "text");
		short[] start = (short[]) Game.value(map, "textStart");
		short[] end = (short[]) Game.value(map, "textEnd");
		String[] segments = new String[3];
		for (int i = 0; i < 3; i++) {
			// Text segments run from textStart to textEnd inclusive, hence the + 1; an empty
			// segment has its end one before its start.
			segments[i] = text.substring(start[i], end[i] + 1);
		}
		assertArrayEquals(new String[] {"ab", "", "c"}, segments);
		assertEquals((byte) 2, Game.value(map, "backgroundFrame"));
		assertArrayEquals(new byte[] {5}, (byte[]) Game.value(map, "encounterEnemies"));
		assertArrayEquals(new byte[] {1}, (byte[]) Game.value(map, "encounterFormations"));
	}

	@Test
	public void eventConditions() throws Exception {
		Object map = testScene();
		// The array is made with GameMap's own class so it can be stored in the game's scenes
		// field.
		Object scenes = Array.newInstance(map.getClass(), 1);
		Array.set(scenes, 0, map);
		Game.set("scenes", scenes);
		boolean[] flags = (boolean[]) Game.get("flags");
		flags[5] = false;
		for (String name : new String[] {"playerX", "playerY", "settledX", "settledY"}) {
			Game.set(name, (byte) 2);
		}
		// Nothing entered, no talk target and no beaten enemy, so only the box, the unknown kind
		// and the event without conditions hold.
		Game.set("mapEntered", false);
		Game.set("talkTargetX", (byte) -1);
		Game.set("defeatedEnemy", (byte) -1);
		// box (inclusive), talk, flag, beaten enemy, unknown kind, map entered, no condition
		boolean[] expected = {true, false, false, false, true, false, true};
		for (int ev = 0; ev < 7; ev++) {
			assertEquals("event " + ev, expected[ev], Game.call("checkConditions", 0, (byte) ev));
		}
		// Now the talk target, flag 5, enemy 7 and the map entry all match, so events 1 to 5 hold.
		Game.set("talkTargetX", (byte) 2);
		Game.set("talkTargetY", (byte) 0);
		flags[5] = true;
		Game.set("defeatedEnemy", (byte) 7);
		Game.set("mapEntered", true);
		for (int ev = 1; ev < 6; ev++) {
			assertEquals("event " + ev, true, Game.call("checkConditions", 0, (byte) ev));
		}
		// At x 3 the player has left the box, so event 0 no longer holds.
		Game.set("playerX", (byte) 3);
		Game.set("settledX", (byte) 3);
		assertEquals(false, Game.call("checkConditions", 0, (byte) 0));
		// nothing fires mid-step
		Game.set("settledX", (byte) 2);
		assertEquals(false, Game.call("checkConditions", 0, (byte) 6));
		// Put back so no later check in the shared game sees a map entry that did not happen.
		Game.set("mapEntered", false);
	}

	@Test
	public void spriteSheetBuildsFramesAndTellsVisibility() throws Exception {
		Class<?> c = Game.gameClass("SpriteSheet");
		// The sheet is built from man.png for a 240 by 320 screen.
		Object sheet = c.getConstructor(int.class, InputStream.class, int.class, int.class)
				.newInstance(0, new FileInputStream("src/main/resources/man.png"), 240, 320);
		assertEquals(33, c.getMethod("getFrameCount").invoke(sheet));
		// Frame 29 builds a 240 by 69 image; its pixel at (10, 10) has red 87 and green 93.
		Image panel = (Image) c.getMethod("createFrameImage", int.class).invoke(sheet, 29);
		assertEquals(240, panel.getWidth());
		assertEquals(69, panel.getHeight());
		int[] pixel = new int[1];
		panel.getRGB(pixel, 0, 1, 10, 10, 1, 1);
		assertEquals(87, pixel[0] >> 16 & 0xff);
		assertEquals(93, pixel[0] >> 8 & 0xff);
		c.getMethod("loadImage", int.class).invoke(sheet, 3);
		assertTrue(((Image[]) Game.value(sheet, "images"))[3] != null);
		c.getMethod("unloadImage", int.class).invoke(sheet, 3);
		assertTrue(((Image[]) Game.value(sheet, "images"))[3] == null);
		// frame 0 is 20x30 with offsets (6, -18): touching the far edge counts, the near edge does not
		java.lang.reflect.Method visible = c.getMethod("isFrameVisible", int.class, int.class, int.class, int.class, int.class, int.class, int.class);
		// At x -26 the frame's right edge is -26 + 6 + 20 = 0, touching the screen's left edge, so
		// it is hidden; at -25 it shows. At 234 the left edge is 240, touching the right edge, and
		// still counts; at 235 it does not.
		assertEquals(false, visible.invoke(sheet, 0, -26, 100, 0, 0, 240, 320));
		assertEquals(true, visible.invoke(sheet, 0, -25, 100, 0, 0, 240, 320));
		assertEquals(true, visible.invoke(sheet, 0, 234, 100, 0, 0, 240, 320));
		assertEquals(false, visible.invoke(sheet, 0, 235, 100, 0, 0, 240, 320));
		// Frame 33 is past the last of the 33 frames, so it is never visible.
		assertEquals(false, visible.invoke(sheet, 33, 100, 100, 0, 0, 240, 320));
		java.lang.reflect.Method inside = c.getMethod("isFrameInside", int.class, int.class, int.class, int.class, int.class, int.class, int.class);
		// At y 18 the frame's top is 18 - 18 = 0 and it does not count as inside; at y 19 it does.
		assertEquals(false, inside.invoke(sheet, 0, 0, 18, 0, 0, 240, 320));
		assertEquals(true, inside.invoke(sheet, 0, 0, 19, 0, 0, 240, 320));
	}

	@Test
	public void itemBarMovesWithinItsLabels() throws Exception {
		Class<?> bar = Game.gameClass("ItemBar");
		// setup and onKey are static, so the bar's state lives in the class and is invoked with a
		// null target.
		bar.getMethod("setup", int.class, String[].class, int[].class).invoke(null, 0, new String[] {"a", "b", "c"}, new int[] {22, 23, 24});
		java.lang.reflect.Method key = bar.getMethod("onKey", int.class);
		// 2 and 5 are the Canvas LEFT and RIGHT game actions; LEFT on the first label and RIGHT on
		// the last return false and leave the selection where it is.
		assertEquals(false, key.invoke(null, 2));
		assertEquals(true, key.invoke(null, 5));
		assertEquals(true, key.invoke(null, 5));
		assertEquals(false, key.invoke(null, 5));
		assertEquals(2, bar.getField("selectedIndex").get(null));
		assertEquals(true, key.invoke(null, 2));
		assertEquals(1, bar.getField("selectedIndex").get(null));
	}

	@Test
	public void wrapTextSplitsAtSeparatorsAndWidth() throws Exception {
		Object font = Game.get("font");
		// The separator splits lines, and a leading separator gives an empty first line.
		assertArrayEquals(new String[] {"ab", "cd"}, (String[]) Game.call("wrapText", "ab\ncd", 200, font, '\n'));
		assertArrayEquals(new String[] {"", "ab"}, (String[]) Game.call("wrapText", "\nab", 200, font, '\n'));
		int width = ((javax.microedition.lcdui.Font) font).charWidth('a');
		// A width of two characters fits two a's per line, so five a's wrap as 2, 2 and 1.
		assertArrayEquals(new String[] {"aa", "aa", "a"}, (String[]) Game.call("wrapText", "aaaaa", 2 * width, font, '\n'));
	}

	/** Records the strings a screen draws, and draws nothing. */
	static final class Recorder extends Graphics {
		final List<String> texts = new ArrayList<>();

		/**
		 * Only the texts are kept, so a test can check what a screen shows without a real display.
		 */
		@Override
		public void drawString(String text, int x, int y, int anchor) {
			texts.add(text);
		}

		@Override
		public void drawImage(Image image, int x, int y, int anchor) {
		}

		@Override
		public void setColor(int rgb) {
		}

		@Override
		public void setFont(javax.microedition.lcdui.Font font) {
		}

		@Override
		public void setClip(int x, int y, int width, int height) {
		}
	}

	@Test
	public void statusScreenShowsTheMembersOwnLevel() throws Exception {
		Game.stats()[0] = 10;
		Game.stats()[10] = 12;
		Recorder graphics = new Recorder();
		// Member 0 is at 10 and member 1 at 12; the status of member 1 must show 12 with its level
		// suffix.
		Game.call("drawStatus", graphics, 1);
		assertTrue(graphics.texts.toString(), graphics.texts.contains("12\u7ea7"));
	}

	@Test
	public void autosaveKeepsFlagsZeroToNine() throws Exception {
		Game.newGame();
		boolean[] flags = (boolean[]) Game.get("flags");
		java.util.Arrays.fill(flags, true);
		// Marker 101 saves the game as opening chapter 1, which loadGame then sets.
		Game.call("saveGame", (byte) 101);
		java.util.Arrays.fill(flags, false);
		Game.call("loadGame");
		assertEquals(1, Game.num("chapter"));
		for (int i = 0; i < 10; i++) {
			assertTrue("flag " + i, flags[i]);
		}
		// Only flags 0 to 9 come back from the autosave; flag 10 stays as cleared.
		assertFalse(flags[10]);
		// Back to the title, where the other tests expect the game to wait.
		Game.title();
	}
}
