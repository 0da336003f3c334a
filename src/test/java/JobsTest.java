import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One test a job of shared/JOBS.md, played through the emulator in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
	@BeforeClass
	public static void boot() throws Exception {
		// Game.boot returns at once when the game is already running, so this class and RulesTest
		// drive the same emulator instance.
		Game.boot();
	}

	static boolean hasSave() throws Exception {
		// The game's own method is called, so the answer comes from the record stores the MIDlet
		// sees; firstByte reads the same store's marker.
		return (Boolean) Game.call("hasRecordStore", "ShengYuRMS");
	}

	@Test
	public void j01Start() {
		// State 12 only shows before any key, so this relies on being the first test; the game
		// must move to the title, state 11, by itself within 20 seconds.
		assertEquals(12, Game.num("screenState"));
		Game.waitFor(() -> Game.num("screenState") == 11, 20000);
	}

	@Test
	public void j02TitleMenu() throws Exception {
		Game.title();
		assertFalse(hasSave());
		// With no save, DOWN from entry 0 skips entry 1 (continue) and lands on 2; j11Continue
		// shows DOWN reaching 1 once a save exists. UP from 0 wraps to 5 and DOWN from 5 wraps
		// back to 0.
		Game.press(Game.DOWN);
		assertEquals(2, Game.num("titleCursor"));
		Game.press(Game.UP);
		assertEquals(0, Game.num("titleCursor"));
		Game.press(Game.UP);
		assertEquals(5, Game.num("titleCursor"));
		Game.press(Game.DOWN);
		assertEquals(0, Game.num("titleCursor"));
	}

	@Test
	public void j03NewGame() throws Exception {
		Game.title();
		// tap does not wait for the key to be handled, so the loading state 14 can still be seen
		// before the field opens.
		Game.tap(Game.FIRE);
		Game.waitFor(() -> Game.num("screenState") == 14, 5000);
		assertEquals(0, Game.num("chapter"));
		Game.waitFor(() -> Game.num("screenState") == 1, 20000);
		// A fresh game starts at (3, 4) with one member, stats[2] (member 0's HP) at 200, no
		// experience in stats[30] and none of item 20.
		assertEquals(3, Game.num("playerX"));
		assertEquals(4, Game.num("playerY"));
		assertEquals(1, Game.num("partySize"));
		assertEquals(200, Game.stats()[2]);
		assertEquals(0, Game.stats()[30]);
		assertEquals(0, ((byte[]) Game.get("itemCounts"))[20]);
		// a load slower than 26 paints of the loading screen still opens the field
		Game.set("screenState", (byte) 14);
		Game.set("sceneReady", (byte) 1);
		Game.set("loadProgress", 135);
		// The Recorder swallows all drawing, so drawLoading can be called outside a paint; with
		// sceneReady set and loadProgress at 135, one call must move to the field state 1.
		Game.call("drawLoading", new RulesTest.Recorder());
		assertEquals(1, Game.num("screenState"));
	}

	@Test
	public void j04Walk() {
		Game.newGame();
		Game.advance();
		Game.press(Game.RIGHT);
		assertEquals(4, Game.num("playerX"));
		assertEquals((byte) 4, Game.scene("originX"));
		Game.press(Game.UP, 4);
		assertEquals(1, Game.num("playerY"));
		// From y 4, four UPs reach y 1; the fifth is blocked and leaves both coordinates and the
		// scene origin where they were.
		Game.press(Game.UP);
		assertEquals(1, Game.num("playerY"));
		assertEquals(4, Game.num("playerX"));
		assertEquals((byte) 1, Game.scene("originY"));
	}

	@Test
	public void j05Events() {
		// These arrays are read once, before the new game starts, so the checks rely on the game
		// keeping the same array objects when it resets them.
		boolean[] flags = (boolean[]) Game.get("flags");
		byte[] items = (byte[]) Game.get("itemCounts");
		Game.playChapter0(0, step -> {
			switch (step) {
				case "opening":
					assertEquals(0, Game.num("subCursor"));
					break;
				case "opening page 2":
					// the opening's dialogue is longer than a page
					assertEquals(0, Game.num("activeEvent"));
					assertEquals(0, Game.num("commandIndex"));
					assertEquals(1, Game.num("subCursor"));
					break;
				case "opened":
					// the pan ends back on the player, facing down
					assertEquals(-1, Game.num("activeEvent"));
					assertEquals((byte) 3, Game.scene("originX"));
					assertEquals((byte) 4, Game.scene("originY"));
					assertEquals(6, Game.num("facing"));
					assertNotEquals("\u65e0\u4efb\u52a1", Game.get("questText"));
					break;
				case "elder":
					assertEquals(1, Game.num("activeEvent"));
					break;
				case "gift":
					assertEquals(1, items[20]);
					assertEquals(1, items[10]);
					assertTrue(flags[0]);
					break;
				case "gated":
					assertEquals(2, Game.num("activeEvent"));
					break;
				case "door":
					assertEquals(1, Game.num("currentScene"));
					assertEquals(1, Game.num("playerX"));
					assertEquals(5, Game.num("playerY"));
					assertEquals(0, Game.num("activeEvent"));
					break;
				default:
					break;
			}
		});
		short[] stats = Game.stats();
		assertEquals(2, Game.num("partySize"));
		// Stats come in blocks of ten per member, so stats[10] is member 1's level; the joining
		// member arrives at member 0's level.
		assertEquals(stats[0], stats[10]);
		assertEquals(13, stats[5]);
		assertEquals(1, ((byte[]) Game.get("learnedSkills"))[10]);
		assertEquals(8, ((byte[]) Game.scene("objectSprite"))[0]);
		assertEquals(0, ((byte[]) Game.scene("objectVisible"))[0]);
		assertEquals(2, ((byte[][]) Game.scene("tiles"))[9][5]);
		assertTrue(flags[1]);
		assertEquals(7, Game.num("playerX"));
		assertEquals(4, Game.num("facing"));
		// Two more steps right start event 2, which stops on its first command.
		Game.press(Game.RIGHT, 2);
		// the full-screen text waits for a key
		assertEquals(2, Game.num("activeEvent"));
		assertEquals(0, Game.num("commandIndex"));
	}

	@Test
	public void j06Shop() {
		byte[] items = (byte[]) Game.get("itemCounts");
		Game.newGame();
		Game.advance();
		Game.press(Game.LEFT);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.advance();
		// After the shopkeeper's dialogue the shop opens as menuState 9 with the cursor on entry
		// 3; each FIRE buys one of the item under the cursor.
		assertEquals(9, Game.num("menuState"));
		assertEquals(3, Game.num("menuCursor"));
		Game.press(Game.FIRE);
		assertEquals(1, items[20]);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(1, items[21]);
		Game.press(Game.UP);
		// RIGHT on item 20 opens its details as menuState 10; SOFT_RIGHT goes back to the list.
		Game.press(Game.RIGHT);
		assertEquals(10, Game.num("menuState"));
		assertEquals(20, Game.num("detailItem"));
		Game.press(Game.SOFT_RIGHT);
		assertEquals(9, Game.num("menuState"));
		// A second SOFT_RIGHT leaves the buy list for the entry at cursor 4, whose list holds the
		// owned ids 20 and 21 in ascending order.
		Game.press(Game.SOFT_RIGHT);
		assertEquals(4, Game.num("menuCursor"));
		assertArrayEquals(new byte[] {20, 21}, (byte[]) Game.get("listItems"));
		// selling the last of the bottom entry moves the cursor up to the entry left
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		assertEquals(0, items[21]);
		assertEquals(0, items[20]);
		// Leaving the shop ends the event as well, so the field is free again.
		Game.press(Game.SOFT_RIGHT);
		assertEquals(0, Game.num("menuState"));
		assertEquals(-1, Game.num("activeEvent"));
	}

	@Test
	public void j07SystemMenu() throws Exception {
		Game.newGame();
		Game.advance();
		// SOFT_LEFT opens the system menu as menuState 1; FIRE on its first entry closes it.
		Game.press(Game.SOFT_LEFT);
		assertEquals(1, Game.num("menuState"));
		Game.press(Game.FIRE);
		assertEquals(0, Game.num("menuState"));
		Game.press(Game.SOFT_LEFT);
		// The second entry saves and closes the menu, after which the save store exists.
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(0, Game.num("menuState"));
		assertTrue(hasSave());
		int sound = Game.num("soundOn");
		Game.press(Game.SOFT_LEFT);
		// The third entry toggles sound and keeps the menu open on that entry, so the next FIRE
		// toggles it back; each toggle is written to the "sound" store at once.
		Game.press(Game.DOWN, 2);
		Game.press(Game.FIRE);
		assertEquals(1 - sound, Game.num("soundOn"));
		assertEquals(1 - sound, firstByte("sound"));
		Game.press(Game.FIRE);
		assertEquals(sound, Game.num("soundOn"));
		// The fourth entry returns to the title, the same path Game.title takes.
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(11, Game.num("screenState"));
	}

	/** The first byte of a record store's first record: the sound setting, or the save's marker. */
	static int firstByte(String name) throws Exception {
		// Opened with createIfNecessary false, so a missing store throws instead of yielding a
		// value; record ids start at 1.
		RecordStore store = RecordStore.openRecordStore(name, false);
		try {
			return store.getRecord(1)[0];
		} finally {
			// Closing in finally keeps each call's open balanced, even when getRecord throws.
			store.closeRecordStore();
		}
	}

	@Test
	public void j08CharacterMenu() {
		byte[] items = (byte[]) Game.get("itemCounts");
		byte[] equip = (byte[]) Game.get("equipSlots");
		Game.playChapter0(0, step -> {
		});
		// SOFT_RIGHT opens the character menu as menuState 2, and FIRE moves into state 3.
		Game.press(Game.SOFT_RIGHT);
		assertEquals(2, Game.num("menuState"));
		Game.press(Game.FIRE);
		assertEquals(3, Game.num("menuState"));
		Game.press(Game.DOWN);
		assertEquals(1, Game.num("menuCursor"));
		Game.press(Game.SOFT_RIGHT);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(4, Game.num("menuState"));
		// the vest from the elder goes on member 0, and the cloth comes back to the bag
		Game.press(Game.RIGHT);
		assertArrayEquals(new byte[] {10}, (byte[]) Game.get("listItems"));
		Game.press(Game.FIRE, 2);
		assertEquals(10, equip[1]);
		assertEquals(1, items[9]);
		assertEquals(0, items[10]);
		// Two steps right reach the usable items, which list only the elder's herb, item 20; using
		// it on a member spends it.
		Game.press(Game.RIGHT, 2);
		assertArrayEquals(new byte[] {20}, (byte[]) Game.get("listItems"));
		Game.press(Game.FIRE);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(0, items[20]);
		Game.press(Game.SOFT_RIGHT);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(11, Game.num("menuState"));
		Game.press(Game.SOFT_RIGHT);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(6, Game.num("menuState"));
		// In menuState 6, DOWN moves to skill 10; member 1's HP is lowered to 50 first so the heal
		// shows.
		Game.press(Game.RIGHT);
		Game.press(Game.DOWN);
		assertEquals(10, Game.num("selectedEntry"));
		Game.stats()[12] = 50;
		Game.press(Game.FIRE);
		assertEquals(7, Game.num("menuState"));
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		// 72 and 105 are member 1's HP and MP after the skill is cast on member 1.
		assertEquals(72, Game.stats()[12]);
		assertEquals(105, Game.stats()[14]);
		Game.press(Game.SOFT_RIGHT);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(8, Game.num("menuState"));
		// After state 8, one FIRE and SOFT_RIGHT leave every menu, back to menuState 0.
		Game.press(Game.FIRE);
		Game.press(Game.SOFT_RIGHT);
		assertEquals(0, Game.num("menuState"));
	}

	@Test
	public void j09Battle() {
		byte[] items = (byte[]) Game.get("itemCounts");
		Game.toChapter1(20);
		// Alternating right and left keeps the player near the start until a random encounter
		// opens the battle, state 2; the loop gives up after 100 steps.
		for (int i = 0; i < 100 && Game.num("screenState") != 2; i++) {
			Game.press(i % 2 == 0 ? Game.RIGHT : Game.LEFT);
		}
		assertEquals(2, Game.num("screenState"));
		// Kept so the field can later be checked to remember this enemy as the one beaten.
		int enemy = Game.num("enemyId");
		// magic with too little MP only shows the notice, which the next key dismisses
		Game.stats()[4] = 0;
		Game.press(Game.RIGHT);
		Game.press(Game.FIRE, 2);
		assertEquals(1, Game.num("lowManaNotice"));
		Game.press(Game.FIRE);
		assertEquals(0, Game.num("lowManaNotice"));
		// SOFT_RIGHT backs out of the magic list to the battle's main choices.
		Game.press(Game.SOFT_RIGHT);
		// no fleeing in chapter 1
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(2, Game.num("screenState"));
		assertEquals(0, Game.num("battleMenuState"));
		// LEFT moves to the item choice; member 0 uses the first item, a herb, and the turn passes
		// to member 1.
		Game.press(Game.LEFT);
		int herbs = items[20];
		useItem(0);
		assertEquals(herbs - 1, items[20]);
		assertEquals(1, Game.num("currentActor"));
		healSelf();
		// the enemy has had its turn
		assertEquals(0, Game.num("currentActor"));
		// member 1 stands 10 experience short of level 11
		Game.stats()[31] = 1233;
		// attacks until the enemy falls; a rare miss takes another round
		for (int i = 0; i < 20 && Game.num("battleMenuState") != 4; i++) {
			Game.press(Game.FIRE);
		}
		assertEquals(4, Game.num("battleMenuState"));
		assertEquals(0, Game.num("battleResult"));
		short[] stats = Game.stats();
		// Member 0 starts chapter 1 with no experience, so stats[30] holds just this battle's
		// reward, which the test accepts as either 20 or 30.
		assertTrue(stats[30] == 20 || stats[30] == 30);
		assertEquals(11, stats[10]);
		Game.press(Game.FIRE);
		assertEquals(1, Game.num("screenState"));
		assertEquals(enemy, Game.num("defeatedEnemy"));
		// the guard, with the party at 1 HP: member 0 only tends member 1, and falls
		while (Game.num("playerX") < 6) {
			Game.press(Game.RIGHT);
		}
		Game.press(Game.FIRE);
		// Both members' current HP (stats[2] and stats[12]) is set to 1 after the talk starts and
		// before the guard's battle opens.
		stats[2] = 1;
		stats[12] = 1;
		Game.advance();
		assertEquals(2, Game.num("screenState"));
		for (int i = 0; i < 40 && Game.num("battleMenuState") != 4; i++) {
			if (Game.num("currentActor") == 0) {
				Game.press(Game.DOWN);
				useItem(Game.UP);
			} else {
				healSelf();
			}
		}
		// battleResult 1 is the losing outcome here, and the key after it goes back to the title,
		// state 11.
		assertEquals(1, Game.num("battleResult"));
		Game.press(Game.FIRE);
		assertEquals(11, Game.num("screenState"));
	}

	/** Uses the first item; where two stand, the target key (0 for none) picks who gets it. */
	static void useItem(int targetKey) {
		// The first FIRE opens the item list and the second picks its first entry.
		Game.press(Game.FIRE, 2);
		if (Game.num("battleMenuState") == 3) {
			// battleMenuState 3 asks for a target; with targetKey 0 the count is 0, so no key is
			// sent and FIRE takes the target already chosen.
			Game.press(targetKey, targetKey == 0 ? 0 : 1);
			Game.press(Game.FIRE);
		}
	}

	static void healSelf() {
		// RIGHT then FIRE opens the magic list; DOWN steps until battleSelection is skill 10, and
		// the two FIREs cast it and confirm member 1 as its target.
		Game.press(Game.RIGHT);
		Game.press(Game.FIRE);
		while (Game.num("battleSelection") != 10) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.FIRE, 2);
	}

	@Test
	public void j10ChapterEnd() throws Exception {
		Game.toChapter1(0);
		// The chapter-end autosave writes 100 plus the chapter to open, so 101 after chapter 0.
		assertEquals(101, firstByte("ShengYuRMS"));
		// Ten levels for each member let the chapter bosses fall to plain attacks, since the loop
		// below presses only FIRE.
		for (int i = 0; i < 10; i++) {
			Game.call("levelUp", (byte) 0);
			Game.call("levelUp", (byte) 1);
		}
		for (int chapter = 1; chapter <= 4; chapter++) {
			Game.press(Game.RIGHT, 4);
			Game.press(Game.FIRE);
			Game.advance();
			assertEquals(2, Game.num("screenState"));
			// FIRE attacks until battleMenuState 4, the end of the battle.
			while (Game.num("battleMenuState") != 4) {
				Game.press(Game.FIRE);
			}
			Game.press(Game.FIRE);
			Game.advance();
			if (chapter < 4) {
				// Each chapter's end autosaves its marker before the next chapter's opening plays;
				// after chapter 4 the game returns to the title.
				assertEquals(101 + chapter, firstByte("ShengYuRMS"));
				Game.openChapter(chapter + 1);
			}
		}
		assertEquals(11, Game.num("screenState"));
	}

	@Test
	public void j11Continue() {
		Game.playChapter0(0, step -> {
		});
		// Member 0's experience is set to a value no play would reach, so the load must really
		// come from this save.
		Game.stats()[30] = 13000;
		Game.press(Game.SOFT_LEFT);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		// Copies are taken because the game changes these arrays in place; newGame would otherwise
		// change the saved values too.
		String[] names = {"itemCounts", "equipSlots", "learnedSkills", "flags", "stats"};
		Object[] saved = new Object[names.length];
		for (int i = 0; i < names.length; i++) {
			saved[i] = copy(Game.get(names[i]));
		}
		Object[] sceneState = {copy(Game.scene("objectVisible")), copy(Game.scene("eventStates")), copy(Game.scene("tiles"))};
		// A new game overwrites the live state, so the comparisons below only pass if continue
		// restores it from the save.
		Game.newGame();
		Game.title();
		// With a save present, DOWN from 0 now stops on continue, entry 1.
		Game.press(Game.DOWN);
		assertEquals(1, Game.num("titleCursor"));
		Game.press(Game.FIRE);
		Game.waitFor(() -> Game.num("screenState") == 1 && !Game.busy(), 20000);
		assertEquals(0, Game.num("chapter"));
		assertEquals(1, Game.num("currentScene"));
		assertEquals(7, Game.num("playerX"));
		assertEquals(5, Game.num("playerY"));
		assertEquals(2, Game.num("partySize"));
		for (int i = 0; i < names.length; i++) {
			assertTrue(names[i], java.util.Objects.deepEquals(saved[i], Game.get(names[i])));
		}
		assertTrue(java.util.Objects.deepEquals(sceneState,
				new Object[] {Game.scene("objectVisible"), Game.scene("eventStates"), Game.scene("tiles")}));
		// the chapter-end autosave opens the next chapter
		Game.press(Game.RIGHT, 2);
		Game.press(Game.FIRE);
		Game.title();
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitFor(() -> Game.num("screenState") == 1, 20000);
		assertEquals(1, Game.num("chapter"));
		assertEquals(2, Game.num("playerX"));
		assertEquals(2, Game.num("partySize"));
	}

	static Object copy(Object array) {
		if (array instanceof byte[][]) {
			// clone on a byte[][] copies only the row references, so each row is cloned too; every
			// other array given here is one-dimensional and is copied element by element.
			byte[][] a = ((byte[][]) array).clone();
			for (int i = 0; i < a.length; i++) {
				a[i] = a[i].clone();
			}
			return a;
		}
		// Array.newInstance makes an array of the same component type, so boolean[], byte[] and
		// short[] all work with one path.
		Object out = java.lang.reflect.Array.newInstance(array.getClass().getComponentType(), java.lang.reflect.Array.getLength(array));
		System.arraycopy(array, 0, out, 0, java.lang.reflect.Array.getLength(array));
		return out;
	}

	@Test
	public void j12Sound() throws Exception {
		Game.titleEntry(2);
		assertEquals(16, Game.num("screenState"));
		// The player is read before the toggles so its state can be checked after each one.
		Player player = (Player) ((Object[]) Game.get("players"))[0];
		int sound = Game.num("soundOn");
		// Two toggles bring the setting back to its starting value; when sound is on, the player
		// must reach STARTED within five seconds.
		for (int i = 0; i < 2; i++) {
			Game.press(Game.FIRE);
			sound = 1 - sound;
			assertEquals(sound, Game.num("soundOn"));
			assertEquals(sound, firstByte("sound"));
			if (sound == 1) {
				Game.waitFor(() -> player.getState() == Player.STARTED, 5000);
			} else {
				assertNotEquals(Player.STARTED, player.getState());
			}
		}
		Game.press(Game.SOFT_RIGHT);
		assertEquals(11, Game.num("screenState"));
	}

	@Test
	public void j13HelpAndAbout() {
		Game.titleEntry(3);
		assertEquals(13, Game.num("screenState"));
		assertEquals(2, Game.num("pageCount"));
		// With two pages, the second DOWN stays on the last page, index 1.
		Game.press(Game.DOWN, 2);
		assertEquals(1, Game.num("pageIndex"));
		Game.press(Game.UP);
		assertEquals(0, Game.num("pageIndex"));
		Game.press(Game.SOFT_RIGHT);
		assertEquals(11, Game.num("screenState"));
		Game.titleEntry(4);
		assertEquals(55, Game.num("screenState"));
		assertEquals(1, Game.num("pageCount"));
		Game.press(Game.SOFT_RIGHT);
		assertEquals(11, Game.num("screenState"));
	}

	@Test
	public void j15Pause() {
		Game.newGame();
		Game.advance();
		// Showing another Displayable hides the game screen, which sets wasHidden; showing it
		// again puts it in pauseState 2.
		Game.display.setCurrent(new Form("pause"));
		Game.waitFor(() -> Game.num("wasHidden") == 1, 5000);
		Game.display.setCurrent((javax.microedition.lcdui.Displayable) Game.screen);
		Game.waitFor(() -> Game.num("pauseState") == 2, 5000);
		// The first key only ends the pause, so the player stays at x 3; the next one walks.
		Game.press(Game.RIGHT);
		assertEquals(0, Game.num("pauseState"));
		assertEquals(3, Game.num("playerX"));
		Game.press(Game.RIGHT);
		assertEquals(4, Game.num("playerX"));
	}

	@Test
	public void j16ErrorScreen() throws Exception {
		// m0.png under target/classes, the class path the emulator was booted with, is kept in a
		// temporary file before being cut in half.
		File chapter = new File("target/classes/m0.png");
		byte[] data = Files.readAllBytes(chapter.toPath());
		File whole = File.createTempFile("chapter", ".png");
		Files.write(whole.toPath(), data);
		try {
			Files.write(chapter.toPath(), java.util.Arrays.copyOf(data, data.length / 2));
			// Loading the cut file during a new game leads to the error screen, state 15.
			Game.titleEntry(0);
			Game.waitFor(() -> Game.num("screenState") == 15, 10000);
		} finally {
			// Restoring in finally puts the file back even when the wait times out, so later tests
			// load the full file.
			Files.move(whole.toPath(), chapter.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		Game.press(Game.SOFT_RIGHT);
		assertEquals(11, Game.num("screenState"));
	}
}
