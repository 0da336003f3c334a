/*
 * Runs the whole game on one full-screen canvas. The constructor loads shared images and starts a
 * game thread, which plays the splash and then loops: it takes the last key code stored by the key
 * callbacks, dispatches it by screenState to the title, field-menu or battle handler, and
 * repaints. Game state lives in static fields shared by handlers and painters, with party and
 * enemy numbers packed into the stats array. Animations block the game thread through waitFrame.
 * Field events read GameMap condition and command tables and can start battles, open shops or load
 * chapters, and progress is kept in record stores.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen extends FullCanvas implements Runnable {
	/**
	 * Battle frames built by loadBattleImages: slots 0-8 are HUD parts, 9 and 16 the enemy's idle
	 * and acting frames, 10-12 member 0's poses and 13-15 spell effects; releaseBattleImages
	 * clears them all.
	 */
	Image[] images;
	public static Image screenBuffer;
	/**
	 * Enemy sprites for the current chapter; loadChapter replaces them only for chapters above 0.
	 */
	private static SpriteSheet enemySheet;
	static SpriteSheet charSheet;
	/**
	 * Members in the party, 1 or 2; set by resetGame, loadGame and event command 21, and copied
	 * less one into extraMembers when a battle starts.
	 */
	private static byte partySize;
	/**
	 * Tile the player faced when pressing fire, tested by event condition type 3; -1 means none,
	 * and it is reset to -1 as soon as an event matches.
	 */
	private static byte talkTargetX;
	private static byte talkTargetY;
	/**
	 * Colour of the floating battle number, indexed by damageSlot % 3: damage, HP gain, MP gain.
	 */
	private static final int[] damageColors;
	/**
	 * Experience awarded for each enemy id.
	 */
	private static final short[] exps;
	/**
	 * Enemy being fought; indexes the per-enemy tables and, after a win, is copied into
	 * defeatedEnemy for condition type 5.
	 */
	private static byte enemyId;
	/**
	 * Action the enemy uses on about half its turns, per enemy id; 0 is a plain attack.
	 */
	private static final byte[] enemySkills;
	/**
	 * Steps taken since the last encounter or scene change; random battles need it to reach 6.
	 */
	private static byte stepCount;
	/**
	 * Per-enemy value whose remainder modulo itemCounts.length is the item dropped after a win; a
	 * remainder of 0 drops nothing.
	 */
	private static final short[] dropItemIds;
	/**
	 * Enemy sprite frame chosen by the encounter; the frame after it is the enemy's acting pose.
	 */
	private static byte enemyFormation;
	// Enemy level, max HP, max MP and attack, one byte each
	private static final int[] enemyBaseStats;
	// Enemy defence, magic attack, magic defence and agility, one byte each
	private static final int[] enemyCombatStats;
	/**
	 * Indexed by item id; 0 is the empty slot, and ids fall into four categories, 1-8, 9-14, 15-19
	 * and 20-29, whose first three fill equipment slots 0-2 and whose last is used up.
	 */
	private static String[] itemNames;
	/**
	 * Item id in each equipment slot, 0-2 for member 0 and 3-5 for member 1, with the slot number
	 * equal to the item category; 0 means empty.
	 */
	private static byte[] equipSlots;
	// Bit-packed item bonuses, decoded by itemBonus
	private static int[] itemEffects;
	private static String[] itemDescriptions;
	/**
	 * Item ids shown by the current inventory or shop list, rebuilt through collectItems.
	 */
	private static byte[] listItems;
	/**
	 * Price per item id, shown in shop lists.
	 */
	private static short[] itemPrices;
	/**
	 * Used by levelUp to scale each gain by fibonacci[L-1] / fibonacci[L], a ratio that settles
	 * near 0.618 as the level L grows.
	 */
	private static final short[] fibonacci;
	/**
	 * Enemy formation last drawn standing; read for portrait offsets, the flee rule and the
	 * chapter 1 bonus check.
	 */
	byte shownFormation;
	/**
	 * True right after a chapter load or scene change; lets processInput run once with no key so
	 * entry events fire, and satisfies condition type 1.
	 */
	private static boolean mapEntered;
	// Scene and origin of the map picture cached in screenBuffer
	static byte cachedLayer;
	static byte cachedOriginX;
	static byte cachedOriginY;
	/**
	 * Key code handed from the key callbacks to the game thread; -1000 means no key.
	 */
	private static int lastKey;
	/**
	 * Members beyond member 0 still fighting in this battle, 0 or 1; it falls to 0 when member 1
	 * drops to 0 HP.
	 */
	private static byte extraMembers;
	/**
	 * 1 per known skill id; ids 1-6 make up member 0's list and 7-13 member 1's.
	 */
	private static byte[] learnedSkills;
	/**
	 * Multiplier applied to magic attack for each action id in the magic damage formula.
	 */
	private static final byte[] skillPower;
	/**
	 * MP cost per action id; entry 0, the plain attack, costs nothing.
	 */
	private static final byte[] skillCosts;
	private static String[] skillNames;
	/**
	 * Story switches set by event command 2 and tested by condition type 4; 0-9 last the whole
	 * game, 10 and up are cleared by each chapter load.
	 */
	private static boolean[] flags;
	private static byte sceneCount;
	public Image menuPointerImage;
	public Image menuWorldImage;
	/**
	 * Kept in saves as two base-100 bytes.
	 */
	private static short saveCounter;
	private static short[] baseStats;
	boolean hideMap;
	/**
	 * False while a key is held; when true the game thread clears lastKey after handling it, so
	 * only held keys repeat.
	 */
	private static boolean keyIsUp;
	/**
	 * Set once the chapter 1 battle with formation 1 has been won; until then that battle gives
	 * member 0 item 1 if the weapon slot is empty.
	 */
	boolean bonusUnlocked;
	/**
	 * Page count and current page for drawPages; pageCount is recomputed on each paint.
	 */
	int pageCount;
	int pageIndex;
	// Blocks of ten per member (level, max HP, HP, max MP, MP, attack, defence,
	// magic attack, magic defence, agility); 20-29 the enemy; 30 and 31 experience
	private static short[] stats;
	/**
	 * Position in the active event's command list.
	 */
	static byte commandIndex;
	/**
	 * Battle paints left in a screen shake; on each, shakeOffset flips between 1 and -1.
	 */
	int shakeFrames;
	int shakeOffset;
	/**
	 * 1 while the end-of-chapter autosave runs, so drawField shows its notice.
	 */
	private static byte autoSaving;
	/**
	 * -1 while an action animates, 0 the command grid, 1 the skill list, 2 the item list, 3 the
	 * target choice, 4 the result screen.
	 */
	private static byte battleMenuState;
	private static byte battleListCursor;
	/**
	 * Action chosen in a battle list, written by drawBattle from the list cursor while painting;
	 * item choices are stored negated.
	 */
	private static byte battleSelection;
	/**
	 * Whose turn it is: 0 or 1 for the members, 2 for the enemy.
	 */
	private static byte currentActor;
	/**
	 * Member whose HUD is shown and who receives a heal or item.
	 */
	private static byte targetIndex;
	/**
	 * 0 won, 1 lost, 2 fled.
	 */
	private static byte battleResult;
	/**
	 * Set from the attacked member during a physical attack, -1 for member 0 and 1 for member 1;
	 * drawBattle shifts the enemy sprite only for 1.
	 */
	private static byte enemyLunge;
	/**
	 * charSheet frame of the spell effect on screen, 0 for none.
	 */
	private static byte effectFrame;
	/**
	 * Cell of the 2x2 command grid: 0 and 1 on top, 2 and 3 below.
	 */
	private static byte commandCursor;
	private static short damageValue;
	/**
	 * Where the battle number shows: damageSlot / 3 picks the target (member 0, member 1, enemy)
	 * and damageSlot % 3 the colour; -1 hides it.
	 */
	private static byte damageSlot;
	/**
	 * Pose per actor 0-2: 0 idle, 1 physical attack, 2 magic; added to the frame drawn.
	 */
	private static byte[] actorPoses;
	private static byte attackTarget;
	/**
	 * Skill or item id chosen in the field menus.
	 */
	private static byte selectedEntry;
	private static byte detailItem;
	/**
	 * 1 when item detail was opened from a shop, 0 from the battle item list; decides where
	 * closing it returns.
	 */
	private static byte detailMode;
	/**
	 * Index of the running event in the current scene, -1 when none.
	 */
	byte activeEvent;
	/**
	 * Row in the field menus; in the pause menu -1 and -2 select the saving notices, and in a shop
	 * it holds the shop category.
	 */
	private static byte menuCursor;
	/**
	 * 0 for none, 1-4 for growing darkness, 4 fully dark; drawn by drawFade on top of any screen.
	 */
	private static byte fadeLevel;
	/**
	 * Member, 0 or 1, picked for a single-target heal from the field menu.
	 */
	private static byte healTarget;
	/**
	 * Dialogue page being shown, or the member picked when using or equipping an item.
	 */
	static byte subCursor;
	private static String questText;
	/**
	 * Total experience needed to reach each level, indexed by level.
	 */
	private static final short[] levelExp;
	/**
	 * Enemy id just beaten, matched by condition type 5; -1 when none.
	 */
	private static byte defeatedEnemy;
	private static String[] resultLines;
	private static byte resultLineCount;
	/**
	 * drawSplash draws step splashFrame - 10; it runs 10 to 24 and then restarts, so the animation
	 * loops.
	 */
	public static int splashFrame;
	String[] aboutLines;
	/**
	 * False only for the first run() call; later threads started by loadChapter only animate the
	 * loading screen.
	 */
	private boolean threadStarted;
	static ByteArrayInputStream[] soundStreams;
	/**
	 * Positions of the battle cursor and icons for the four command cells, indexed by
	 * commandCursor.
	 */
	private int[] cursorX;
	private int[] iconX;
	private int[] cursorY;
	private int[] iconY;
	/**
	 * The centred menu panel's top-left corner is ((240 - panelWidth) / 2, (320 - panelHeight) /
	 * 2), which is (35, 85).
	 */
	public static int panelHeight;
	public static int panelWidth;
	private static byte currentScene;
	/**
	 * Set when member 1 falls; closing the result screen brings member 1 back with at least 1 HP.
	 */
	private boolean revivePending;
	/**
	 * Last item id per category; categoryStart holds the first.
	 */
	private byte[] categoryEnd;
	private byte[] categoryStart;
	/**
	 * Count held per item id; drops and gifts stop at 99.
	 */
	private static byte[] itemCounts;
	private boolean quitRequested;
	/**
	 * Even values 0, 2, 4 and 6 face left, up, right and down; the odd value above each is that
	 * direction's mid-step frame.
	 */
	static byte facing;
	public static int lineHeight;
	/**
	 * False lets a battle paint redraw only the HUD, as for cursor moves and blinking.
	 */
	private boolean fullRedraw;
	private boolean defeated = false;
	/**
	 * Field sub-screen: 0 walking, 1 pause menu, 2 main menu, 3 status, 4 inventory, 5 use or
	 * equip, 6 skills, 7 heal target, 8 quest, 9 shop, 10 item detail, 11 equipment.
	 */
	private static byte menuState;
	String[] helpLines;
	public Image battleBackground;
	private Image splashImage;
	public static GameScreen instance;
	/**
	 * Set by hideNotify so showNotify knows to resume music and raise the pause prompt.
	 */
	boolean wasHidden;
	/**
	 * 0 none, 1 just resumed with the prompt still to draw, 2 prompt shown and waiting for any
	 * key.
	 */
	int pauseState;
	public static Image frame1Image;
	public Image frame2Image;
	public static Image frame3Image;
	public static Image frame4Image;
	public Image frame5Image;
	public static Image frame6Image;
	public Image frame7Image;
	public Image candleImage;
	boolean candleToggle;
	/**
	 * 1 once loadChapter has finished, letting drawLoading switch to the field.
	 */
	private byte sceneReady;
	public Image loadingBarImage;
	public Image loadingFillImage;
	/**
	 * Skill ids of the member shown in the field skill list, built by buildSkillList.
	 */
	private byte[] skillList;
	/**
	 * Scenes of the loaded chapter, indexed by currentScene.
	 */
	private static GameMap[] scenes;
	public static Image backBuffer;
	/**
	 * Title rows 0-5: new game, load, sound, help, about, quit; row 1 is skipped when no save
	 * exists.
	 */
	private static byte titleCursor;
	public static boolean soundOn;
	/**
	 * Flipped by each HUD draw so the command cursor shows on every other paint.
	 */
	private boolean blink;
	/**
	 * Set when a skill costs more MP than the member has; the next key only clears it.
	 */
	private boolean lowManaNotice = false;
	public Image numberImage;
	/**
	 * Player tile after the last completed step; events fire only when it equals playerX and
	 * playerY.
	 */
	static byte settledX;
	static byte settledY;
	public Image pauseMenuImage;
	/**
	 * Music players; loadSounds fills them and playSound and stopSounds drive them.
	 */
	static Player[] players;
	private static Random random;
	public static byte[] soundTypes;
	public static byte[][] soundData;
	/**
	 * Pairs of byte count and MIME index per player: loadSounds reads soundSizes[2i] bytes and
	 * uses soundSizes[2i + 1] as the type.
	 */
	public static int[] soundSizes;
	public static String[] soundMimeTypes;
	/**
	 * Chapter index 0-4; chapter 4's end returns to the title.
	 */
	static byte chapter;
	/**
	 * Top-level screen: 1 field, 2 battle, 11 title, 12 splash, 13 help, 14 loading, 15 error, 16
	 * sound settings, 55 about.
	 */
	private static byte screenState;
	private String[] shopTitles;
	public static final Font font;
	/**
	 * Splash progress 0-28, advanced every 150 ms by the first game thread.
	 */
	private static byte splashStep;
	private static byte listCursor;
	private String[] errorLines;
	/**
	 * Width in pixels of the loading-bar fill, grown by drawLoading.
	 */
	private int loadProgress;
	/**
	 * Per chapter, x and y offset pairs for formations 1-3 that place the enemy image inside the
	 * 23x23 portrait window.
	 */
	int[][] portraitOffsets;
	/**
	 * Characters per dialogue line; pages hold two lines.
	 */
	public static byte charsPerLine;
	/**
	 * Player tile, changed at the start of each step before settledX and settledY catch up.
	 */
	byte playerX;
	byte playerY;
	// Integrity keys compared against ConstantTable.seeds
	public static int guard0 = 28076;
	public static int guard1 = 21347;
	public static int guard2 = 55742;
	public static int guard3 = 3933;
	public static int guard4 = 28076;
	public static int guard5 = 38435;
	public static int guard6 = 20383;
	public static int guard7 = 36962;

	static {
		stats = new short[32];
		stepCount = 0;
		// Starting values for both members in stats order, copied by resetGame; each member starts
		// at level 10.
		baseStats = new short[]{10, 200, 200, 120, 120, 10, 10, 80, 10, 10, 10, 110, 110, 110, 110, 125, 20, 115, 10, 25};
		fadeLevel = 0;
		flags = new boolean[64];
		itemCounts = new byte[32];
		equipSlots = new byte[6];
		learnedSkills = new byte[14];
		fibonacci = new short[]{1, 1, 2, 3, 5, 8, 13, 21, 34, 55, 89, 144, 233, 377, 610, 987, 1597, 2584, 4181, 6765, 10946,
				17711};
		itemNames = new String[]{"", "\u5200", "\u94dc\u7ba1", "\u6728\u6756", "\u667a\u8679\u6756", "\u94f6\u7ba1",
				"\u5723\u706b\u4e4b\u6756", "\u91d1\u7ba1", "\u5723\u6bcd\u4e4b\u4ed7", "\u5e03\u8863",
				"\u9632\u5f39\u8863 ", "\u8fde\u8863\u88d9", "\u7279\u79cd\u961f\u9632\u5f39\u8863",
				"\u7cbe\u795e\u5916\u8863", "\u7cbe\u795e\u6597\u8863", "\u9879\u94fe",
				"\u7070\u8272\u7684\u6c34\u6676", "\u5f02\u578b\u5fbd\u7ae0", "\u5c01\u5370\u4e4b\u602a",
				"\u7236\u4eb2\u7684\u9057\u7269", "\u8349\u836f", "\u7eff\u8349\u836f", "\u751f\u8089", "\u70e4\u8089",
				"\u82b3\u9999\u5242", "\u6d53\u9999\u5242", "\u7cbe\u795e\u5242", "\u6d53\u7f29\u6db2",
				"\u767d\u5316\u7269", "\u5723\u836f"};
		itemDescriptions = new String[]{"", "\u9508\u8ff9\u6591\u6591\u7684\u94c1\u7ba1\uff0c\u653b\u51fb\u529b+5",
				"\u7eaf\u94dc\u6253\u9020\uff0c\u7ba1\u5f88\u957f\uff0c\u653b\u51fb\u529b\u4e00\u822c\uff0c\u653b\u51fb\u529b+10",
				"\u6728\u5934\u505a\u7684\u6756\uff0c\u975e\u5e38\u666e\u901a\uff0c\u653b\u51fb\u529b+5",
				"\u667a\u7fc1\u66fe\u7ecf\u7528\u8fc7\u7684\u6b66\u5668\uff0c\u6756\u8eab\u8f7b\u76c8\uff0c\u9002\u5408\u5973\u6027\u3002\u653b\u51fb\u529b+10",
				"\u95ea\u95ea\u53d1\u5149\u7684\u94f6\u5236\u7ba1\uff0c\u653b\u51fb\u529b+25   \u7cbe\u795e+10",
				"\u4e00\u628a\u666e\u901a\u7684\u6756\uff0c\u4f46\u662f\u957f\u65f6\u95f4\u548c\u5723\u706b\u653e\u5728\u4e00\u8d77\uff0c\u5438\u6536\u4e86\u5723\u706b\u7684\u7cbe\u534e\uff0c\u653b\u51fb\u529b+30 \u7cbe\u795e+10",
				"\u53d1\u51fa\u91d1\u8272\u5149\u8292\uff0c\u5bf9\u8fd9\u4e2a\u4e16\u754c\u7684\u602a\u7269\u6709\u7279\u6548\uff0c\u662f\u6781\u597d\u7684\u653b\u51fb\u6b66\u5668\uff0c\u653b\u51fb\u529b+40\uff0c",
				"\u53e4\u4ee3\u795e\u5947\u90e8\u843d\u5236\u9020\u7684\u4e24\u628a\u795e\u5947\u4e4b\u4e00\uff0c\u7531\u56fd\u540e\u4f7f\u7528\uff0c\u4f7f\u7cbe\u795e\u529b\u7269\u8d28\u5316\uff0c\u662f\u6781\u597d\u7684\u653b\u51fb\u6b66\u5668 \u653b\u51fb\u529b+40\uff0c",
				"\u59d0\u59d0\u4eb2\u624b\u7f1d\u5236\u7684\u8863\u670d\uff0c\u9632\u5fa1\u529b\u4f4e\uff0c\u9632\u5fa1\u529b+3",
				"\u519b\u7528\u9632\u5f39\u8863\uff0c\u6548\u679c\u4e00\u822c\uff0c\u9632\u5fa1\u529b+15",
				"\u666e\u901a\u7684\u8863\u670d\uff0c\u5973\u58eb\u4e13\u7528\uff0c\u9632\u5fa1\u529b+3",
				"\u7279\u79cd\u90e8\u961f\u7528\u8fc7\u7684\u9632\u5f39\u8863\uff0c\u975e\u5e38\u7ed3\u5b9e\uff0c\u9632\u5fa1\u529b+13",
				"\u5c06\u7cbe\u795e\u7269\u8d28\u5316\uff0c\u63d0\u5347\u9632\u5fa1\u529b\uff0c\u653b\u51fb\u529b\uff0c\u7cbe\u795e\u529b\uff0c\u9002\u5408\u7537\u5b69\u5b50\uff0c\u9632\u5fa1\u529b+25\uff0c\u9b54\u9632+10",
				"\u5c06\u7cbe\u795e\u7269\u8d28\u5316\u662f\u4e00\u4ef6\u975e\u5e38\u597d\u7684\u9632\u5177\uff0c\u7d27\u8d34\u8eab\u4f53\uff0c\u80fd\u4f53\u73b0\u5973\u5b69\u7684\u66f2\u7ebf\u7f8e\uff0c\u9632\u5fa1\u529b+35\uff0c \u654f\u6377+10",
				"\u4ece\u5988\u5988\u90a3\u91cc\u5f97\u5230\u7684\u7eaa\u5ff5\u7269\u54c1\uff0c\u9632\u5fa1\u529b+5",
				"\u4ece\u5c0f\u5c31\u5e26\u7740\uff0c\u62e5\u6709\u795e\u5947\u529b\u91cf\uff0c\u6210\u4e3a\u4f17\u591a\u4eba\u8ffd\u51fb\u7684\u76ee\u6807\uff0c\u5fa1\u6377+20",
				"\u5f02\u578b\u5934\u4e0a\u7684\u9970\u54c1\uff0c\u5e38\u91d1\u730e\u624b\u5b9e\u529b\u7684\u8c61\u5f81\uff0c\u9632\u5fa1+15",
				"\u5c01\u5370\u5996\u602a\u7684\u9970\u54c1\uff0c\u7cbe\u795e\u653b\u51fb+6 \u9632\u5fa1+20",
				"\u7236\u4eb2\u7559\u4e0b\u7684\u9970\u54c1\uff0c\u654f\u6377+15\uff0c\u7cbe\u795e\u653b\u51fb+10\uff0c\u9632\u5fa1+25",
				"\u4e00\u79cd\u8349\u836f\uff0c\u5355\u4eba\u751f\u547d\u503c+10",
				"\u4e00\u79cd\u7eff\u8272\u7684\u8349\u836f\uff0c\u6548\u679c\u4e00\u822c\uff0c\u5355\u4eba\u751f\u547d+20",
				"\u98df\u7528\u54c1\uff0c\u5355\u4eba\u751f\u547d+50",
				"\u7f8e\u5473\u7684\u98df\u7528\u54c1\u54c1\uff0c\u5355\u4eba\u751f\u547d\u5168\u6ee1",
				"\u533b\u7597\u7528\u54c1\uff0c\u5355\u4eba\u7cbe\u795e\u503c+10",
				"\u4e00\u79cd\u5947\u602a\u7684\u9999\u6599\u5236\u4f5c\uff0c\u5355\u4eba\u7cbe\u795e\u529b+20",
				"\u7cbe\u795e\u836f\u5242\uff0c\u80fd\u4f7f\u4eba\u4ea7\u751f\u51fa\u5de8\u5927\u65e0\u6bd4\u7684\u7cbe\u795e\u529b\uff0c\u5355\u4eba\u7cbe\u795e\u529b+40",
				"\u4e00\u79cd\u7684\u6d53\u7f29\u54c1\uff0c\u53ef\u4ee5\u8bf4\u8d77\u6b7b\u56de\u751f\uff0c\u5355\u4eba\u7cbe\u795e\u529b\u5168\u6ee1",
				"\u53d1\u51fa\u523a\u9f3b\u7684\u6c14\u5473\uff0c\u523a\u6fc0\u795e\u7ecf\u6fc0\u53d1\u51fa\u4eba\u7684\u6f5c\u80fd\u5355\u4eba\u751f\u547d\u503c+30\uff0c\u7cbe\u795e+30",
				"\u4e00\u79cd\u5947\u602a\u7684\u836f\uff0c\u836f\u6548\u8d85\u5f3a\uff0c\u5355\u4eba\u751f\u547d\u503c\u5168\u6ee1\uff0c\u7cbe\u795e\u5168\u6ee1"};
		skillNames = new String[]{"", "\u84c4\u529b\u653b\u51fb", "\u6124\u6012\u4e00\u51fb", "\u5149\u67aa\u653b\u51fb",
				"\u5149\u67aa\u7206\u5c04", "\u5149\u67aa\u8f90\u5c04", "\u4e03\u8272\u5149\u67aa", "\u795e\u6756",
				"\u60ca\u5929\u4ed7", "\u51e4\u51f0\u4ed7", "\u795e\u5149", "\u5723\u5149", "\u7cbe\u795e\u4e4b\u5149",
				"\u751f\u547d\u4e4b\u5149", "\u65e0\u6839\u6c34", "\u5bd2\u51b0\u8bc0", "\u53f6\u821e\u672f",
				"\u65e5\u6708\u65e0\u5149", "\u6c34\u6df9\u4e03\u519b", "\u4e09\u6627\u771f\u706b",
				"\u6b8b\u91d1\u788e\u7389", "\u94c1\u6811\u5f00\u82b1", "\u5929\u5730\u65e0\u7528",
				"\u94c1\u6811\u5f00\u82b1", "\u91d1\u5149\u5203", "\u4e09\u6627\u771f\u706b", "\u571f\u7075\u722a",
				"\u72c2\u6d6a\u88ad", "\u9b54\u7130\u6c14"};
		itemPrices = new short[]{0, 35, 200, 100, 200, 800, 1000, 600, 1500, 50, 150, 240, 360, 800, 1200, 45, 90, 150, 400,
				900, 20, 90, 200, 600, 30, 120, 250, 500, 300, 1600};
		itemEffects = new int[]{0, 134217728, 335544320, 671088640, 1006632960, 1677721600, 2013270016, 1342197760, -1140850688,
				6291456, 14680064, 27262976, 46137344, 63242240, 53452800, 4206592, 40960, 19267584, 1097728, 1765376,
				640, 1280, 3200, 4032, 10, 20, 40, 63, 1950, 4095};
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		lineHeight = font.getHeight();
		// Menu panel size used by the centred list and detail views.
		panelWidth = 170;
		panelHeight = 150;
		skillPower = new byte[]{0, 0, 1, 0, 1, 2, 3, 1, 2, 3, 0, 0, 0, 0, 1, 2, 2, 2, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2, 3};
		skillCosts = new byte[]{0, 5, 10, 5, 20, 25, 40, 10, 30, 50, 5, 25, 30, 50, 20, 25, 25, 30, 40, 60, 50, 80, 90, 70, 40,
				50, 40, 45, 100};
		enemySkills = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16, 27, 0, 0, 26, 28, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		enemyBaseStats = new int[]{0, 19401231, 36179737, 53945135, 72360754, 89795895, 107886406, 107944269, 125318992, 143863128,
				159330902, 175975779, 194392676, 225323119, 244724347, 246037621, 245775495, 245064312, 264001683,
				262822540, 264335234, 281573536, 280776881, 299003557, 299799466, 317367996, 127285052, 179587920,
				248008851, 264786067, 351782844};
		enemyCombatStats = new int[]{0, 252316175, 336531225, 672736030, 672736035, 840510765, 1008285480, 1360612407, 1479365421,
				1478710086, 1512265026, 1478710101, 1510954325, 1847814495, 2001433168, 1847814497, 2066576996,
				-2107671212, -2022931878, -1939568796, -1770614417, -1820357021, -2022735249, -1517510536, -1432967856,
				-1501060741, 1294813229, 1682005820, -1941862581, -79612085, -37160760};
		exps = new short[]{0, 20, 30, 60, 75, 90, 90, 100, 100, 150, 150, 175, 200, 200, 225, 225, 330, 380, 400, 440,
				500, 550, 600, 650, 750, 850, 900, 1000, 1100, 1250, 1500};
		dropItemIds = new short[]{0, 660, 984, 1621, 1621, 1945, 3200, 2582, 3226, 3228, 3862, 3200, 4800, 4800, 5760, 6400,
				8000, 9600, 10679, 12800, 14400, 16027, 17760, 19229, 21312, 32029, 6403, 12811, 19218, 25606, 32013};
		levelExp = new short[]{0, 0, 21, 62, 124, 207, 312, 440, 593, 774, 988, 1243, 1552, 1936, 2429, 3086, 3996, 5303, 7240,
				10184, 14745, 21910, 30000};
		actorPoses = new byte[]{0, 0, 0};
		damageColors = new int[]{13369344, 52224, 204};
		// -1000 is the no-key value tested by processInput.
		lastKey = -1000;
		random = new Random();
		soundStreams = new ByteArrayInputStream[3];
		players = new Player[1];
		soundMimeTypes = new String[]{"audio/x-tone-seq", "audio/midi", "audio/x-wav"};
		// One player: soundSizes[0] bytes from the resource, MIME index soundSizes[1], which
		// selects audio/midi.
		soundSizes = new int[]{3084, 1};
		soundData = new byte[3][];
		soundTypes = new byte[3];
		splashFrame = 10;
	}

	/**
	 * Builds the per-instance tables and the two 240x320 buffers, loads the UI images, reads the
	 * sound setting from the "sound" store (off when the store is missing) and starts the game
	 * thread, which runs the splash.
	 */
	public GameScreen() {
		// Item id ranges per category index: 1-8, 9-14, 15-19 and 20-29, then 1-30 for the sell
		// list.
		categoryStart = new byte[]{1, 9, 15, 20, 1};
		categoryEnd = new byte[]{8, 14, 19, 29, 30};
		shopTitles = new String[]{"\u8d2d\u4e70\u6b66\u5668", "\u8d2d\u4e70\u8863\u670d", "\u8d2d\u4e70\u9970\u54c1",
				"\u8d2d\u4e70\u836f\u8349", "\u51fa\u552e\u7269\u54c1"};
		fullRedraw = true;
		cursorX = new int[]{17, 84, 17, 84};
		cursorY = new int[]{267, 267, 288, 288};
		iconX = new int[]{19, 86, 19, 86};
		iconY = new int[]{266, 266, 289, 289};
		bonusUnlocked = false;
		candleToggle = false;
		shakeFrames = 0;
		shakeOffset = 0;
		portraitOffsets = new int[][]{{0, 0, 0, 0, 0, 0}, {-14, 5, 0, 0, 0, 0}, {-21, -20, 0, 0, -9, 5}, {-32, -16, 0, 0, 0, 0},
				{-7, -5, 0, 0, -4, 6}, {0, 0, 0, 0, 0, 0}, {-26, 0, 0, 0, -60, -5}};
		images = new Image[17];
		hideMap = false;
		wasHidden = false;
		pauseState = 0;
		pageIndex = 0;
		pageCount = 0;
		helpLines = new String[]{"\u6700\u521d\u5e7b\u60f3--\u795e\u57df\u6218\u4e89", "====\u6545\u4e8b\u7b80\u4ecb====",
				"\u75c5\u6765\u5982\u5c71\u5012\uff0c\u75c5\u53bb\u5982\u62bd",
				"\u4e1d\uff0c\u75c5\u6bd2\u7684\u4fb5\u88ad\u8ba9\u4e00\u4e2a",
				"\u539f\u672c\u548c\u5e73\u7684\u6751\u5b50\u9677\u5165\u4e86",
				"\u6050\u614c\uff0c\u4f7f\u5f97\u6751\u6c11\u5168\u90e8\u5904",
				"\u4e8e\u4e0e\u75be\u75c5\u5bf9\u6297\u72b6\u6001\uff0c\u4e8b",
				"\u6001\u975e\u5e38\u4e25\u5cfb\uff0c\u4f46\u4e8b\u60c5\u5f80",
				"\u5f80\u90fd\u662f\u8fd9\u6837\u5b50\uff0c\u4e00\u4e2a\u5f31",
				"\u5c0f\u65e0\u80fd\u7684\u5c0f\u5b69\u5374\u8ba9\u6574\u4e2a",
				"\u6751\u5b50\u6062\u590d\u4e86\u5e73\u9759\uff0c\u7a76\u7adf",
				"\u662f\u4ec0\u4e48\u539f\u56e0\u8ba9\u4e00\u4e2a\u539f\u672c",
				"\u5e73\u548c\u7684\u6751\u5b50\u9677\u5165\u6050\u614c\u7684", "\u5462\uff1f",
				"====\u6e38\u620f\u64cd\u4f5c====", "\u65b9\u5411\u952e\u4e0a\u3001\u4e0b\u3001\u5de6\u3001\u53f3",
				"\u6570\u5b57\u952e2\u30018\u30014\u30016\uff1a",
				"\u63a7\u5236\u4e3b\u89d2\u79fb\u52a8\u65b9\u5411\u3002",
				"\u5de6\u8f6f\u952e\uff1a\u7cfb\u7edf\u83dc\u5355\u3002",
				"\u53f3\u8f6f\u952e\uff1a\u4eba\u7269\u83dc\u5355\u3002", "\u5bf9\u8bdd\u4e2d",
				"\u5de6\u8f6f\u548c\u786e\u5b9a\u952e\uff1a\u7ffb\u9875\u3002", "\u7cfb\u7edf\u83dc\u5355\u4e2d",
				"\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a\uff0c", "\u53f3\u8f6f\u952e\uff1a\u9000\u51fa\u3002",
				"\u4eba\u7269\u83dc\u5355\u4e2d", "\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a\uff0c",
				"\u53f3\u8f6f\u952e\uff1a\u9000\u51fa\u3002"};
		aboutLines = new String[]{"\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4", "\u6709\u9650\u516c\u53f8",
				"\u5ba2\u670d\u7535\u8bdd\uff1a", "000-00000000", "\u5ba2\u670d\u90ae\u7bb1\uff1a", "service@studio.example"};
		instance = this;
		screenBuffer = Image.createImage(240, 320);
		backBuffer = Image.createImage(240, 320);
		// Dialogue width is 210 pixels over one CJK glyph, e.g. 12-pixel glyphs give 17
		// characters; a font reporting zero width falls back to 12.
		if (font.charWidth('\u4e2d') != 0) {
			charsPerLine = (byte) (210 / font.charWidth('\u4e2d'));
		} else {
			charsPerLine = 12;
		}
		// The splash screen, left for the title when the splash's synthetic key reaches
		// processInput.
		screenState = 12;
		loadSounds("/sound.mid");
		splashImage = loadImage("/l0.png");
		numberImage = loadImage("/number.png");
		frame1Image = loadImage("/kuang1.png");
		frame2Image = loadImage("/kuang2.png");
		frame3Image = loadImage("/kuang3.png");
		frame4Image = loadImage("/kuang4.png");
		frame5Image = loadImage("/kuang5.png");
		frame6Image = loadImage("/kuang6.png");
		frame7Image = loadImage("/kuang7.png");
		loadImage("/kuang8.png");
		pauseMenuImage = loadImage("/pausemenu.png");
		candleImage = loadImage("/lazhu.png");
		menuWorldImage = loadImage("/menuworld.png");
		menuPointerImage = loadImage("/MenuPiont.png");
		loadingBarImage = loadImage("/loading1.png");
		loadingFillImage = loadImage("/loading2.png");
		try {
			RecordStore store = RecordStore.openRecordStore("sound", false);
			byte[] record = store.getRecord(1);
			soundOn = record[0] == 1;
			store.closeRecordStore();
		} catch (RecordStoreException e) {
			soundOn = false;
		}
		new Thread(this).start();
	}

	/**
	 * Plays one action by actor 0, 1 or the enemy (2) against target: a negative action uses item
	 * -action, 0-2 are physical, 10-13 heal and the rest are magic. It changes HP and MP in stats
	 * and blocks the game thread through waitFrame, so each number stays on screen for about 300
	 * ms.
	 */
	private void performAction(int actor, int target, int action) {
		if (guard0 != ConstantTable.seeds[0]) {
			return;
		}
		attackTarget = (byte) target;
		enemyLunge = 0;
		damageSlot = -1;
		if (action >= 0) {
			// MP is paid before the action; item use costs none.
			stats[4 + actor * 10] -= skillCosts[action];
		}
		if (action < 0) {
			// Negative actions are items
			actorPoses[actor] = 0;
			// The item is used up even if nothing is restored.
			itemCounts[-action]--;
			short oldHp = stats[2 + target * 10];
			short oldMp = stats[4 + target * 10];
			// itemBonus stat 1 is the item's HP part and 3 its MP part; a 300 from a full field is
			// clamped to the maximum just below, refilling completely.
			stats[2 + 10 * target] += itemBonus((byte) -action, 1);
			stats[4 + 10 * target] += itemBonus((byte) -action, 3);
			if (stats[2 + 10 * target] > stats[1 + 10 * target]) {
				stats[2 + 10 * target] = stats[1 + 10 * target];
			}
			if (stats[4 + 10 * target] > stats[3 + 10 * target]) {
				stats[4 + 10 * target] = stats[3 + 10 * target];
			}
			// Gains are measured after clamping, so the number shown is what was actually
			// restored.
			short hpGain = (short) (stats[2 + 10 * target] - oldHp);
			short mpGain = (short) (stats[4 + 10 * target] - oldMp);
			if (hpGain > 0) {
				damageValue = hpGain;
				// Slot 1 + 3 × target shows the HP-gain colour at the target's position; slot 2 +
				// 3 × target is for MP.
				damageSlot = (byte) (1 + target * 3);
				waitFrame(100);
				waitFrame(100);
				waitFrame(100);
			}
			if (mpGain > 0) {
				damageValue = mpGain;
				damageSlot = (byte) (2 + target * 3);
				waitFrame(100);
				waitFrame(100);
				waitFrame(100);
			}
		} else if (action <= 2) {
			// Physical attacks
			if (attackTarget == 2) {
				// Hitting the enemy shakes the battle scene for three paints.
				startShake(3);
			}
			if (target == 0) {
				enemyLunge = -1;
			}
			if (target == 1) {
				enemyLunge = 1;
			}
			actorPoses[actor] = 1;
			waitFrame(100);
			waitFrame(100);
			waitFrame(100);
			damageSlot = (byte) (target * 3);
			int damage;
			// Miss test: a roll below attacker agility × (attacker level + 1) / target level
			// misses when under target agility / (attacker level + 1). E.g. agility 10, attacker
			// level 1, target level 2 and target agility 6: roll 0-9 against 3, so 3 in 10 miss
			// and show damage 0.
			if (randomInt(effectiveStat(9 + actor * 10) * (stats[actor * 10] + 1) / stats[target * 10])
					< effectiveStat(9 + target * 10) / (stats[actor * 10] + 1)) {
				damage = 0;
			} else {
				// When attack exceeds defence by under 10, damage is attack² / (3 × defence);
				// otherwise (level + 2) × (attack − defence) / (target level + 2). Both add a roll
				// of 0 to 2 × level − 1. E.g. attack 30, defence 10, levels 3 and 2: 5 × 20 / 4 =
				// 25, plus 0-5.
				if (effectiveStat(5 + actor * 10) - effectiveStat(6 + target * 10) < 10) {
					damage = effectiveStat(5 + actor * 10) * effectiveStat(5 + actor * 10) / (effectiveStat(6 + target * 10) * 3)
							+ randomInt(stats[actor * 10] * 2);
				} else {
					damage = (stats[actor * 10] + 2) * (effectiveStat(5 + actor * 10) - effectiveStat(6 + target * 10))
							/ (stats[target * 10] + 2) + randomInt(stats[actor * 10] * 2);
				}
				// Skill 1 scales by 4/3 and skill 2 by 8/5 with truncation, so 25 becomes 33 or
				// 40.
				if (action == 1) {
					damage = damage * 4 / 3;
				}
				if (action == 2) {
					damage = damage * 8 / 5;
				}
				if (action == 3) {
					damage = damage * 23 / 10;
				}
				// A plain attack doubles when a roll 0-998 falls under the attacker's agility,
				// e.g. agility 10 gives 10 chances in 999.
				if (action == 0 && randomInt(999) < effectiveStat(9 + actor * 10)) {
					damage *= 2;
				}
				// Damage floors at 1, but target defence above 250 forces it to 1, and enemy ids
				// above 26 then take a third, which turns 1 into 0.
				if (damage < 1) {
					damage = 1;
				}
				if (effectiveStat(6 + target * 10) > 250) {
					damage = 1;
				}
				if (enemyId > 26) {
					damage /= 3;
				}
			}
			// The number is shown for three frames before HP drops, so the bar falls after the
			// number appears.
			damageValue = (short) damage;
			waitFrame(100);
			waitFrame(100);
			waitFrame(100);
			stats[2 + 10 * target] -= damageValue;
			if (stats[2 + 10 * target] < 0) {
				stats[2 + 10 * target] = 0;
			}
		} else if (action > 9 && action <= 13) {
			// Healing skills
			actorPoses[actor] = 2;
			waitFrame(100);
			waitFrame(100);
			waitFrame(100);
			short oldHp0 = stats[2];
			short oldHp1 = stats[12];
			if (action <= 11) {
				stats[2 + 10 * target] += stats[1 + 10 * target] * (1 + (action - 10) * 4) / 5;
			} else {
				stats[2] += stats[1] * (7 + (action - 12) * 5) / 20;
				stats[12] += stats[11] * (7 + (action - 12) * 5) / 20;
			}
			// Both members are clamped whatever the target, since 12 and 13 touch both.
			if (stats[2] > stats[1]) {
				stats[2] = stats[1];
			}
			if (stats[12] > stats[11]) {
				stats[12] = stats[11];
			}
			short gain0 = (short) (stats[2] - oldHp0);
			short gain1 = (short) (stats[12] - oldHp1);
			if (gain0 > 0) {
				damageValue = gain0;
				// Slot 1 is the HP-gain number at member 0, slot 4 at member 1.
				damageSlot = 1;
				waitFrame(100);
				waitFrame(100);
				waitFrame(100);
			}
			if (gain1 > 0) {
				damageValue = gain1;
				damageSlot = 4;
				waitFrame(100);
				waitFrame(100);
				waitFrame(100);
			}
		} else {
			// Magic attacks
			if (attackTarget == 2) {
				startShake(3);
			}
			if (action > 13) {
				enemyLunge = 0;
			}
			if (action <= 13) {
				// Skills 3-6 show spell frames 15-17, which drawBattle takes from images[13] to
				// images[15].
				switch (action) {
					case 3:
					case 4:
						effectFrame = 15;
						break;
					case 5:
						effectFrame = 16;
						break;
					case 6:
						effectFrame = 17;
						break;
					default:
						break;
				}
			}
			actorPoses[actor] = 2;
			waitFrame(100);
			waitFrame(100);
			waitFrame(100);
			effectFrame = 0;
			int damage;
			// With m = magic attack × skillPower and d = target magic defence: if m − d is under
			// 10, damage is magic attack × m / (3d), otherwise magic attack × (m − d) × 2 / (5d);
			// both add 0 to 2 × level − 1. E.g. magic attack 20, power 2, d 10: 20 × 30 × 2 / 50 =
			// 24.
			if (effectiveStat(7 + actor * 10) * skillPower[action] - effectiveStat(8 + target * 10) < 10) {
				damage = effectiveStat(7 + actor * 10) * skillPower[action] * effectiveStat(7 + actor * 10)
						/ (effectiveStat(8 + target * 10) * 3) + randomInt(stats[actor * 10] * 2);
			} else {
				damage = effectiveStat(7 + actor * 10) * (effectiveStat(7 + actor * 10) * skillPower[action] - effectiveStat(8 + target * 10)) * 2
						/ (effectiveStat(8 + target * 10) * 5) + randomInt(stats[actor * 10] * 2);
			}
			// Enemy 30 takes a third of magic damage.
			if (enemyId == 30) {
				damage /= 3;
			}
			damageValue = (short) damage;
			damageSlot = (byte) (target * 3);
			waitFrame(100);
			waitFrame(100);
			waitFrame(100);
			stats[2 + 10 * target] -= damageValue;
			if (stats[2 + 10 * target] < 0) {
				stats[2 + 10 * target] = 0;
			}
			if (action > 22) {
				// These skills also hit the other party member
				damageSlot = (byte) ((1 - target) * 3);
				int secondDamage;
				// Same formula, against the other member's magic defence.
				if (effectiveStat(7 + actor * 10) * skillPower[action] - effectiveStat(8 + (1 - target) * 10) < 10) {
					secondDamage = effectiveStat(7 + actor * 10) * skillPower[action] * effectiveStat(7 + actor * 10)
							/ (effectiveStat(8 + (1 - target) * 10) * 3) + randomInt(stats[actor * 10] * 2);
				} else {
					secondDamage = effectiveStat(7 + actor * 10) * (effectiveStat(7 + actor * 10) * skillPower[action] - effectiveStat(8 + (1 - target) * 10)) * 2
							/ (effectiveStat(8 + (1 - target) * 10) * 5) + randomInt(stats[actor * 10] * 2);
				}
				if (enemyId == 30) {
					secondDamage /= 3;
				}
				damageValue = (short) secondDamage;
				waitFrame(100);
				waitFrame(100);
				waitFrame(100);
				stats[2 + 10 * (1 - target)] -= damageValue;
				if (stats[2 + 10 * (1 - target)] < 0) {
					stats[2 + 10 * (1 - target)] = 0;
				}
			}
		}
		// Clears poses, lunge and number and redraws for 300 ms before the turn continues.
		actorPoses[actor] = 0;
		enemyLunge = 0;
		damageSlot = -1;
		waitFrame(100);
		waitFrame(100);
		waitFrame(100);
	}

	/**
	 * True when every condition listed for the event holds; an event with no conditions passes. It
	 * is tested only while the player stands settled on a tile, so nothing fires in the middle of
	 * a step.
	 */
	private boolean checkConditions(int sceneIndex, byte eventIndex) {
		if (guard4 != ConstantTable.seeds[4]) {
			return false;
		}
		if (settledX == playerX && settledY == playerY) {
			for (byte c = 0; c < scenes[sceneIndex].eventConditions[eventIndex].length; c++) {
				byte cond = scenes[sceneIndex].eventConditions[eventIndex][c];
				// Condition types: 1 map just entered, 2 player inside a rectangle, 3 talk target
				// tile, 4 flag value, 5 enemy just defeated; unknown types pass.
				switch (scenes[sceneIndex].conditionType[cond]) {
					case 1:
						if (!mapEntered) {
							return false;
						}
						break;
					case 2:
						// Type 2: inclusive rectangle from (arg1, arg2) to (arg3, arg4).
						if (playerX <= scenes[sceneIndex].conditionArg3[cond] && playerX >= scenes[sceneIndex].conditionArg1[cond]
								&& playerY <= scenes[sceneIndex].conditionArg4[cond] && playerY >= scenes[sceneIndex].conditionArg2[cond]) {
							break;
						}
						return false;
					case 3:
						if (talkTargetX != scenes[sceneIndex].conditionArg1[cond]) {
							return false;
						}
						if (talkTargetY != scenes[sceneIndex].conditionArg2[cond]) {
							return false;
						}
						break;
					case 4:
						// Type 4: the flag must equal whether arg2 is positive.
						if (flags[scenes[sceneIndex].conditionArg1[cond]] != scenes[sceneIndex].conditionArg2[cond] > 0) {
							return false;
						}
						break;
					case 5:
						if (defeatedEnemy != scenes[sceneIndex].conditionArg1[cond]) {
							return false;
						}
						break;
					default:
						break;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Scans the current scene's events in order and runs each whose state is not negative and
	 * whose conditions hold. It stops when runEvent returns false, i.e. when an event waits for
	 * input, opens a shop or ends the chapter, and does nothing while an event is already active.
	 */
	private void triggerEvents() {
		if (guard0 != ConstantTable.seeds[0]) {
			return;
		}
		if (activeEvent >= 0) {
			return;
		}
		byte sceneIndex = currentScene;
		byte eventCount = scenes[sceneIndex].eventCount;
		for (byte ev = 0; ev < eventCount; ev++) {
			if (scenes[sceneIndex].eventStates[ev] >= 0 && checkConditions(sceneIndex, ev)) {
				activeEvent = ev;
				commandIndex = 0;
				// Talk target and defeated enemy are used up as soon as one event matches, so
				// later events in the same scan cannot match them again.
				talkTargetX = -1;
				talkTargetY = -1;
				defeatedEnemy = -1;
				if (!runEvent(sceneIndex, false)) {
					return;
				}
			}
		}
	}

	/**
	 * Raises each member by at most one level per call once their experience reaches the next
	 * level's levelExp, unlocking skills at fixed levels. Returns 1 when member 0 rose, 2 for
	 * member 1 and 3 for both.
	 */
	private byte checkLevelUps() {
		if (guard4 != ConstantTable.seeds[4]) {
			return 0;
		}
		byte result = 0;
		if (stats[30] >= levelExp[stats[0] + 1]) {
			levelUp((byte) 0);
			result = 1;
			if (stats[0] >= 4) {
				learnedSkills[1] = 1;
			}
			if (stats[0] >= 11) {
				learnedSkills[2] = 1;
			}
		}
		if (stats[31] >= levelExp[stats[10] + 1]) {
			levelUp((byte) 1);
			result += 2;
			if (stats[10] >= 8) {
				learnedSkills[8] = 1;
			}
			if (stats[10] >= 15) {
				learnedSkills[9] = 1;
			}
			if (stats[10] >= 16) {
				learnedSkills[13] = 1;
			}
		}
		return result;
	}

	/**
	 * Closes a battle with result 0 (won), 1 (lost) or 2 (fled), moving to the result screen
	 * (battleMenuState 4). Fleeing returns to the field at once, a loss marks defeated and waits
	 * for a key, and a win grants experience and perhaps an item and fills resultLines.
	 */
	private void endBattle(int result) {
		if (guard2 != ConstantTable.seeds[2]) {
			return;
		}
		if (result == -1) {
			partySize = 2;
		}
		battleResult = (byte) result;
		battleMenuState = 4;
		if (result == 2) {
			waitFrame(100);
			waitFrame(100);
			waitFrame(100);
			screenState = 1;
			// Fleeing leaves both members with at least 1 HP.
			if (stats[2] <= 0) {
				stats[2] = 1;
			}
			if (stats[12] <= 0) {
				stats[12] = 1;
			}
			waitFrame(200);
			releaseBattleImages();
			return;
		}
		if (result == 1) {
			defeated = true;
			waitFrame(200);
			return;
		}
		if (chapter == 1 && shownFormation == 1 && !bonusUnlocked) {
			bonusUnlocked = true;
		}
		currentActor = 0;
		targetIndex = 0;
		resultLines = new String[10];
		resultLineCount = 0;
		resultLines[0] = "\u83b7\u5f97" + exps[enemyId] + "\u70b9\u7ecf\u9a8c\u503c";
		stats[30] += exps[enemyId];
		if (stats[30] > 14745) {
			stats[30] = 14745;
		}
		// Member 1 earns experience only while still fighting.
		if (extraMembers == 1) {
			stats[31] += exps[enemyId];
		}
		if (stats[31] > 14745) {
			stats[31] = 14745;
		}
		byte levelled = checkLevelUps();
		// An odd result means member 0 rose, a result of 2 or 3 means member 1 did.
		if (levelled % 2 == 1) {
			resultLineCount++;
			resultLines[resultLineCount] = "\u9f99\u5347\u7ea7";
		}
		if (levelled >= 2) {
			resultLineCount++;
			resultLines[resultLineCount] = "\u5fae\u91d1\u5347\u7ea7";
		}
		// The table value modulo 32 gives the dropped item, 0 meaning none, e.g. 100 gives item 4.
		// Enemies above 18 always drop it, others 4 times in 10, and counts stop at 99.
		int drop = dropItemIds[enemyId] % itemCounts.length;
		if (drop > 0 && (enemyId > 18 || randomInt(10) < 4)) {
			itemCounts[drop]++;
			if (itemCounts[drop] > 99) {
				itemCounts[drop] = 99;
			}
			resultLineCount++;
			resultLines[resultLineCount] = "\u83b7\u5f97" + itemNames[drop];
		}
		// Makes resultLineCount one past the last filled line.
		resultLineCount++;
	}

	/**
	 * Reads one bonus from the packed itemEffects entry of item: stats 1 and 2 use bits 6-11, 3
	 * and 4 bits 0-5, 5 bits 26-31, 6 bits 21-25, 7 bit 20 times 6, 8 bits 16-19 and 9 bits 12-15;
	 * other stats give 0. The same number is the equipment bonus and, for consumables, the HP or
	 * MP restored.
	 */
	private static short itemBonus(byte item, int stat) {
		if (guard2 != ConstantTable.seeds[2]) {
			return 0;
		}
		short bonus = 0;
		switch (stat) {
			case 1:
			case 2:
				// A 6-bit field of 63 reads as 300; after clamping to the maximum this refills
				// fully unless more than 300 is missing.
				if ((bonus = (short) (itemEffects[item] >> 6 & 0x3f)) == 63) {
					bonus = 300;
				}
				break;
			case 3:
			case 4:
				if ((bonus = (short) (itemEffects[item] & 0x3f)) == 63) {
					bonus = 300;
				}
				break;
			case 5:
				bonus = (short) (itemEffects[item] >> 26 & 0x3f);
				break;
			case 6:
				bonus = (short) (itemEffects[item] >> 21 & 0x1f);
				break;
			case 7:
				// Item 19 adds 4 magic attack on top of the flag bit.
				bonus = (short) ((itemEffects[item] >> 20 & 1) * 6 + (item == 19 ? 4 : 0));
				break;
			case 8:
				bonus = (short) (itemEffects[item] >> 16 & 0xf);
				break;
			case 9:
				// An agility field of 1 stands for -3.
				if ((bonus = (short) (itemEffects[item] >> 12 & 0xf)) == 1) {
					bonus = -3;
				}
				break;
			default:
				break;
		}
		return bonus;
	}

	/**
	 * Returns stat index including equipment: enemy stats (20 and above) come raw, while a
	 * member's stat adds itemBonus of its three slots for position index % 10. E.g. index 15,
	 * member 1's attack, adds bonus 5 of slots 3, 4 and 5; empty slots hold item 0, whose entry is
	 * 0.
	 */
	private short effectiveStat(int index) {
		if (guard1 != ConstantTable.seeds[1]) {
			return 0;
		}
		if (index > 19) {
			return stats[index];
		}
		return (short) (stats[index] + itemBonus(equipSlots[0 + (index >= 10 ? 3 : 0)], index % 10)
				+ itemBonus(equipSlots[1 + (index >= 10 ? 3 : 0)], index % 10)
				+ itemBonus(equipSlots[2 + (index >= 10 ? 3 : 0)], index % 10));
	}

	/**
	 * True when a record store of that name exists; listRecordStores returns null when the MIDlet
	 * has none.
	 */
	private static boolean hasRecordStore(String name) {
		if (guard1 != ConstantTable.seeds[1]) {
			return false;
		}
		String[] names = RecordStore.listRecordStores();
		if (names != null) {
			for (byte n = 0; n < names.length; n++) {
				if (names[n].equals(name)) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Loads the shared character sheet from /man.png; on an IOException charSheet keeps its old
	 * value.
	 */
	private void loadCharSheet() {
		if (guard5 != ConstantTable.seeds[5]) {
			return;
		}
		try {
			charSheet = new SpriteSheet(1, getClass().getResourceAsStream("/man.png"), 240, 320);
		} catch (IOException e) {
		}
	}

	/**
	 * Sets up a new game: a party of one, only skills 1 and 7, no items, items 9 and 15 in member
	 * 0's slots 1 and 2, stats 0-19 from baseStats and no experience. Only flags 0-9 are cleared
	 * here; loadChapter clears the rest.
	 */
	private static void resetGame() {
		if (guard1 != ConstantTable.seeds[1]) {
			return;
		}
		partySize = 1;
		for (int i = learnedSkills.length - 1; i >= 0; i--) {
			learnedSkills[i] = 0;
		}
		learnedSkills[1] = 1;
		learnedSkills[7] = 1;
		for (int i = 9; i >= 0; i--) {
			flags[i] = false;
		}
		for (int i = itemCounts.length - 1; i >= 0; i--) {
			itemCounts[i] = 0;
		}
		for (int i = equipSlots.length - 1; i >= 0; i--) {
			equipSlots[i] = 0;
		}
		equipSlots[1] = 9;
		equipSlots[2] = 15;
		for (int i = 19; i >= 0; i--) {
			stats[i] = baseStats[i];
		}
		stats[30] = 0;
		stats[31] = 0;
	}

	/**
	 * Reads chapter chapterIndex from /m<n>.png: two skipped bytes, a scene count, each scene
	 * through GameMap.load, then the start tile. It then loads tile sprites from /map<n>.png and,
	 * above chapter 0, enemy sprites from /60b<n>.png, prepares scene 0 and resets menus and event
	 * state. Read failures throw IOException, which callers turn into the error screen.
	 */
	private void loadChapter(byte chapterIndex) throws IOException {
		if (guard7 != ConstantTable.seeds[7]) {
			return;
		}
		chapter = chapterIndex;
		GameMap.sprites = null;
		// Shows the loading screen and starts a second thread, which repaints every 100 ms while
		// screenState stays 14.
		screenState = 14;
		repaint();
		serviceRepaints();
		new Thread(this).start();
		autoSaving = 0;
		InputStream in = getClass().getResourceAsStream("/m" + chapterIndex + ".png");
		in.skip(2L);
		sceneCount = (byte) in.read();
		talkTargetX = -1;
		talkTargetY = -1;
		defeatedEnemy = -1;
		questText = "\u65e0\u4efb\u52a1";
		scenes = new GameMap[sceneCount];
		for (byte s = 0; s < sceneCount; s++) {
			scenes[s] = new GameMap();
			scenes[s].load(in, s);
		}
		settledX = playerX = (byte) in.read();
		settledY = playerY = (byte) in.read();
		// Chapter 0 opens with the view at tile (3, 3); other chapters centre on the start tile.
		if (chapterIndex == 0) {
			scenes[0].originY = 3;
			scenes[0].originX = 3;
		} else {
			scenes[0].originX = playerX;
			scenes[0].originY = playerY;
		}
		facing = 0;
		in.close();
		InputStream mapStream = null;
		if (chapterIndex <= 4) {
			mapStream = getClass().getResourceAsStream("/map" + chapterIndex + ".png");
		}
		currentScene = 0;
		GameMap.sprites = new SpriteSheet(0, mapStream, 240, 320);
		// Flags 10 and above belong to one chapter and start cleared.
		for (int i = 10; i < flags.length; i++) {
			flags[i] = false;
		}
		mapStream.close();
		InputStream enemyStream = null;
		if (chapterIndex <= 4) {
			enemyStream = getClass().getResourceAsStream("/60b" + chapterIndex + ".png");
		}
		if (chapterIndex != 0) {
			enemySheet = new SpriteSheet(1, enemyStream, 240, 320);
			enemyStream.close();
		}
		prepareScene(0);
		menuCursor = 0;
		listCursor = 0;
		menuState = 0;
		activeEvent = -1;
		commandIndex = -1;
		subCursor = -1;
		cachedOriginX = -1;
		cachedOriginY = -1;
		cachedLayer = -1;
		// Two steps must pass before stepCount reaches the encounter range at all.
		stepCount = -1;
		// Lets the next idle input pass run the entry events.
		mapEntered = true;
		// Lets drawLoading hand over to the field once its bar reaches 130.
		sceneReady = 1;
	}

	/**
	 * Applies one action in the field according to menuState. Actions 1, 2, 5, 6 and 8 are the
	 * Canvas game actions up, left, right, down and fire, while -6 and -7 are raw soft-key codes
	 * passed through by processInput. Steps and some menu changes block through waitFrame so they
	 * animate.
	 */
	private void handleFieldKey(int action) {
		if (guard0 != ConstantTable.seeds[0]) {
			return;
		}
		done: switch (menuState) {
			case 0:
				// With no event running, keys walk, open the pause (-6) or main (-7) menu, or set
				// a talk target.
				if (activeEvent < 0) {
					int moved = 0;
					switch (action) {
						case -7:
							menuState = 2;
							menuCursor = 0;
							break;
						case -6:
							menuState = 1;
							menuCursor = 0;
							break;
						case 1:
							// A blocked step still turns the player and shows the mid-step frame
							// for 200 ms, but counts no step.
							if (scenes[currentScene].isPassable(playerX, playerY - 1)) {
								playerY--;
								stepCount++;
								moved = 1;
							}
							facing = 3;
							// The scene origin follows the player.
							scenes[currentScene].originX = playerX;
							scenes[currentScene].originY = playerY;
							waitFrame(200);
							facing = 2;
							settledY = playerY;
							break;
						case 2:
							if (scenes[currentScene].isPassable(playerX - 1, playerY)) {
								playerX--;
								stepCount++;
								moved = 1;
							}
							facing = 1;
							scenes[currentScene].originX = playerX;
							scenes[currentScene].originY = playerY;
							waitFrame(200);
							facing = 0;
							settledX = playerX;
							break;
						case 5:
							if (scenes[currentScene].isPassable(playerX + 1, playerY)) {
								playerX++;
								stepCount++;
								moved = 1;
							}
							facing = 5;
							scenes[currentScene].originX = playerX;
							scenes[currentScene].originY = playerY;
							waitFrame(200);
							facing = 4;
							settledX = playerX;
							break;
						case 6:
							if (scenes[currentScene].isPassable(playerX, playerY + 1)) {
								playerY++;
								stepCount++;
								moved = 1;
							}
							facing = 7;
							scenes[currentScene].originX = playerX;
							scenes[currentScene].originY = playerY;
							waitFrame(200);
							facing = 6;
							settledY = playerY;
							break;
						case 8:
							// The talk target is the tile ahead: facing 0 gives x − 1, 4 gives x +
							// 1, 2 gives y − 1 and 6 gives y + 1.
							talkTargetX = (byte) (playerX + (facing == 0 ? -1 : 0) + (facing == 4 ? 1 : 0));
							talkTargetY = (byte) (playerY + (facing == 2 ? -1 : 0) + (facing == 6 ? 1 : 0));
							break;
						default:
							break;
					}
					// Random encounters grow likelier with every step
					if (randomInt(6) < stepCount / 6 && moved != 0) {
						// The count restarts at -5, so eleven steps pass before stepCount / 6
						// reaches 1; from then each step starts a battle with chance (stepCount /
						// 6) in 6, e.g. 2 in 6 at twelve steps.
						stepCount = -5;
						if (scenes[currentScene].encounterCount > 0) {
							int pick = randomInt(scenes[currentScene].encounterCount);
							startBattle(scenes[currentScene].encounterEnemies[pick], scenes[currentScene].encounterFormations[pick]);
							return;
						}
					}
					// On the first pass after entering a map, events run while mapEntered is still
					// true, so condition type 1 can match, and then the flag clears.
					if (mapEntered) {
						triggerEvents();
						mapEntered = false;
						break;
					}
					triggerEvents();
					return;
				}
				// While an event is active, commands of types 6, 7 and 8 wait here for fire or the
				// -6 key before runEvent moves on; other keys are ignored.
				switch (scenes[currentScene].commandType[scenes[currentScene].eventCommands[activeEvent][commandIndex]]) {
					case 6:
						{
							if (action != 8 && action != -6) {
								break done;
							}
							byte textIndex = scenes[currentScene].commandArg2[scenes[currentScene].eventCommands[activeEvent][commandIndex]];
							String line = scenes[currentScene].text.substring(scenes[currentScene].textStart[textIndex],
									scenes[currentScene].textEnd[textIndex] + 1);
							// Speaker 1 or 2 prefixes the line with one of two name labels.
							if (scenes[currentScene].commandArg1[scenes[currentScene].eventCommands[activeEvent][commandIndex]] == 1) {
								line = "\u9f99: " + line;
							}
							if (scenes[currentScene].commandArg1[scenes[currentScene].eventCommands[activeEvent][commandIndex]] == 2) {
								line = "\u5fae\u91d1: " + line;
							}
							// A page holds two lines of charsPerLine characters: 50 characters at
							// 12 per line give 49 / 24 = 2, so two presses turn pages and the
							// third ends the text.
							byte lastPage = (byte) ((line.length() - 1) / (charsPerLine << 1));
							if (subCursor < lastPage) {
								subCursor++;
								break done;
							}
							runEvent(currentScene, true);
							break done;
						}
					case 7:
						{
							if (action != 8 && action != -6) {
								break done;
							}
							runEvent(currentScene, true);
							break done;
						}
					case 8:
						{
							if (action != 8 && action != -6) {
								break done;
							}
							runEvent(currentScene, true);
							break;
						}
					default:
						break;
				}
				return;
			// Pause menu rows: 0 resume, 1 save, 2 sound on or off, 3 title; up and down wrap.
			case 1:
				switch (action) {
					case -7:
						if (menuCursor >= 0) {
							menuState = 0;
						}
						break;
					case -6:
					case 8:
						switch (menuCursor) {
							case 0:
								menuState = 0;
								return;
							case 1:
								// -1 shows the saving notice while saveGame writes the chapter as
								// its marker, -2 the done notice for 200 ms.
								menuCursor = -1;
								waitFrame(100);
								saveGame(chapter);
								menuCursor = -2;
								waitFrame(200);
								menuState = 0;
								return;
							case 2:
								soundOn = !soundOn;
								if (soundOn) {
									playSound(0);
								} else {
									stopSounds();
								}
								// The new sound setting is stored at once.
								saveSoundSetting();
								return;
							case 3:
								returnToTitle();
								break;
							default:
								break;
						}
						break done;
					case 1:
						menuCursor--;
						if (menuCursor == -1) {
							menuCursor = 3;
							break done;
						}
						break;
					case 6:
						menuCursor++;
						if (menuCursor == 4) {
							menuCursor = 0;
							break done;
						}
						break;
					default:
						break;
				}
				return;
			// Main menu rows 0-4 open status (3), inventory (4), equipment (11), skills (6) and
			// the quest notice (8); up and down wrap.
			case 2:
				switch (action) {
					case -7:
						menuState = 0;
						break;
					case -6:
					case 8:
						if (menuCursor == 0) {
							menuState = 3;
							menuCursor = 0;
							break done;
						}
						if (menuCursor == 3) {
							menuState = 6;
							menuCursor = 0;
							buildSkillList();
							break done;
						}
						if (menuCursor == 1) {
							openInventory(0);
							break done;
						}
						if (menuCursor == 2) {
							menuState = 11;
							menuCursor = 0;
							break done;
						}
						if (menuCursor == 4) {
							menuState = 8;
							break done;
						}
						break;
					case 1:
						menuCursor--;
						if (menuCursor == -1) {
							menuCursor = 4;
							break done;
						}
						break;
					case 6:
						menuCursor++;
						if (menuCursor == 5) {
							menuCursor = 0;
							break done;
						}
						break;
					default:
						break;
				}
				return;
			case 3:
			case 11:
				switch (action) {
					case -7:
						// Back puts the main-menu cursor on the row that opened this view.
						menuCursor = menuState == 3 ? (byte) 0 : (byte) 2;
						menuState = 2;
						break;
					case 1:
						menuCursor = 0;
						break done;
					// Down selects member 1 only in a party of two.
					case 6:
						if (partySize == 2) {
							menuCursor = 1;
							break done;
						}
						break;
					default:
						break;
				}
				return;
			// Inventory: up and down move within the list, other keys go to ItemBar, which
			// switches category and rebuilds the list.
			case 4:
				switch (action) {
					case -7:
						menuState = 2;
						menuCursor = 1;
						return;
					case -6:
					case 8:
						// Fire opens the chosen item for use or equipping, with subCursor picking
						// the member.
						if (listItems.length > 0) {
							menuState = 5;
							subCursor = 0;
							selectedEntry = listItems[listCursor];
							return;
						}
						break;
					case 1:
						if (listCursor > 0) {
							listCursor--;
							return;
						}
						break;
					case 6:
						if (listCursor < listItems.length - 1) {
							listCursor++;
							return;
						}
						break;
					default:
						if (ItemBar.onKey(action)) {
							listItems = collectItems(categoryStart[ItemBar.selectedIndex], categoryEnd[ItemBar.selectedIndex], false);
							return;
						}
						break;
				}
				break;
			case 5:
				switch (action) {
					case -7:
						menuState = 4;
						break;
					case -6:
					case 8:
						// Category 3 items are used for HP and MP; others go into slot category +
						// 3 × member, and the item they replace, item 0 when the slot was empty,
						// returns to the bag.
						if (ItemBar.selectedIndex == 3) {
							stats[2 + 10 * subCursor] += itemBonus(selectedEntry, 1);
							stats[4 + 10 * subCursor] += itemBonus(selectedEntry, 3);
							if (stats[2 + 10 * subCursor] > stats[1 + 10 * subCursor]) {
								stats[2 + 10 * subCursor] = stats[1 + 10 * subCursor];
							}
							if (stats[4 + 10 * subCursor] > stats[3 + 10 * subCursor]) {
								stats[4 + 10 * subCursor] = stats[3 + 10 * subCursor];
							}
						} else {
							byte slot = (byte) (ItemBar.selectedIndex + 3 * subCursor);
							itemCounts[equipSlots[slot]]++;
							equipSlots[slot] = selectedEntry;
						}
						// When the last one is gone, the list is rebuilt on the same category with
						// its cursor at the top.
						itemCounts[selectedEntry]--;
						if (itemCounts[selectedEntry] == 0) {
							openInventory(ItemBar.selectedIndex);
							break done;
						}
						break;
					case 1:
						subCursor = 0;
						break done;
					case 6:
						if (partySize == 2) {
							subCursor = 1;
							break done;
						}
						break;
					default:
						break;
				}
				return;
			// Skill list: left and right switch between the members' lists, up and down move, and
			// fire opens the target view only for heals 10-13 the member can pay for.
			case 6:
				switch (action) {
					case -7:
						menuState = 2;
						menuCursor = 3;
						break;
					case 1:
						if (listCursor > 0) {
							listCursor--;
							selectedEntry = skillList[listCursor];
							break done;
						}
						break;
					case 2:
						if (menuCursor > 0) {
							menuCursor = 0;
							buildSkillList();
							break done;
						}
						break;
					case 5:
						if (partySize == 2 && menuCursor == 0) {
							menuCursor = 1;
							buildSkillList();
							break done;
						}
						break;
					case 6:
						if (listCursor < skillList.length - 1) {
							listCursor++;
							selectedEntry = skillList[listCursor];
							break done;
						}
						break;
					case 8:
						if (selectedEntry >= 10 && selectedEntry <= 13 && skillCosts[selectedEntry] <= stats[4 + menuCursor * 10]) {
							menuState = 7;
							healTarget = 0;
							break done;
						}
						break;
					default:
						break;
				}
				return;
			case 7:
				switch (action) {
					case 8:
						{
							// Heals in twentieths of max HP: skill 10 gives 4, 11 gives 16, and 12
							// and 13 give 7 and 12 to both members. E.g. max HP 230 with skill 11:
							// 230 × 16 / 20 = 184.
							int percent = 0;
							if (selectedEntry == 10) {
								percent = 4;
							}
							if (selectedEntry == 11) {
								percent = 16;
							}
							if (selectedEntry == 12) {
								percent = 7;
							}
							if (selectedEntry == 13) {
								percent = 12;
							}
							short hp0 = (short) (stats[2] + stats[1] * percent / 20);
							short hp1 = (short) (stats[12] + stats[11] * percent / 20);
							if (hp0 > stats[1]) {
								hp0 = stats[1];
							}
							if (hp1 > stats[11]) {
								hp1 = stats[11];
							}
							if (selectedEntry <= 11) {
								if (healTarget == 0) {
									stats[2] = hp0;
								} else {
									stats[12] = hp1;
								}
							} else {
								stats[2] = hp0;
								stats[12] = hp1;
							}
							// MP comes from member 1, whose list holds skills 10-13.
							stats[14] -= skillCosts[selectedEntry];
						}
					// Casting falls through to here, so it also returns to the skill list.
					case -7:
						menuState = 6;
						break;
					case 1:
						healTarget = 0;
						break done;
					case 6:
						healTarget = 1;
						break done;
					default:
						break;
				}
				return;
			case 8:
				switch (action) {
					case -7:
					case 8:
						menuState = 2;
						menuCursor = 4;
						break;
					default:
						break;
				}
				return;
			// Shop: menuCursor is the shop category, 4 being the sell list. Fire removes one of
			// the item when selling and adds one otherwise, right opens the item's detail in shop
			// mode, and -7 closes the shop and resumes the event.
			case 9:
				switch (action) {
					case -7:
						{
							menuState = 0;
							runEvent(currentScene, true);
							break;
						}
					case -6:
					case 8:
						if (listItems.length == 0) {
							break done;
						}
						selectedEntry = listItems[listCursor];
						if (menuCursor == 4) {
							itemCounts[selectedEntry]--;
							// Selling the last of the bottom entry shortens the list, so the
							// cursor moves up with it.
							if (itemCounts[selectedEntry] == 0 && listCursor == listItems.length - 1 && listCursor > 0) {
								listCursor--;
							}
							break done;
						}
						itemCounts[selectedEntry]++;
						break done;
					case 1:
						if (listCursor > 0) {
							listCursor--;
							break done;
						}
						break;
					case 5:
						if (listItems.length > 0) {
							menuState = 10;
							detailMode = 1;
							detailItem = listItems[listCursor];
							break done;
						}
						break;
					case 6:
						if (listCursor < listItems.length - 1) {
							listCursor++;
							break done;
						}
						break;
					default:
						break;
				}
				return;
			// Closing detail returns to the shop in mode 1; from battle it restores the battle
			// screen and shows the map again.
			case 10:
				switch (action) {
					case -7:
					case -6:
					case 8:
						if (detailMode == 1) {
							menuState = 9;
							return;
						}
						screenState = 2;
						menuState = 0;
						hideMap = false;
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Applies one action in battle according to battleMenuState; takeTurn plays a whole round and
	 * blocks until it ends.
	 */
	private void handleBattleKey(int action) {
		if (guard6 != ConstantTable.seeds[6]) {
			return;
		}
		if (defeated) {
			repaint();
		}
		// With the low-MP notice up, any key only clears it.
		if (lowManaNotice) {
			lowManaNotice = false;
			return;
		}
		done: switch (battleMenuState) {
			case 0:
				switch (action) {
					case -6:
					case 8:
						// Commands: 0 attacks the enemy (target 2, action 0), 1 opens skills, 2
						// opens items, 3 flees.
						switch (commandCursor) {
							case 0:
								takeTurn(currentActor, (byte) 2, (byte) 0);
								break;
							case 1:
								battleMenuState = 1;
								battleListCursor = 0;
								break;
							case 2:
								battleMenuState = 2;
								battleListCursor = 0;
								break;
							case 3:
								// Fleeing does nothing in chapter 1 or against formation 3 in
								// chapters 2, 3 and 4.
								if (chapter == 2 && shownFormation == 3 || chapter == 1 || chapter == 3 && shownFormation == 3) {
									return;
								}
								if (chapter == 4 && shownFormation == 3) {
									break;
								}
								endBattle(2);
								return;
							default:
								return;
						}
						break done;
					case 1:
						switch (commandCursor) {
							case 2:
								commandCursor = 0;
								break;
							case 3:
								commandCursor = 1;
								break;
							default:
								break;
						}
						// Cursor moves repaint only the HUD.
						fullRedraw = false;
						break done;
					case 2:
						switch (commandCursor) {
							case 1:
								commandCursor = 0;
								break;
							case 3:
								commandCursor = 2;
								break;
							default:
								break;
						}
						fullRedraw = false;
						break done;
					case 5:
						switch (commandCursor) {
							case 0:
								commandCursor = 1;
								break;
							case 2:
								commandCursor = 3;
								break;
							default:
								break;
						}
						fullRedraw = false;
						break done;
					case 6:
						switch (commandCursor) {
							case 0:
								commandCursor = 2;
								break;
							case 1:
								commandCursor = 3;
								break;
							default:
								break;
						}
						fullRedraw = false;
						break done;
					default:
						break;
				}
				return;
			case 1:
				switch (action) {
					case -7:
						battleMenuState = 0;
						break;
					case -6:
					case 8:
						// An unaffordable skill only raises the notice; heals 10-13 ask for a
						// target, other skills hit the enemy (target 2).
						if (skillCosts[battleSelection] > stats[4 + currentActor * 10]) {
							lowManaNotice = true;
							break done;
						}
						if (battleSelection >= 10 && battleSelection <= 13) {
							battleMenuState = 3;
							targetIndex = currentActor;
							break done;
						}
						takeTurn(currentActor, (byte) 2, battleSelection);
						break done;
					case 1:
						battleListCursor--;
						break done;
					case 6:
						battleListCursor++;
						break done;
					default:
						break;
				}
				return;
			case 2:
				switch (action) {
					case -7:
						battleMenuState = 0;
						break;
					case -6:
					case 8:
						{
							// Fire does nothing without usable items (ids 20-29); with two members
							// fighting a target is chosen, otherwise member 0 receives it.
							byte[] usable = collectItems(20, 29, false);
							if (usable.length == 0) {
								break done;
							}
							if (extraMembers == 1) {
								battleMenuState = 3;
								targetIndex = currentActor;
								break done;
							}
							takeTurn(currentActor, (byte) 0, battleSelection);
							break done;
						}
					case 1:
						battleListCursor--;
						break done;
					case 5:
						if (collectItems(20, 29, false).length > 0) {
							screenState = 1;
							menuState = 10;
							detailMode = 0;
							// Right shows the item's detail by borrowing the field screen with the
							// map hidden; battleSelection holds the negated id.
							detailItem = (byte) -battleSelection;
							hideMap = true;
							break done;
						}
						break;
					case 6:
						battleListCursor++;
						break done;
					default:
						break;
				}
				return;
			case 3:
				switch (action) {
					case -7:
						// Back returns to the list it came from: positive selections are skills,
						// the rest items.
						if (battleSelection > 0) {
							battleMenuState = 1;
							break done;
						}
						battleMenuState = 2;
						break;
					case -6:
					case 8:
						takeTurn(currentActor, targetIndex, battleSelection);
						break done;
					case 1:
					case 5:
						// Target keys pick member 1 (up or right, only when two fight) or member 0
						// (left or down).
						if (extraMembers == 1) {
							targetIndex = 1;
							break done;
						}
						break;
					case 2:
					case 6:
						targetIndex = 0;
						break done;
					default:
						break;
				}
				return;
			// Result screen: fire or -6 revives member 1 if needed, then a loss goes to the title
			// and anything else back to the field, where events see the defeated enemy.
			case 4:
				if (action != 8 && action != -6) {
					break;
				}
				if (revivePending) {
					revivePending = false;
					extraMembers = 1;
					if (stats[12] <= 0) {
						stats[12] = 1;
					}
				}
				if (defeated) {
					returnToTitle();
					defeated = false;
					repaint();
				} else {
					screenState = 1;
					defeatedEnemy = enemyId;
					triggerEvents();
					waitFrame(200);
				}
				releaseBattleImages();
				break;
			default:
				break;
		}
	}

	/**
	 * Restores the save in store ShengYuRMS when it exists: record 1 is saveGame's 168-byte state,
	 * record 2 the quest text and record 3 the scene states. The chapter loads first, so the saved
	 * data overwrites its fresh state. An IOException shows the error screen. Afterwards the sound
	 * setting is read, defaulting to on.
	 */
	private void loadGame() {
		if (guard2 != ConstantTable.seeds[2]) {
			return;
		}
		if (hasRecordStore("ShengYuRMS")) {
			RecordStore store = null;
			try {
				store = RecordStore.openRecordStore("ShengYuRMS", false);
				byte[] record = store.getRecord(1);
				// record[0] % 100 is the chapter to load: a manual save stores the chapter, an
				// autosave chapter + 101, so an autosave marker of 103 loads chapter 3.
				loadChapter((byte) (record[0] % 100));
				// Markers of 100 and above come from autosaves at chapter ends
				if (record[0] < 100) {
					currentScene = record[1];
					playerX = record[2];
					playerY = record[3];
					for (int i = 0; i < 64; i++) {
						flags[i] = record[103 + i] == 1;
					}
				} else {
					// An autosave restores only flags 0-9, because loadChapter has just cleared
					// flags 10 and above for the new chapter.
					for (int i = 0; i < 10; i++) {
						flags[i] = record[103 + i] == 1;
					}
				}
				partySize = record[4];
				// The counter comes back from its two base-100 bytes.
				saveCounter = (short) (record[6] * 100 + record[7]);
				for (int i = 0; i < 20; i++) {
					// Stats 0-19 are each two base-100 digits, e.g. 237 stored as 2 and 37.
					stats[i] = (short) (record[8 + i * 2] * 100 + record[8 + i * 2 + 1]);
				}
				// Experience reaches 14745, whose high part 147 does not fit a signed byte: it is
				// stored as -109 and & 0xff reads it back as 147.
				stats[30] = (short) ((record[48] & 0xff) * 100 + record[49]);
				stats[31] = (short) ((record[50] & 0xff) * 100 + record[51]);
				facing = record[167];
				for (int i = 1; i < 32; i++) {
					// Bytes 52-82 hold item counts 1-31.
					itemCounts[i] = record[51 + i];
				}
				for (int i = 0; i < 6; i++) {
					equipSlots[i] = record[83 + i];
				}
				for (int i = 0; i < 14; i++) {
					learnedSkills[i] = record[89 + i];
				}
				byte[] questRecord = store.getRecord(2);
				questText = new DataInputStream(new ByteArrayInputStream(questRecord)).readUTF();
				if (record[0] < 100) {
					byte[] sceneRecord = store.getRecord(3);
					ByteArrayInputStream stream = new ByteArrayInputStream(sceneRecord);
					DataInputStream in = new DataInputStream(stream);
					// Read in saveGame's order: per scene the width × height tiles, then the
					// objectSprite, objectVisible and eventStates arrays; bonusUnlocked comes
					// last.
					for (int s = 0; s < sceneCount; s++) {
						for (byte row = 0; row < scenes[s].width; row++) {
							for (byte col = 0; col < scenes[s].height; col++) {
								scenes[s].tiles[row][col] = in.readByte();
							}
						}
						in.read(scenes[s].objectSprite);
						in.read(scenes[s].objectVisible);
						in.read(scenes[s].eventStates);
					}
					bonusUnlocked = in.readBoolean();
				}
				// The player is placed settled and centred before the scene's sprites load.
				settledX = playerX;
				settledY = playerY;
				scenes[currentScene].originX = playerX;
				scenes[currentScene].originY = playerY;
				prepareScene(currentScene);
			} catch (IOException e) {
				screenState = 15;
				repaint();
				if (keyIsUp) {
					lastKey = -1000;
				}
			} catch (RecordStoreException e) {
			} finally {
				try {
					if (store != null) {
						store.closeRecordStore();
					}
				} catch (RecordStoreException e) {
				}
			}
		}
		try {
			RecordStore store = RecordStore.openRecordStore("sound", false);
			byte[] record = store.getRecord(1);
			soundOn = record[0] == 1;
			store.closeRecordStore();
		} catch (RecordStoreException e) {
			soundOn = true;
		}
	}

	/**
	 * Runs the current member's action, then passes to the next standing member or, after the last
	 * one, to the enemy. The enemy hits member 0, or either member when two stand. Half the time
	 * it uses action enemySkills[enemyId], otherwise a plain attack (0). A fallen member 1 drops
	 * out of the turn order until the battle ends.
	 */
	private void takeTurn(byte actor, byte target, byte action) {
		if (guard5 != ConstantTable.seeds[5]) {
			return;
		}
		// -1 hides the menus while the actions animate.
		battleMenuState = -1;
		performAction(actor, target, action);
		commandCursor = 0;
		// A beaten enemy ends the battle before anyone else acts.
		if (stats[22] <= 0) {
			endBattle(0);
			return;
		}
		// The next member acts; after the last one still fighting (index extraMembers) the enemy
		// does.
		currentActor++;
		if (currentActor > extraMembers) {
			currentActor = 2;
		} else {
			targetIndex = currentActor;
		}
		if (currentActor == 2) {
			// Enemy turn
			performAction(2, randomInt(extraMembers + 1), randomInt(2) == 0 ? enemySkills[enemyId] : 0);
			// Member 0 falling loses the battle.
			if (stats[2] <= 0) {
				endBattle(1);
				return;
			}
			// Member 1 falling leaves member 0 fighting alone.
			if (stats[12] <= 0) {
				extraMembers = 0;
				revivePending = true;
			}
			currentActor = 0;
			targetIndex = 0;
		}
		battleMenuState = 0;
		targetIndex = currentActor;
	}

	/**
	 * Returns the item ids from..to in order: every id when all is true, otherwise only those
	 * held. E.g. 20 to 29 while holding 20 and 23 gives {20, 23}. It counts first so the array is
	 * exactly sized.
	 */
	private static byte[] collectItems(int from, int to, boolean all) {
		if (guard2 != ConstantTable.seeds[2]) {
			return null;
		}
		byte[] result;
		if (all) {
			result = new byte[to - from + 1];
			for (int i = result.length - 1; i >= 0; i--) {
				result[i] = (byte) (i + from);
			}
			return result;
		}
		byte count = 0;
		for (int i = from; i <= to; i++) {
			if (itemCounts[i] > 0) {
				count++;
			}
		}
		result = new byte[count];
		byte n = 0;
		for (int i = from; i <= to; i++) {
			if (itemCounts[i] > 0) {
				result[n] = (byte) i;
				n++;
			}
		}
		return result;
	}

	/**
	 * Repaints at once and then sleeps for the rest of millis, so each call lasts at least that
	 * long. The calling game thread is blocked meanwhile; key callbacks still store lastKey.
	 */
	private void waitFrame(int millis) {
		if (guard4 != ConstantTable.seeds[4]) {
			return;
		}
		long start = System.currentTimeMillis();
		repaint();
		serviceRepaints();
		long elapsed = System.currentTimeMillis() - start;
		if (elapsed < millis) {
			try {
				Thread.sleep(millis - elapsed);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Drops every battle frame and asks for garbage collection.
	 */
	private void releaseBattleImages() {
		if (guard4 != ConstantTable.seeds[4]) {
			return;
		}
		for (int i = 0; i < images.length; i++) {
			images[i] = null;
		}
		System.gc();
	}

	/**
	 * Runs the active event's commands from commandIndex, one further when advance is true, until
	 * one needs input or changes scene or chapter. Returns false when it pauses or leaves the
	 * chapter and true when the event finished or moved to another scene. A finished event with
	 * state 0 is set to -1 so triggerEvents skips it from then on; other states let it run again.
	 */
	private boolean runEvent(int sceneIndex, boolean advance) {
		if (guard3 != ConstantTable.seeds[3]) {
			return false;
		}
		if (advance) {
			commandIndex++;
		}
		while (commandIndex < scenes[sceneIndex].eventCommands[activeEvent].length) {
			byte cmd = scenes[sceneIndex].eventCommands[activeEvent][commandIndex];
			// Each command starts with dialogue on its first page.
			subCursor = 0;
			switch (scenes[sceneIndex].commandType[cmd]) {
				case 1:
					// Chapter finished
					if (chapter == 4) {
						returnToTitle();
						return false;
					}
					stepCount = -5;
					autoSaving = 1;
					waitFrame(300);
					saveGame((byte) (chapter + 101));
					autoSaving = 0;
					fadeLevel = 1;
					// fadeLevel 1 to 4 darkens the screen in four 100 ms steps.
					while (fadeLevel <= 4) {
						waitFrame(100);
						fadeLevel++;
					}
					fadeLevel = 0;
					screenState = 14;
					GameMap.sprites = null;
					fadeLevel = 4;
					while (fadeLevel >= 0) {
						waitFrame(100);
						fadeLevel--;
					}
					try {
						loadChapter((byte) (chapter + 1));
					} catch (IOException e) {
						screenState = 15;
					}
					repaint();
					return false;
				case 2:
					// Command 2 sets flag arg1 to whether arg2 is non-zero.
					flags[scenes[sceneIndex].commandArg1[cmd]] = scenes[sceneIndex].commandArg2[cmd] != 0;
					break;
				case 3:
					{
						// Move to another scene
						fadeLevel = 1;
						while (fadeLevel <= 4) {
							waitFrame(100);
							fadeLevel++;
						}
						fadeLevel = 0;
						stepCount = -5;
						// Arguments are target scene, x, y and facing; a negative x keeps the
						// scene's view, except scenes 1 and 2, which get fixed origins.
						byte previousScene = currentScene;
						currentScene = scenes[previousScene].commandArg1[cmd];
						playerX = scenes[previousScene].commandArg2[cmd];
						playerY = scenes[previousScene].commandArg3[cmd];
						settledX = playerX;
						settledY = playerY;
						facing = scenes[previousScene].commandArg4[cmd];
						mapEntered = true;
						prepareScene(currentScene);
						if (playerX >= 0) {
							scenes[currentScene].originX = playerX;
							scenes[currentScene].originY = playerY;
						} else if (currentScene == 1) {
							scenes[1].originX = 3;
							scenes[1].originY = 4;
						} else if (currentScene == 2) {
							scenes[2].originY = 5;
							scenes[2].originX = 5;
						}
						activeEvent = -1;
						// Entry events run only when the scene really changes.
						if (previousScene != currentScene) {
							triggerEvents();
						}
						fadeLevel = 0;
						waitFrame(200);
						mapEntered = false;
						return true;
					}
				case 4:
					{
						// Walk the player to a tile
						byte destX = scenes[sceneIndex].commandArg1[cmd];
						byte destY = scenes[sceneIndex].commandArg2[cmd];
						waitFrame(200);
						while (playerX != destX) {
							facing = (byte) (playerX > destX ? 1 : 5);
							// Steps by ±1 toward the target, x first and then y, each step showing
							// a mid-step and a settled frame for 200 ms.
							playerX += (destX - playerX) / Math.abs(destX - playerX);
							scenes[sceneIndex].originX = playerX;
							scenes[sceneIndex].originY = playerY;
							waitFrame(200);
							facing = (byte) (facing == 1 ? 0 : 4);
							settledX = playerX;
							waitFrame(200);
						}
						while (playerY != destY) {
							facing = (byte) (playerY > destY ? 3 : 7);
							playerY += (destY - playerY) / Math.abs(destY - playerY);
							scenes[sceneIndex].originX = playerX;
							scenes[sceneIndex].originY = playerY;
							waitFrame(200);
							facing = (byte) (facing == 3 ? 2 : 6);
							settledY = playerY;
							waitFrame(200);
						}
						break;
					}
				case 5:
					{
						// Pan the view to a tile, an NPC or the player
						byte destX = scenes[sceneIndex].commandArg1[cmd];
						byte destY = scenes[sceneIndex].commandArg2[cmd];
						// destX of -1 pans to object number destY, or to the player when destY is
						// -1 too.
						if (destX == -1) {
							if (destY != -1) {
								destX = scenes[sceneIndex].objectX[destY];
								destY = scenes[sceneIndex].objectY[destY];
							} else {
								destX = playerX;
								destY = playerY;
							}
						}
						// The view moves one tile per 200 ms, x first and then y.
						while (scenes[sceneIndex].originX > destX) {
							scenes[sceneIndex].originX--;
							waitFrame(200);
						}
						while (scenes[sceneIndex].originX < destX) {
							scenes[sceneIndex].originX++;
							waitFrame(200);
						}
						while (scenes[sceneIndex].originY > destY) {
							scenes[sceneIndex].originY--;
							waitFrame(200);
						}
						while (scenes[sceneIndex].originY < destY) {
							scenes[sceneIndex].originY++;
							waitFrame(200);
						}
						break;
					}
				// Types 6, 7 and 8 pause here; handleFieldKey resumes them with advance set after
				// fire or -6.
				case 6:
					subCursor = 0;
					waitFrame(200);
					return false;
				case 7:
					subCursor = 0;
					waitFrame(200);
					return false;
				case 8:
					subCursor = 0;
					waitFrame(200);
					return false;
				case 9:
					// Command 9 writes tile arg3 at column arg1, row arg2.
					scenes[sceneIndex].tiles[scenes[sceneIndex].commandArg1[cmd]][scenes[sceneIndex].commandArg2[cmd]] = scenes[sceneIndex].commandArg3[cmd];
					waitFrame(200);
					break;
				case 10:
					scenes[sceneIndex].objectSprite[scenes[sceneIndex].commandArg1[cmd]] = scenes[sceneIndex].commandArg2[cmd];
					cachedLayer = -1;
					waitFrame(200);
					break;
				case 11:
					scenes[sceneIndex].objectVisible[scenes[sceneIndex].commandArg1[cmd]] = scenes[sceneIndex].commandArg2[cmd];
					cachedLayer = -1;
					waitFrame(200);
					break;
				case 12:
					// A gift is skipped for ids 40 and above or when 99 are already held.
					if (scenes[sceneIndex].commandArg1[cmd] >= 40 || itemCounts[scenes[sceneIndex].commandArg1[cmd]] >= 99) {
						break;
					}
					itemCounts[scenes[sceneIndex].commandArg1[cmd]]++;
					break;
				case 13:
					// startBattle only sets the battle up and returns, so the loop goes on to the
					// next command.
					startBattle(scenes[sceneIndex].commandArg1[cmd], scenes[sceneIndex].commandArg2[cmd]);
					break;
				case 14:
					// Opens shop category arg1 and pauses; -7 in the shop resumes the event.
					menuState = 9;
					menuCursor = scenes[sceneIndex].commandArg1[cmd];
					listCursor = 0;
					return false;
				case 15:
					return false;
				case 17:
					// arg1 of 99 raises member 1 to member 0's level and sets its experience to
					// that level's threshold; any other arg1 adds arg2 to stats[arg1].
					if (scenes[sceneIndex].commandArg1[cmd] == 99) {
						while (stats[10] < stats[0]) {
							levelUp((byte) 1);
						}
						stats[31] = levelExp[stats[10]];
						break;
					}
					stats[scenes[sceneIndex].commandArg1[cmd]] += scenes[sceneIndex].commandArg2[cmd];
					break;
				case 18:
					facing = scenes[sceneIndex].commandArg1[cmd];
					break;
				case 19:
					questText = scenes[sceneIndex].text.substring(scenes[sceneIndex].textStart[scenes[sceneIndex].commandArg1[cmd]],
							scenes[sceneIndex].textEnd[scenes[sceneIndex].commandArg1[cmd]] + 1);
					break;
				case 20:
					learnedSkills[scenes[sceneIndex].commandArg1[cmd]] = 1;
					break;
				case 21:
					partySize = scenes[sceneIndex].commandArg1[cmd];
					break;
				default:
					break;
			}
			commandIndex++;
		}
		// States above 0 keep the event repeatable.
		if (scenes[sceneIndex].eventStates[activeEvent] == 0) {
			scenes[sceneIndex].eventStates[activeEvent] = -1;
		}
		activeEvent = -1;
		return true;
	}

	/**
	 * Writes the game to store ShengYuRMS. The marker is the chapter for a manual save or chapter
	 * + 101 for an autosave, and scene states go into record 3 only for markers under 100, since
	 * an autosave resumes at the start of a fresh chapter. Record store and stream errors are
	 * dropped.
	 */
	private void saveGame(byte marker) {
		if (guard3 != ConstantTable.seeds[3]) {
			return;
		}
		try {
			// Deleting first gives a new store, so the records get ids 1, 2 and 3 in the order
			// loadGame reads them.
			RecordStore.deleteRecordStore("ShengYuRMS");
		} catch (RecordStoreException e) {
		}
		try {
			RecordStore store = RecordStore.openRecordStore("ShengYuRMS", true);
			byte[] data = new byte[168];
			data[0] = marker;
			data[1] = currentScene;
			data[2] = playerX;
			data[3] = playerY;
			data[4] = partySize;
			data[5] = (byte) questText.getBytes().length;
			data[6] = (byte) (saveCounter / 100);
			data[7] = (byte) (saveCounter % 100);
			for (int i = 0; i < 20; i++) {
				// Base-100 split; values must stay under 12800 so the high part fits a signed
				// byte.
				data[8 + i * 2] = (byte) (stats[i] / 100);
				data[8 + i * 2 + 1] = (byte) (stats[i] % 100);
			}
			data[48] = (byte) (stats[30] / 100);
			data[49] = (byte) (stats[30] % 100);
			data[50] = (byte) (stats[31] / 100);
			data[51] = (byte) (stats[31] % 100);
			// Item 0, the empty slot, is not stored.
			for (int i = 1; i < 32; i++) {
				data[51 + i] = itemCounts[i];
			}
			for (int i = 0; i < 6; i++) {
				data[83 + i] = equipSlots[i];
			}
			for (int i = 0; i < 14; i++) {
				data[89 + i] = learnedSkills[i];
			}
			for (int i = 0; i < 64; i++) {
				data[103 + i] = (byte) (flags[i] ? 1 : 0);
			}
			data[167] = facing;
			// Layout: 0 marker, 1 scene, 2-3 position, 4 party size, 5 quest text length, 6-7
			// saveCounter, 8-47 stats 0-19, 48-51 experience, 52-82 items, 83-88 equipment, 89-102
			// skills, 103-166 flags, 167 facing.
			store.addRecord(data, 0, data.length);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(stream);
			out.writeUTF(questText);
			byte[] questData = stream.toByteArray();
			store.addRecord(questData, 0, questData.length);
			// The sole stream is reused, so it is cleared before the scene data.
			if (marker < 100) {
				stream.reset();
				for (int s = 0; s < sceneCount; s++) {
					for (byte row = 0; row < scenes[s].width; row++) {
						for (byte col = 0; col < scenes[s].height; col++) {
							out.writeByte(scenes[s].tiles[row][col]);
						}
					}
					out.write(scenes[s].objectSprite);
					out.write(scenes[s].objectVisible);
					out.write(scenes[s].eventStates);
				}
				out.writeBoolean(bonusUnlocked);
				byte[] sceneData = stream.toByteArray();
				store.addRecord(sceneData, 0, sceneData.length);
			}
			store.closeRecordStore();
		} catch (RecordStoreException e) {
		} catch (IOException e) {
		}
	}

	/**
	 * Fades out, then sets up a battle against enemy with the given sprite formation: copies the
	 * two packed entries into stats 20-29 from top byte to bottom, starting HP and MP at their
	 * maxima, resets the battle cursors and builds the battle images.
	 */
	private void startBattle(byte enemy, byte formation) {
		if (guard7 != ConstantTable.seeds[7]) {
			return;
		}
		fadeLevel = 1;
		while (fadeLevel <= 4) {
			waitFrame(100);
			fadeLevel++;
		}
		fadeLevel = 0;
		// 0 for a party of one, 1 for two.
		extraMembers = (byte) (partySize - 1);
		enemyId = enemy;
		enemyFormation = formation;
		stats[20] = (short) (enemyBaseStats[enemy] >> 24 & 0xff);
		stats[21] = (short) (enemyBaseStats[enemy] >> 16 & 0xff);
		stats[22] = stats[21];
		stats[23] = (short) (enemyBaseStats[enemy] >> 8 & 0xff);
		stats[24] = stats[23];
		stats[25] = (short) (enemyBaseStats[enemy] & 0xff);
		stats[26] = (short) (enemyCombatStats[enemy] >> 24 & 0xff);
		stats[27] = (short) (enemyCombatStats[enemy] >> 16 & 0xff);
		stats[28] = (short) (enemyCombatStats[enemy] >> 8 & 0xff);
		stats[29] = (short) (enemyCombatStats[enemy] & 0xff);
		cachedLayer = -1;
		screenState = 2;
		battleMenuState = 0;
		commandCursor = 0;
		effectFrame = 0;
		currentActor = 0;
		targetIndex = 0;
		loadBattleImages();
		// The chapter 1 formation 1 battle hands member 0 item 1 when the weapon slot is empty and
		// the bonus has not been won.
		if (chapter == 1 && enemyFormation == 1 && !bonusUnlocked && equipSlots[0] == 0) {
			equipSlots[0] = 1;
		}
		System.gc();
	}

	private void newGame() {
		if (guard0 != ConstantTable.seeds[0]) {
			return;
		}
		bonusUnlocked = false;
		resetGame();
		try {
			loadChapter((byte) 0);
		} catch (IOException e) {
			screenState = 15;
			repaint();
		}
	}

	/**
	 * Raises member by one level, up to 20, and grows stats by the ratio fibonacci[L-1] /
	 * fibonacci[L] over the new level L. Max HP grows from the larger of magic attack and defence
	 * for member 0, or attack and defence for member 1; max MP from magic attack or magic defence.
	 * HP and MP are refilled, attack and defence then grow from the new max HP, magic stats by max
	 * MP / L and agility by L.
	 */
	private static void levelUp(byte member) {
		if (guard2 != ConstantTable.seeds[2]) {
			return;
		}
		if (stats[member * 10] >= 20) {
			return;
		}
		stats[member * 10]++;
		if (member == 0) {
			// E.g. member 0 rising to 11 with magic attack 80: 89 × 80 × 3 / (144 × 11 × 2) =
			// 21360 / 3168 = 6, so max HP 200 becomes 206.
			stats[member * 10 + 1] += fibonacci[stats[member * 10] - 1] * Math.max(stats[member * 10 + 7], stats[member * 10 + 6]) * 3
					/ (fibonacci[stats[member * 10]] * stats[member * 10] * 2);
			stats[member * 10 + 3] += fibonacci[stats[member * 10] - 1] * Math.max(stats[member * 10 + 7], stats[member * 10 + 8]) * 3
					/ (fibonacci[stats[member * 10]] * stats[member * 10] * 2);
		} else {
			stats[member * 10 + 1] += fibonacci[stats[member * 10] - 1] * Math.max(stats[member * 10 + 5], stats[member * 10 + 6]) * 3
					/ (fibonacci[stats[member * 10]] * stats[member * 10] * 2);
			stats[member * 10 + 3] += fibonacci[stats[member * 10] - 1] * Math.max(stats[member * 10 + 7], stats[member * 10 + 8]) * 6
					/ (fibonacci[stats[member * 10]] * stats[member * 10] * 5);
		}
		stats[member * 10 + 2] = stats[member * 10 + 1];
		stats[member * 10 + 4] = stats[member * 10 + 3];
		// Continuing the example: 206 × 89 × 4 / (144 × 11 × 3) = 73336 / 4752 = 15 added to
		// attack and to defence.
		stats[member * 10 + 5] += stats[member * 10 + 1] * fibonacci[stats[member * 10] - 1] * 4 / (fibonacci[stats[member * 10]] * stats[member * 10] * 3);
		stats[member * 10 + 6] += stats[member * 10 + 1] * fibonacci[stats[member * 10] - 1] * 4 / (fibonacci[stats[member * 10]] * stats[member * 10] * 3);
		stats[member * 10 + 7] += stats[member * 10 + 3] / stats[member * 10];
		stats[member * 10 + 8] += stats[member * 10 + 3] / stats[member * 10];
		stats[member * 10 + 9] += stats[member * 10];
	}

	/**
	 * Unloads every frame of GameMap.sprites, then loads only those the scene uses: tile frames
	 * 0-6 found in the low three bits of each tile, and each object's sprite frame when it lies in
	 * range. From chapter 1 on it also builds the scene's battle background.
	 */
	private void prepareScene(int sceneIndex) {
		if (guard4 != ConstantTable.seeds[4]) {
			return;
		}
		GameMap scene = scenes[sceneIndex];
		byte[] usage = new byte[GameMap.sprites.getFrameCount()];
		for (byte t = 0; t < usage.length; t++) {
			GameMap.sprites.unloadImage(t);
		}
		boolean[] used = new boolean[8];
		for (byte row = 0; row < scene.width; row++) {
			for (byte col = 0; col < scene.height; col++) {
				// Only the low three bits of a tile select its sprite frame.
				used[scene.tiles[row][col] & 7] = true;
			}
		}
		for (byte t = 0; t < 7; t++) {
			if (used[t]) {
				GameMap.sprites.loadImage(t);
			}
		}
		for (byte n = 0; n < scene.objectCount; n++) {
			if (scene.objectSprite[n] < usage.length) {
				usage[scene.objectSprite[n]]++;
			}
		}
		for (byte t = 0; t < usage.length; t++) {
			if (usage[t] > 0) {
				GameMap.sprites.loadImage(t);
			}
		}
		if (chapter >= 1) {
			battleBackground = SpriteSheet.current.createFrameImage(scenes[sceneIndex].backgroundFrame);
		}
	}

	/**
	 * Null when the resource cannot be read.
	 */
	private static Image loadImage(String path) {
		if (guard7 != ConstantTable.seeds[7]) {
			return null;
		}
		try {
			return Image.createImage(path);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Turns one key code into an action and dispatches it by screenState. Returns false when there
	 * is nothing to do or the pause menu is open, which lets run() idle. Soft keys -6 and -7 and
	 * the no-key value pass through as they are; other codes go through getGameAction, and a
	 * failure there leaves action 0.
	 */
	private boolean processInput(int key) {
		if (guard7 != ConstantTable.seeds[7]) {
			return false;
		}
		// No key is handled only right after entering a map, so entry events fire without input.
		if (key == -1000 && !mapEntered) {
			return false;
		}
		fullRedraw = true;
		int action = 0;
		if (key != -1000 && key != -6 && key != -7) {
			try {
				action = getGameAction(key);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			action = key;
		}
		// keyIsUp is forced true except for direction keys on the bare field, so holding a key
		// repeats walking and nothing else.
		if (screenState != 1 || menuState != 0 || action != 2 && action != 5 && action != 1 && action != 6) {
			keyIsUp = true;
		}
		switch (screenState) {
			case 1:
				// Entering the field drops the splash image and resets the loading bar.
				splashImage = null;
				loadProgress = 0;
				sceneReady = 0;
				handleFieldKey(action);
				break;
			case 2:
				handleBattleKey(action);
				break;
			case 11:
				switch (action) {
					case -6:
					case 8:
						// Title rows: 0 new game, 1 load, 2 sound settings, 3 help, 4 about, 5
						// quit.
						switch (titleCursor) {
							case 0:
								playSound(0);
								newGame();
								break;
							case 1:
								loadGame();
								playSound(0);
								break;
							case 2:
								screenState = 16;
								break;
							case 3:
								screenState = 13;
								break;
							case 4:
								screenState = 55;
								break;
							case 5:
								quitRequested = true;
								break;
							default:
								break;
						}
						break;
					case 1:
						titleCursor--;
						// Row 1 is skipped in both directions when no save exists, and the cursor
						// wraps over 0-5.
						if (titleCursor == 1 && !hasRecordStore("ShengYuRMS")) {
							titleCursor--;
						}
						if (titleCursor == -1) {
							titleCursor = 5;
						}
						break;
					case 6:
						titleCursor++;
						if (titleCursor == 1 && !hasRecordStore("ShengYuRMS")) {
							titleCursor++;
						}
						if (titleCursor == 6) {
							titleCursor = 0;
						}
						break;
					default:
						break;
				}
				break;
			case 12:
				// Any input on the splash, including the synthetic key from run(), opens the
				// title.
				returnToTitle();
				break;
			case 13:
			case 55:
				switch (action) {
					case -7:
						pageIndex = 0;
						screenState = 11;
						break;
					case 1:
						if (pageIndex > 0) {
							pageIndex--;
						}
						break;
					case 6:
						if (pageIndex < pageCount - 1) {
							pageIndex++;
						}
						break;
					default:
						break;
				}
				break;
			case 15:
				if (action == -7) {
					returnToTitle();
				}
				break;
			case 16:
				switch (action) {
					case -7:
						screenState = 11;
						break;
					case -6:
					case 8:
						soundOn = !soundOn;
						if (soundOn) {
							playSound(0);
						} else {
							stopSounds();
						}
						saveSoundSetting();
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
		// Every handled key takes at least 200 ms, which also paces walking.
		waitFrame(200);
		if (keyIsUp) {
			lastKey = -1000;
		}
		// With the pause menu open run() animates it instead of sleeping.
		if (screenState == 1 && menuState == 1) {
			return false;
		}
		return true;
	}

	/**
	 * Draws a track line and a thumb whose length is visible / (before + after + visible) of
	 * height and whose offset is before / (before + after) of the free space. E.g. height 60, 10
	 * entries, 3 visible, first 2: thumb 18, offset 42 × 2 / 7 = 12. Callers draw it only when
	 * entries exceed the visible rows.
	 */
	private static void drawScrollBar(Graphics graphics, int x, int y, int width, int height, int before, int after, int visible) {
		if (guard7 != ConstantTable.seeds[7]) {
			return;
		}
		int thumb = height * visible / (before + after + visible);
		graphics.setColor(10608633);
		graphics.drawLine(x + (width >> 1), y, x + (width >> 1), y + height);
		int offset = (height - thumb) * before / (before + after);
		graphics.setColor(9519360);
		graphics.fillRect(x, y + offset, width, thumb);
	}

	/**
	 * Paints the battle: background, enemy, spell effect and member 0, then either the result box,
	 * the floating number, or the HUD with any skill or item list. While painting a list it also
	 * clamps battleListCursor and stores the chosen action in battleSelection, which
	 * handleBattleKey reads.
	 */
	private void drawBattle(Graphics graphics) {
		if (guard7 != ConstantTable.seeds[7]) {
			return;
		}
		int enemyX = 38;
		int enemyY = 114;
		if (enemyLunge == 1) {
			enemyX -= 48;
			enemyY -= 74;
		}
		int enemyFrame = enemyFormation;
		// During an action the enemy frame advances by its pose.
		if (battleMenuState < 0) {
			enemyFrame += actorPoses[2];
		}
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.drawImage(battleBackground, 0 + shakeOffset, 61, 20);
		// Each paint flips the shake offset until shakeFrames runs out.
		if (shakeFrames > 0) {
			shakeOffset = -shakeOffset;
			shakeFrames--;
		} else {
			shakeOffset = 0;
		}
		// The idle enemy is drawn before the members and the acting enemy after, so its attack
		// pose is on top.
		if (stats[22] > 0 && actorPoses[2] == 0) {
			enemySheet.drawImageFrame(images[9], graphics, enemyFrame, enemyX + shakeOffset, enemyY, 20);
		}
		if (effectFrame > 0) {
			charSheet.drawImageFrame(images[effectFrame - 2], graphics, effectFrame, 38 + shakeOffset, 114, 20);
		}
		charSheet.drawImageFrame(images[actorPoses[0] + 10], graphics, actorPoses[0] + 9, 154 + shakeOffset, 134, 20);
		if (stats[22] > 0 && actorPoses[2] > 0) {
			enemySheet.drawImageFrame(images[16], graphics, enemyFrame, enemyX + shakeOffset, enemyY, 20);
		}
		if (battleMenuState == 4) {
			graphics.drawImage(frame7Image, 120, 44, 17);
			graphics.setColor(7297864);
			graphics.drawString(battleResult == 0 ? "\u6218\u6597\u80dc\u5229"
					: battleResult == 1 ? "\u6218\u6597\u5931\u8d25" : "\u8131\u79bb\u6218\u6597", 120, 50, 17);
			if (battleResult == 0) {
				for (byte n = 0; n < resultLineCount; n++) {
					graphics.drawString(resultLines[n], 120, 50 + font.getHeight() + 4 + (font.getHeight() + 1) * n, 17);
				}
				return;
			}
			return;
		}
		if (battleMenuState < 0) {
			// Shows the attacked member's HUD, or the acting member's when the enemy is hit.
			if (attackTarget < 2) {
				drawBattleHud(graphics, attackTarget, -1);
			} else {
				drawBattleHud(graphics, currentActor, -1);
			}
			if (damageSlot >= 0) {
				int textX;
				int textY;
				// Slots 0-2 show at member 0, 3-5 at member 1 and 6 and up at the enemy.
				if (damageSlot < 3) {
					textX = 168;
					textY = 129;
				} else if (damageSlot < 6) {
					textX = 120;
					textY = 55;
				} else {
					textX = 52;
					textY = 109;
				}
				graphics.setColor(255, 255, 255);
				String text;
				// Zero in a damage slot shows a fixed miss text instead of 0.
				if (damageValue == 0 && damageSlot % 3 == 0) {
					text = "\u5931\u8bef";
				} else {
					text = String.valueOf(damageValue);
				}
				// Four offset copies form an outline behind the coloured number.
				graphics.drawString(text, textX - 1, textY, 17);
				graphics.drawString(text, textX, textY - 1, 17);
				graphics.drawString(text, textX + 1, textY, 17);
				graphics.drawString(text, textX, textY + 1, 17);
				graphics.setColor(damageColors[damageSlot % 3]);
				graphics.drawString(text, textX, textY, 17);
			}
		} else {
			drawBattleHud(graphics, targetIndex, commandCursor);
			if (battleMenuState == 1 || battleMenuState == 2) {
				byte count = 0;
				byte[] entries;
				byte entryCount;
				String[] entryNames;
				byte[] entryValues;
				if (battleMenuState == 1) {
					// Member 0 lists known skills 1-6, member 1 skills 7-13, each with its cost.
					if (currentActor == 0) {
						for (byte s = 1; s <= 6; s++) {
							if (learnedSkills[s] == 1) {
								count++;
							}
						}
						entries = new byte[count];
						entryCount = 0;
						for (byte s = 1; s <= 6; s++) {
							if (learnedSkills[s] == 1) {
								entries[entryCount] = s;
								entryCount++;
							}
						}
					} else {
						for (byte s = 7; s <= 13; s++) {
							if (learnedSkills[s] == 1) {
								count++;
							}
						}
						entries = new byte[count];
						entryCount = 0;
						for (byte s = 7; s <= 13; s++) {
							if (learnedSkills[s] == 1) {
								entries[entryCount] = s;
								entryCount++;
							}
						}
					}
					entryNames = new String[entryCount];
					entryValues = new byte[entryCount];
					for (byte n = 0; n < entryCount; n++) {
						entryNames[n] = skillNames[entries[n]];
						entryValues[n] = skillCosts[entries[n]];
					}
				} else {
					entries = collectItems(20, 29, false);
					entryCount = (byte) entries.length;
					entryNames = new String[entryCount];
					entryValues = new byte[entryCount];
					for (byte n = 0; n < entryCount; n++) {
						entryNames[n] = itemNames[entries[n]];
						entryValues[n] = itemCounts[entries[n]];
					}
				}
				graphics.drawImage(frame1Image, 240 - panelWidth >> 1, 320 - panelHeight >> 1, 20);
				if (battleMenuState == 1) {
					drawOutlinedText("\u6b66\u5668", -1, (320 - panelHeight >> 1) + 8, 13222820, 7297864, 20, graphics);
				} else {
					drawOutlinedText("\u7269\u54c1", -1, (320 - panelHeight >> 1) + 8, 13222820, 7297864, 20, graphics);
				}
				if (entryCount != 0) {
					if (battleListCursor < 0) {
						battleListCursor = 0;
					}
					if (battleListCursor >= entryCount) {
						battleListCursor = (byte) (entryCount - 1);
					}
					// The clamped entry becomes the selection, negated for items.
					battleSelection = entries[battleListCursor];
					if (battleMenuState == 2) {
						battleSelection = (byte) -battleSelection;
					}
					// Rows fit 116 pixels at font height + 2; the window starts one row above the
					// cursor where room allows.
					int visible = 116 / (font.getHeight() + 2);
					byte first = (byte) (battleListCursor - 1);
					if (first > entryCount - visible) {
						first = (byte) (entryCount - visible);
					}
					if (first < 0) {
						first = 0;
					}
					drawHighlight(graphics, (240 - panelWidth >> 1) + 7,
							(battleListCursor - first) * (font.getHeight() + 2) + (320 - panelHeight >> 1) + 26,
							(240 - panelWidth >> 1) + panelWidth - 10,
							(battleListCursor - first) * (font.getHeight() + 2) + (320 - panelHeight >> 1) + 26 + font.getHeight());
					for (byte row = 0; row < visible && first + row < entryCount; row++) {
						graphics.setColor(first + row == battleListCursor ? 0 : 7297864);
						// Skills costing more than the member's MP are greyed.
						if (battleMenuState == 1 && skillCosts[entries[first + row]] > stats[4 + currentActor * 10]) {
							graphics.setColor(7368816);
						}
						graphics.drawString(entryNames[first + row], (240 - panelWidth >> 1) + 9,
								row * (font.getHeight() + 2) + (320 - panelHeight >> 1) + 27, 20);
						graphics.drawString(String.valueOf(entryValues[first + row]), (240 - panelWidth >> 1) + panelWidth - 20,
								row * (font.getHeight() + 2) + (320 - panelHeight >> 1) + 27, 24);
						// A small arrow marks the selected item row.
						if (battleMenuState == 2 && first + row == battleListCursor) {
							graphics.drawLine((240 - panelWidth >> 1) + panelWidth - 50,
									row * (font.getHeight() + 2) + (320 - panelHeight >> 1) + (font.getHeight() >> 1) - 1 + 24,
									(240 - panelWidth >> 1) + panelWidth - 50,
									row * (font.getHeight() + 2) + (320 - panelHeight >> 1) + (font.getHeight() >> 1) - 1 + 28);
							graphics.drawLine((240 - panelWidth >> 1) + panelWidth - 49,
									row * (font.getHeight() + 2) + (320 - panelHeight >> 1) + (font.getHeight() >> 1) - 1 + 25,
									(240 - panelWidth >> 1) + panelWidth - 49,
									row * (font.getHeight() + 2) + (320 - panelHeight >> 1) + (font.getHeight() >> 1) - 1 + 27);
							graphics.drawLine((240 - panelWidth >> 1) + panelWidth - 48,
									row * (font.getHeight() + 2) + (320 - panelHeight >> 1) + (font.getHeight() >> 1) - 1 + 26,
									(240 - panelWidth >> 1) + panelWidth - 48,
									row * (font.getHeight() + 2) + (320 - panelHeight >> 1) + (font.getHeight() >> 1) - 1 + 26);
						}
					}
					// The scroll bar appears only when there are more entries than rows.
					if (entryCount > visible) {
						drawScrollBar(graphics, (240 - panelWidth >> 1) + panelWidth - 10, (320 - panelHeight >> 1) + 30, 3,
								(font.getHeight() + 2) * visible, first, entryCount - first - visible, visible);
					}
				} else {
					graphics.setColor(4274466);
					graphics.drawString("\u65e0", (240 - panelWidth >> 1) + (panelWidth >> 1), (320 - panelHeight >> 1) + (panelHeight >> 1), 17);
				}
			}
		}
		if (lowManaNotice) {
			drawNotice(graphics, "\u6cd5\u529b\u4e0d\u8db3");
		}
		System.gc();
	}

	/**
	 * Draws the HUD: enemy HP bar and numbers, enemy portrait, member's HP and MP bars and
	 * numbers, the four command icons and, when cursor is not negative, the blinking cursor.
	 */
	private void drawBattleHud(Graphics graphics, int member, int cursor) {
		if (guard6 != ConstantTable.seeds[6]) {
			return;
		}
		graphics.drawImage(images[0], 0, 251, 20);
		graphics.drawImage(images[1], 183, 249, 20);
		// shownFormation updates only while the enemy stands idle.
		if (stats[22] > 0 && actorPoses[2] == 0) {
			shownFormation = enemyFormation;
		}
		graphics.setColor(16777215);
		graphics.drawRect(33, 33, 51, 4);
		if (stats[22] > 0) {
			graphics.setColor(65280);
			// The enemy bar is 50 pixels at full HP, e.g. 30 of 120 HP draws 12.
			graphics.drawLine(34, 35, 34 + stats[22] * 50 / stats[21], 35);
		}
		// The portrait is clipped to a 23x23 window and shifted per chapter and formation.
		graphics.setClip(5, 18, 23, 23);
		graphics.drawImage(images[9], 5 + portraitOffsets[chapter][(shownFormation - 1) * 2],
				18 + portraitOffsets[chapter][(shownFormation - 1) * 2 + 1], 20);
		graphics.setClip(0, 16, 54, 27);
		graphics.drawImage(frame2Image, 0, 16, 20);
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(images[3], 94, 23, 20);
		drawFraction(stats[22], stats[21], 106, 23, graphics);
		graphics.setColor(16777215);
		graphics.drawLine(34, 25, 84, 25);
		graphics.drawLine(89, 33, 139, 33);
		graphics.drawLine(84, 25, 89, 33);
		graphics.drawImage(images[4], 0, 230, 20);
		graphics.drawImage(images[3], 0, 210, 20);
		drawFraction(stats[member * 10 + 2], stats[member * 10 + 1], 8, 210, graphics);
		if (stats[member * 10 + 2] > 0) {
			graphics.setColor(16711680);
			// Member bars are 98 pixels long at full HP or MP.
			graphics.drawLine(0, 222, stats[member * 10 + 2] * 98 / stats[member * 10 + 1], 222);
		}
		if (stats[member * 10 + 4] > 0) {
			graphics.setColor(255);
			graphics.drawLine(0, 242, stats[member * 10 + 4] * 98 / stats[member * 10 + 3], 242);
		}
		graphics.setColor(16777215);
		graphics.drawRect(-1, 220, 100, 4);
		graphics.drawRect(-1, 240, 100, 4);
		drawFraction(stats[member * 10 + 4], stats[member * 10 + 3], 8, 230, graphics);
		for (int n = 0; n <= 3; n++) {
			// & 0xff keeps each position in 0-255.
			graphics.drawImage(images[5 + n], iconX[n] & 0xff, iconY[n], 20);
		}
		// The cursor shows on every other paint, since blink flips below.
		if (cursor >= 0 && blink) {
			graphics.drawImage(images[2], (cursorX[cursor] & 0xff) - 5, cursorY[cursor], 20);
		}
		blink = !blink;
	}

	/**
	 * Draws a rounded panel with four border rings and two highlight lines over the middle half of
	 * top and bottom; clear first blacks out the area.
	 */
	private static void drawPanel(Graphics graphics, int left, int top, int right, int bottom, boolean clear) {
		if (guard6 != ConstantTable.seeds[6]) {
			return;
		}
		if (clear) {
			graphics.setColor(0);
			graphics.fillRect(left, top, right - left + 1, bottom - top);
		}
		graphics.setColor(16314600);
		graphics.fillRoundRect(left, top, right - left, bottom - top, 3, 3);
		graphics.setColor(550960);
		graphics.drawRoundRect(left, top, right - left, bottom - top, 3, 3);
		graphics.setColor(15903242);
		graphics.drawRoundRect(left + 1, top + 1, right - left - 2, bottom - top - 2, 3, 3);
		graphics.setColor(11498064);
		graphics.drawRoundRect(left + 2, top + 2, right - left - 4, bottom - top - 4, 3, 3);
		graphics.setColor(1318981);
		graphics.drawRoundRect(left + 3, top + 3, right - left - 6, bottom - top - 6, 3, 3);
		graphics.setColor(16569940);
		graphics.drawLine(left + (right - left >> 2), top + 1, right - (right - left >> 2), top + 1);
		graphics.drawLine(left + (right - left >> 2), bottom - 1, right - (right - left >> 2), bottom - 1);
	}

	/**
	 * Full-screen error panel with any errorLines and a back label.
	 */
	private void drawError(Graphics graphics) {
		if (guard0 != ConstantTable.seeds[0]) {
			return;
		}
		drawPanel(graphics, 0, 0, 238, 318, true);
		graphics.setColor(4274466);
		graphics.drawString("\u51fa\u9519\u4e86", 120, 9, 17);
		if (errorLines != null) {
			for (int i = 0; i < errorLines.length; i++) {
				graphics.drawString(errorLines[i], 9, 26 + i * lineHeight, 20);
			}
		}
		graphics.setColor(7297864);
		graphics.drawString("\u8fd4\u56de", 237, 317, 40);
	}

	/**
	 * Draws member's header and the names of the items in that member's three slots beside their
	 * icons.
	 */
	private void drawEquipment(Graphics graphics, int member) {
		if (guard3 != ConstantTable.seeds[3]) {
			return;
		}
		drawMemberHeader(graphics, member);
		drawOutlinedText("\u88c5\u5907", 70, 8, 13222820, 7297864, 20, graphics);
		// Moves the origin to the panel's corner, offset up and left.
		graphics.translate((240 - panelWidth >> 1) - 28, (320 - panelHeight >> 1) - 52);
		charSheet.drawFrame(graphics, 20, 3, 42);
		charSheet.drawFrame(graphics, 21, 3, 67);
		charSheet.drawFrame(graphics, 22, 3, 92);
		graphics.setColor(7297864);
		graphics.drawString("\u6b66\u5668\uff1a", 28, 44, 20);
		graphics.drawString("\u670d\u88c5\uff1a", 28, 69, 20);
		graphics.drawString("\u9970\u54c1\uff1a", 28, 94, 20);
		graphics.setColor(7297864);
		int labelWidth = font.stringWidth("\u6b66\u5668\uff1a") + 3;
		graphics.drawString(itemNames[equipSlots[0 + member * 3]], 28 + labelWidth, 44, 20);
		graphics.drawString(itemNames[equipSlots[1 + member * 3]], 28 + labelWidth, 69, 20);
		graphics.drawString(itemNames[equipSlots[2 + member * 3]], 28 + labelWidth, 94, 20);
		graphics.translate(0, 0);
	}

	/**
	 * Draws the inventory (category below 0, with the ItemBar tabs) or a shop list, with name and
	 * count, or name, count and price, per row, the cursor row highlighted and a scroll bar when
	 * needed.
	 */
	private void drawItemList(Graphics graphics, int category) {
		if (guard1 != ConstantTable.seeds[1]) {
			return;
		}
		graphics.translate(240 - panelWidth >> 1, 320 - panelHeight >> 1);
		if (category < 0) {
			ItemBar.paint(graphics, false);
		} else {
			// Shops 0-3 list every id of their range whether held or not; the sell list (4) only
			// held items.
			listItems = collectItems(categoryStart[category], categoryEnd[category] - 1, category < 4);
			drawPanel(graphics, 0, 0, panelWidth - 1, panelWidth - 1, false);
			graphics.setColor(16494867);
			graphics.drawLine(1, lineHeight + 8, panelWidth - 1, lineHeight + 8);
			graphics.setColor(4274466);
			graphics.drawString(shopTitles[category], 1, 6, 20);
		}
		// The window starts one row above the cursor, pulled back so the last rows fill it.
		int first = listCursor - 1;
		int areaHeight = panelHeight - 38;
		// Rows that fit the list area, one fewer when the area divides evenly by the line height.
		int visible = 82 / lineHeight;
		if (areaHeight % lineHeight == 0) {
			visible--;
		}
		if (listItems.length != 0) {
			if (first + visible > listItems.length) {
				first = listItems.length - visible;
			}
			if (first < 0) {
				first = 0;
			}
			for (int row = 0; row < visible; row++) {
				// Rows are 20 pixels apart from y 46.
				int rowY = 46 + row * 20;
				if (first + row >= listItems.length) {
					break;
				}
				if (first + row == listCursor) {
					drawHighlight(graphics, 12, 44 + row * 20, panelWidth - 16, 44 + row * 20 + lineHeight + 3);
				}
				graphics.setColor(first + row == listCursor ? 0 : 4274466);
				if (first + row == listCursor && category >= 0) {
					graphics.drawLine(panelWidth - 19, rowY + 4, panelWidth - 19, rowY + 8);
					graphics.drawLine(panelWidth - 18, rowY + 5, panelWidth - 18, rowY + 7);
					graphics.drawLine(panelWidth - 17, rowY + 6, panelWidth - 17, rowY + 6);
				}
				if (category < 0) {
					graphics.drawString(itemNames[listItems[first + row]], 14, rowY, 20);
					graphics.drawString(Integer.toString(itemCounts[listItems[first + row]]), panelWidth - 32, rowY, 20);
				} else {
					graphics.drawString(itemNames[listItems[first + row]] + " (" + itemCounts[listItems[first + row]] + ")",
							14, rowY, 20);
					// The sell list shows half the price
					graphics.drawString(Integer.toString(category == 4 ? itemPrices[listItems[first + row]] >> 1
							: itemPrices[listItems[first + row]]), panelWidth - 32, rowY, 24);
				}
			}
		} else {
			graphics.setColor(4274466);
			graphics.drawString("\u7a7a", panelWidth >> 1, 50, 17);
		}
		if (listItems.length > visible) {
			drawScrollBar(graphics, panelWidth - 14, 45, 3, areaHeight - 30, first, listItems.length - first - visible, visible);
		}
	}

	/**
	 * Draws an item's name, count and wrapped description in the panel; in equip mode with two
	 * members it adds a member chooser marked by subCursor.
	 */
	private static void drawItemDetail(Graphics graphics, boolean equipMode, byte item, int category) {
		if (guard5 != ConstantTable.seeds[5]) {
			return;
		}
		graphics.translate(240 - panelWidth >> 1, 320 - panelHeight >> 1);
		// Category -1 is derived from the id ranges 1-8, 9-14, 15-19 and 20 up.
		if (category == -1) {
			if (item < 9) {
				category = 0;
			} else if (item < 15) {
				category = 1;
			} else if (item < 20) {
				category = 2;
			} else {
				category = 3;
			}
		}
		graphics.drawImage(frame1Image, 0, 0, 20);
		drawOutlinedText("\u8bf4\u660e", 70, 8, 13222820, 7297864, 20, graphics);
		int rowHeight = lineHeight + 1;
		int charWidth = font.charWidth('\u52c7');
		int boxWidth = charWidth * 3 + 10;
		// The chooser's title reads differently for consumables (category 3).
		if (equipMode && partySize != 1) {
			graphics.setColor(16494867);
			graphics.drawRect(74, 6, boxWidth, lineHeight * 3 + 7);
			graphics.drawRect(74, 6, boxWidth, lineHeight + 3);
			graphics.drawString(category == 3 ? "\u4f7f \u7528" : "\u88c5 \u5907", 74 + (boxWidth >> 1), 8, 17);
			int rowY = 6 + lineHeight + 3 + subCursor * (lineHeight + 2);
			drawHighlight(graphics, 76, rowY + 2, 74 + boxWidth - 2, rowY + lineHeight + 2);
			graphics.setColor(subCursor == 0 ? 7297864 : 4274466);
			graphics.drawString("\u9f99", 74 + (boxWidth >> 1), 6 + lineHeight + 5, 17);
			graphics.setColor(subCursor == 1 ? 7297864 : 4274466);
			graphics.drawString("\u5fae\u91d1", 74 + (boxWidth >> 1), 6 + (lineHeight << 1) + 6, 17);
		}
		graphics.setColor(7297864);
		// The category icon appears only when glyphs are narrower than 14 pixels; otherwise the
		// name starts at the left edge.
		if (charWidth < 14) {
			charSheet.drawFrame(graphics, category + 20, 7, 32);
			graphics.drawString(itemNames[item], 26, 32, 20);
		} else {
			graphics.drawString(itemNames[item], 7, 32, 20);
		}
		graphics.setColor(4274466);
		graphics.drawString((equipMode ? "\u6570\u91cf:" : "\u62e5\u6709\u6570\u91cf:") + String.valueOf(itemCounts[item]),
				7, 32 + rowHeight, 20);
		// Wrapped to the panel width less 8 pixels.
		String[] lines = wrapText(itemDescriptions[item], panelWidth - 8, font, '\n');
		for (int n = 0; n < lines.length; n++) {
			graphics.drawString(lines[n], 7, n * lineHeight + 70, 20);
		}
	}

	/**
	 * Draws up to three digits from the numberImage strip starting at cell position, dropping
	 * leading zeros. Each glyph is 4 pixels wide on a 5-pixel pitch: a one-cell clip with the
	 * strip shifted left by 4 × digit. Returns the cells used, e.g. 3 for 105 and 1 for 7.
	 */
	private int drawDigits(Graphics graphics, int hundreds, int tens, int ones, int position, int x, int y) {
		if (guard3 != ConstantTable.seeds[3]) {
			return 0;
		}
		if (hundreds > 0) {
			graphics.setClip(x + 5 * position, y, 4, 6);
			graphics.drawImage(numberImage, x + 5 * position - 4 * hundreds, y, 20);
			graphics.setClip(x + 5 * (position + 1), y, 4, 6);
			graphics.drawImage(numberImage, x + 5 * (position + 1) - 4 * tens, y, 20);
			graphics.setClip(x + 5 * (position + 2), y, 4, 6);
			graphics.drawImage(numberImage, x + 5 * (position + 2) - 4 * ones, y, 20);
			return 3;
		}
		if (tens > 0) {
			graphics.setClip(x + 5 * position, y, 4, 6);
			graphics.drawImage(numberImage, x + 5 * position - 4 * tens, y, 20);
			graphics.setClip(x + 5 * (position + 1), y, 4, 6);
			graphics.drawImage(numberImage, x + 5 * (position + 1) - 4 * ones, y, 20);
			return 2;
		}
		graphics.setClip(x + 5 * position, y, 4, 6);
		graphics.drawImage(numberImage, x + 5 * position - 4 * ones, y, 20);
		return 1;
	}

	/**
	 * loadProgress grows by 5 per paint and sets the fill width. The field opens when loading has
	 * finished and the bar stands at 130 or more, from the 26th paint on.
	 */
	private void drawLoading(Graphics graphics) {
		if (guard3 != ConstantTable.seeds[3]) {
			return;
		}
		// The background image is loaded again when it was freed.
		if (splashImage == null) {
			splashImage = loadImage("/m.png");
		}
		graphics.drawImage(splashImage, 0, 0, 0);
		graphics.setColor(16711680);
		graphics.drawString("\u7b2c" + (chapter + 1) + "\u7ae0", 120, 160, 17);
		graphics.drawString("\u8bfb\u53d6\u4e2d", 120, 180, 17);
		graphics.drawImage(loadingBarImage, 42, 280, 20);
		// The fill is clipped to loadProgress pixels.
		graphics.setClip(56, 283, loadProgress, 188);
		graphics.drawImage(loadingFillImage, 56, 283, 20);
		graphics.setClip(0, 0, 240, 320);
		if (sceneReady == 1 && loadProgress >= 130) {
			screenState = 1;
		}
		loadProgress += 5;
	}

	/**
	 * Draws the skill list of member menuCursor: MP, three rows of (panelHeight − 70) / 3 = 26
	 * pixels, greyed where the member cannot pay, and a scroll bar when there are more than three.
	 */
	private void drawSkillList(Graphics graphics) {
		if (guard1 != ConstantTable.seeds[1]) {
			return;
		}
		graphics.translate(240 - panelWidth >> 1, 320 - panelHeight >> 1);
		graphics.drawImage(frame1Image, 0, 0, 20);
		drawOutlinedText("\u6cd5\u672f", 70, 8, 13222820, 7297864, 20, graphics);
		charSheet.drawFrameAt(graphics, menuCursor == 0 ? 8 : 18, 5, 8, 20, false);
		graphics.setColor(7297864);
		graphics.drawString("\u7075:" + stats[menuCursor * 10 + 4] + '/' + stats[menuCursor * 10 + 3], 62, 36, 20);
		int length = skillList.length;
		int first = listCursor - 1;
		int areaHeight = panelHeight - 70;
		int rowHeight = areaHeight / 3;
		// The window starts one row above the cursor and keeps three rows filled.
		if (first > length - 3) {
			first = length - 3;
		}
		if (first < 0) {
			first = 0;
		}
		int highlightY = (listCursor - first) * rowHeight + 67;
		drawHighlight(graphics, 10, highlightY, panelWidth - 14, highlightY + rowHeight - 1);
		for (byte row = 0; row < 3 && first + row < length; row++) {
			if (skillCosts[skillList[first + row]] > stats[4 + menuCursor * 10]) {
				graphics.setColor(7237230);
			} else if (first + row == listCursor) {
				graphics.setColor(0);
			} else {
				graphics.setColor(7297864);
			}
			graphics.drawString(skillNames[skillList[first + row]], 14, row * rowHeight + 70, 20);
			graphics.drawString(Integer.toString(skillCosts[skillList[first + row]]), panelWidth - 20, row * rowHeight + 70, 24);
		}
		if (length > 3) {
			drawScrollBar(graphics, panelWidth - 10, 64, 3, areaHeight - 6, first, length - first - 3, 3);
		}
	}

	/**
	 * Previews the heal picked in menuState 7 with the same twentieths as handleFieldKey, showing
	 * current and new HP for both members.
	 */
	private static void drawHealTarget(Graphics graphics) {
		if (guard1 != ConstantTable.seeds[1]) {
			return;
		}
		graphics.translate(240 - panelWidth >> 1, 320 - panelHeight >> 1);
		drawPanel(graphics, -7, 30, panelWidth + 7, panelHeight - 30, true);
		graphics.setColor(4274466);
		graphics.drawString("\u6cd5\u672f", 15, 40, 20);
		graphics.setColor(7297864);
		graphics.drawString(skillNames[selectedEntry], 60, 40, 20);
		int percent = 0;
		if (selectedEntry == 10) {
			percent = 4;
		}
		if (selectedEntry == 11) {
			percent = 16;
		}
		if (selectedEntry == 12) {
			percent = 7;
		}
		if (selectedEntry == 13) {
			percent = 12;
		}
		short hp0 = (short) (stats[2] + stats[1] * percent / 20);
		short hp1 = (short) (stats[12] + stats[11] * percent / 20);
		if (hp0 > stats[1]) {
			hp0 = stats[1];
		}
		if (hp1 > stats[11]) {
			hp1 = stats[11];
		}
		int rowHeight = lineHeight + 4;
		// Single-target heals 10 and 11 highlight the chosen row; group heals highlight both.
		if (selectedEntry <= 11) {
			int rowY = 57 + healTarget * rowHeight;
			drawHighlight(graphics, -2, rowY, panelWidth + 2, rowY + lineHeight + 5);
			graphics.setColor(healTarget == 0 ? 7297864 : 4274466);
			graphics.drawString("\u9f99 \u547d: " + stats[2] + "->" + hp0, 2, 60, 20);
			graphics.setColor(healTarget == 1 ? 7297864 : 4274466);
			graphics.drawString("\u5fae\u91d1 \u547d: " + stats[12] + "->" + hp1, 2, 60 + rowHeight, 20);
			return;
		}
		drawHighlight(graphics, -2, 57, panelWidth + 2, 72 + rowHeight);
		graphics.setColor(7297864);
		graphics.drawString("\u9f99 \u547d:" + stats[2] + "->" + hp0, 2, 60, 20);
		graphics.drawString("\u5fae\u91d1 \u547d:" + stats[12] + "->" + hp1, 2, 60 + rowHeight, 20);
	}

	/**
	 * Draws the map unless hideMap is set, then the overlay for menuState.
	 */
	private void drawField(Graphics graphics) {
		if (guard0 != ConstantTable.seeds[0]) {
			return;
		}
		if (!hideMap) {
			scenes[currentScene].draw(graphics, facing, playerX, playerY);
		}
		switch (menuState) {
			case 0:
				if (autoSaving == 1) {
					drawNotice(graphics, "\u81ea\u52a8\u5b58\u76d8\u4e2d...");
				}
				break;
			case 1:
				if (menuCursor == -1) {
					drawNotice(graphics, "\u5b58\u76d8\u4e2d\u8bf7\u7a0d\u5019");
					break;
				}
				if (menuCursor == -2) {
					drawNotice(graphics, "\u5b58\u76d8\u5b8c\u6bd5");
					break;
				}
				graphics.drawImage(frame5Image, 120, 160, 3);
				for (int n = 0; n < 4; n++) {
					// Each pause row is cut from pauseMenuImage, using row 4 for the sound row
					// when sound is off, and the selected row taken from 63 pixels to the right.
					int imageRow = n == 2 && !soundOn ? 4 : n;
					graphics.setClip(102, 124 + n * 21, 63, 13);
					graphics.drawImage(pauseMenuImage, 102 - (n == menuCursor ? 63 : 0), 124 + n * 21 - imageRow * 13, 20);
				}
				graphics.setClip(72, 110 + menuCursor * 21, 28, 40);
				// The candle beside the selected row alternates two frames each paint.
				graphics.drawImage(candleImage, 72 - (candleToggle ? 0 : 28), 110 + menuCursor * 21, 20);
				candleToggle = !candleToggle;
				graphics.setClip(0, 0, 240, 320);
				break;
			case 2:
				graphics.drawImage(frame3Image, 120, 160, 3);
				drawMenu(graphics,
						new String[]{"\u5c5e\u6027", "\u7269\u54c1", "\u88c5\u5907", "\u6cd5\u672f", "\u4efb\u52a1"},
						menuCursor, 120, 160);
				break;
			case 3:
				drawStatus(graphics, menuCursor);
				break;
			case 4:
				drawItemList(graphics, -1);
				break;
			case 5:
				drawItemDetail(graphics, true, selectedEntry, ItemBar.selectedIndex);
				break;
			case 6:
				drawSkillList(graphics);
				break;
			case 7:
				drawHealTarget(graphics);
				break;
			case 8:
				drawNotice(graphics, questText);
				break;
			case 9:
				// The shop draws the map again under its list.
				scenes[currentScene].draw(graphics, facing, playerX, playerY);
				drawItemList(graphics, menuCursor);
				break;
			case 10:
				drawItemDetail(graphics, false, detailItem, detailMode == 1 ? -1 : 3);
				break;
			case 11:
				drawEquipment(graphics, menuCursor);
				break;
			default:
				break;
		}
		graphics.translate(0, 0);
	}

	/**
	 * Centres entries vertically around y; the selected one is drawn one pixel up and left.
	 */
	private static void drawMenu(Graphics graphics, String[] entries, int selected, int x, int y) {
		if (guard2 != ConstantTable.seeds[2]) {
			return;
		}
		int rowHeight = lineHeight + 4;
		for (byte n = 0; n < entries.length; n++) {
			// E.g. five rows of 20 pixels around y 160 start at 160 − 50 − 10 + 13 = 113.
			int rowY = y - (rowHeight * entries.length >> 1) - 10 + n * rowHeight + 13;
			if (n == selected) {
				graphics.setColor(0);
				graphics.drawString(entries[n], x - 1, rowY - 1, 17);
			} else {
				graphics.setColor(7297864);
				graphics.drawString(entries[n], x, rowY, 17);
			}
		}
	}

	/**
	 * Black screen with the sound state and soft-key labels.
	 */
	private void drawSoundSettings(Graphics graphics) {
		if (guard6 != ConstantTable.seeds[6]) {
			return;
		}
		graphics.setColor(0);
		graphics.setClip(0, 0, 240, 320);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(16777215);
		graphics.drawString("\u97f3\u4e50:    " + (soundOn ? "\u5f00" : "\u5173"), 120, 150, 17);
		drawSoftKeys("\u66f4\u6539", "\u8fd4\u56de", graphics);
	}

	private static void drawFade(Graphics graphics) {
		if (guard5 != ConstantTable.seeds[5]) {
			return;
		}
		graphics.setColor(0);
		for (byte band = 0; band < 41; band++) {
			for (byte line = 0; line <= (fadeLevel << 1) - 1; line++) {
				int y = (band << 3) + line;
				graphics.drawLine(0, y, 240, y);
			}
		}
	}

	/**
	 * Status view for member: experience against the next threshold, HP and MP, and attack,
	 * defence and agility with equipment.
	 */
	private void drawStatus(Graphics graphics, int member) {
		if (guard7 != ConstantTable.seeds[7]) {
			return;
		}
		drawMemberHeader(graphics, member);
		drawOutlinedText("\u5c5e\u6027", 70, 8, 13222820, 7297864, 20, graphics);
		graphics.setColor(7297864);
		graphics.setFont(font);
		StringBuffer buffer = new StringBuffer();
		graphics.drawString(buffer.append("\u7ecf\u9a8c:").append(stats[30 + member]).append('/').append(levelExp[stats[10 * member] + 1])
				.toString(), 8, 76, 20);
		buffer.setLength(0);
		graphics.drawString(buffer.append("\u751f\u547d:").append(stats[member * 10 + 2]).append('/').append(stats[member * 10 + 1])
				.toString(), 8, 95, 20);
		buffer.setLength(0);
		graphics.drawString(buffer.append("\u7075\u529b:").append(stats[member * 10 + 4]).append('/').append(stats[member * 10 + 3])
				.toString(), 8, 114, 20);
		buffer.setLength(0);
		graphics.drawString(buffer.append("\u653b:").append(effectiveStat(member * 10 + 5)).toString(), 120, 76, 20);
		buffer.setLength(0);
		graphics.drawString(buffer.append("\u9632:").append(effectiveStat(member * 10 + 6)).toString(), 120, 95, 20);
		buffer.setLength(0);
		graphics.drawString(buffer.append("\u654f:").append(effectiveStat(member * 10 + 9)).toString(), 120, 114, 20);
	}

	/**
	 * Panel frame, member portrait and level, drawn with the origin moved to the panel's corner.
	 */
	private static void drawMemberHeader(Graphics graphics, int member) {
		if (guard0 != ConstantTable.seeds[0]) {
			return;
		}
		graphics.translate(240 - panelWidth >> 1, 320 - panelHeight >> 1);
		graphics.drawImage(frame1Image, 0, 0, 20);
		charSheet.drawFrameAt(graphics, member == 0 ? 8 : 18, 7, 14, 20, false);
		graphics.setColor(member == 0 ? 7297864 : 4274466);
		graphics.drawString(stats[member * 10] + "\u7ea7", panelWidth - 30, 30, 24);
		graphics.translate(0, 0);
	}

	/**
	 * Fills the box inset by 2 pixels on the top and left and 1 on the right and bottom.
	 */
	private static void drawHighlight(Graphics graphics, int left, int top, int right, int bottom) {
		if (guard3 != ConstantTable.seeds[3]) {
			return;
		}
		graphics.setColor(16777215);
		graphics.fillRect(left + 2, top + 2, right - left - 3, bottom - top - 3);
	}

	/**
	 * Centres a one-line notice box and its text near mid-screen.
	 */
	static void drawNotice(Graphics graphics, String text) {
		if (guard6 != ConstantTable.seeds[6]) {
			return;
		}
		graphics.drawImage(frame6Image, 120, 320 - lineHeight - 16 >> 1, 17);
		graphics.setColor(4274466);
		graphics.drawString(text, 120, 320 - lineHeight >> 1, 17);
	}

	/**
	 * When the app goes to the background, stops the music and marks wasHidden; keyIsUp ends any
	 * held walking.
	 */
	protected final void hideNotify() {
		if (guard4 != ConstantTable.seeds[4]) {
			return;
		}
		stopSounds();
		wasHidden = true;
		keyIsUp = true;
	}

	/**
	 * Builds the seventeen battle frames; must follow the enemyFormation update in startBattle.
	 */
	private void loadBattleImages() {
		if (guard6 != ConstantTable.seeds[6]) {
			return;
		}
		images[0] = charSheet.createFrameImage(29);
		images[1] = charSheet.createFrameImage(8);
		images[2] = charSheet.createFrameImage(30);
		images[3] = charSheet.createFrameImage(31);
		images[4] = charSheet.createFrameImage(32);
		images[5] = charSheet.createFrameImage(25);
		images[6] = charSheet.createFrameImage(26);
		images[7] = charSheet.createFrameImage(27);
		images[8] = charSheet.createFrameImage(28);
		// The enemy frame and the next one, its acting pose.
		images[9] = enemySheet.createFrameImage(enemyFormation);
		images[10] = charSheet.createFrameImage(9);
		images[11] = charSheet.createFrameImage(10);
		images[12] = charSheet.createFrameImage(11);
		images[13] = charSheet.createFrameImage(15);
		images[14] = charSheet.createFrameImage(16);
		images[15] = charSheet.createFrameImage(17);
		images[16] = enemySheet.createFrameImage(enemyFormation + 1);
	}

	/**
	 * Reads each player's bytes from the resource in turn and builds a looping, realized player
	 * with the paired MIME type, closing any old one first. showNotify calls it again; errors are
	 * only printed.
	 */
	private static void loadSounds(String path) {
		if (guard1 != ConstantTable.seeds[1]) {
			return;
		}
		try {
			InputStream in = "a".getClass().getResourceAsStream(path);
			for (int i = 0; i < players.length; i++) {
				// Sizes sit at even indexes of soundSizes.
				int size = soundSizes[i << 1];
				soundData[i] = new byte[size];
				in.read(soundData[i], 0, size);
				if (soundData[i] != null) {
					soundStreams[i] = new ByteArrayInputStream(soundData[i]);
					soundTypes[i] = (byte) soundSizes[i * 2 + 1];
					if (players[i] != null) {
						players[i].close();
					}
					players[i] = Manager.createPlayer(soundStreams[i], soundMimeTypes[soundTypes[i]]);
					players[i].setLoopCount(-1);
					players[i].realize();
				}
			}
			in.close();
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only when the player exists and is started.
	 */
	private static boolean isPlaying(int index) {
		if (guard2 != ConstantTable.seeds[2]) {
			return false;
		}
		if (players[index] != null && players[index].getState() == Player.STARTED) {
			return true;
		}
		return false;
	}

	/**
	 * Stores the key for the game thread; while the pause prompt is up, the first key only clears
	 * it.
	 */
	protected final void keyPressed(int keyCode) {
		if (guard2 != ConstantTable.seeds[2]) {
			return;
		}
		if (pauseState == 2 && keyCode != 0) {
			pauseState = 0;
			fullRedraw = true;
			repaint();
			return;
		}
		lastKey = keyCode;
		keyIsUp = false;
	}

	/**
	 * Lets the game thread clear lastKey after its next pass.
	 */
	protected final void keyReleased(int keyCode) {
		if (guard4 != ConstantTable.seeds[4]) {
			return;
		}
		keyIsUp = true;
	}

	/**
	 * Held keys keep feeding lastKey.
	 */
	protected final void keyRepeated(int keyCode) {
		if (guard1 != ConstantTable.seeds[1]) {
			return;
		}
		lastKey = keyCode;
		keyIsUp = false;
	}

	/**
	 * Shows splash step splashFrame − 10 and advances it, looping steps 1-14 after the first pass.
	 */
	private void drawSplash(Graphics graphics) {
		if (guard6 != ConstantTable.seeds[6]) {
			return;
		}
		drawSplashFrame(splashFrame - 10, graphics);
		if (splashFrame >= 24) {
			splashFrame = 10;
		}
		splashFrame++;
	}

	/**
	 * Draws the screen chosen by screenState, then any fade on top; most screens call
	 * playSound(0), which only starts music that is not already playing.
	 */
	protected final void paint(Graphics graphics) {
		if (guard4 != ConstantTable.seeds[4]) {
			return;
		}
		graphics.setFont(font);
		switch (screenState) {
			case 1:
				playSound(0);
				if (pauseState == 2) {
					graphics.setClip(0, 0, 240, 320);
					graphics.setColor(16777215);
					graphics.fillRect(0, 320 - lineHeight * 3 >> 1, 240, lineHeight * 3);
					graphics.setColor(0);
					graphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed\u6e38\u620f",
							240 - font.stringWidth("\u6309\u4efb\u610f\u952e\u7ee7\u7eed\u6e38\u620f") >> 1, 320 - lineHeight >> 1,
							20);
					break;
				}
				drawField(graphics);
				// After a resume the field is drawn once with the prompt; pauseState 2 then shows
				// only the prompt until a key.
				if (pauseState == 1) {
					graphics.setClip(0, 0, 240, 320);
					graphics.setColor(16777215);
					graphics.fillRect(0, 320 - lineHeight * 3 >> 1, 240, lineHeight * 3);
					graphics.setColor(0);
					graphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed\u6e38\u620f",
							240 - font.stringWidth("\u6309\u4efb\u610f\u952e\u7ee7\u7eed\u6e38\u620f") >> 1, 320 - lineHeight >> 1,
							20);
					pauseState = 2;
				}
				break;
			case 2:
				playSound(0);
				if (pauseState == 2) {
					graphics.setClip(0, 0, 240, 320);
					graphics.setColor(16777215);
					graphics.fillRect(0, 320 - lineHeight * 3 >> 1, 240, lineHeight * 3);
					graphics.setColor(0);
					graphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed\u6e38\u620f",
							240 - font.stringWidth("\u6309\u4efb\u610f\u952e\u7ee7\u7eed\u6e38\u620f") >> 1, 320 - lineHeight >> 1,
							20);
					break;
				}
				// With fullRedraw off only the HUD is redrawn.
				if (fullRedraw) {
					drawBattle(graphics);
				} else {
					drawBattleHud(graphics, currentActor, commandCursor);
				}
				// A loss shows its notice over the battle.
				if (defeated) {
					drawNotice(graphics, "\u4f60\u88ab\u6253\u8d25\u4e86\uff01");
				}
				if (pauseState == 1) {
					graphics.setClip(0, 0, 240, 320);
					graphics.setColor(16777215);
					graphics.fillRect(0, 320 - lineHeight * 3 >> 1, 240, lineHeight * 3);
					graphics.setColor(0);
					graphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed\u6e38\u620f",
							240 - font.stringWidth("\u6309\u4efb\u610f\u952e\u7ee7\u7eed\u6e38\u620f") >> 1, 320 - lineHeight >> 1,
							20);
					pauseState = 2;
				}
				break;
			case 11:
				graphics.drawImage(splashImage, 0, 0, 20);
				graphics.drawImage(menuPointerImage, 154, 202 + 15 * titleCursor, 17);
				graphics.drawImage(menuWorldImage, 95, 200, 20);
				playSound(0);
				break;
			case 12:
				// Steps up to 13 show the current splash image centred on white; steps 14-27 run
				// the animated splash.
				if (splashStep <= 13) {
					graphics.setClip(0, 0, 240, 320);
					graphics.setColor(16777215);
					graphics.fillRect(0, 0, 240, 320);
					graphics.drawImage(splashImage, 120, 160, 3);
					break;
				}
				if (splashStep > 13 && splashStep < 28) {
					drawSplash(graphics);
				}
				break;
			case 13:
				drawPages(helpLines, 120, 2, 14, graphics);
				playSound(0);
				break;
			case 14:
				drawLoading(graphics);
				playSound(0);
				break;
			case 15:
				drawError(graphics);
				break;
			case 16:
				playSound(0);
				drawSoundSettings(graphics);
				break;
			case 55:
				drawPages(aboutLines, 120, 2, 14, graphics);
				playSound(0);
				break;
			default:
				break;
		}
		if (fadeLevel > 0) {
			drawFade(graphics);
		}
	}

	/**
	 * Splits text at separator characters and wherever the pixel width would exceed maxWidth. A
	 * line grows one character at a time until the next would overflow, so 12-pixel glyphs with
	 * maxWidth 50 give lines of 4, and the first character always fits.
	 */
	private static String[] wrapText(String text, int maxWidth, Font textFont, char separator) {
		if (guard6 != ConstantTable.seeds[6]) {
			return null;
		}
		Vector lines = new Vector();
		int start = 0;
		int length = text.length();
		while (start < length) {
			// A separator at the start of a line yields an empty line.
			if (text.charAt(start) == separator) {
				lines.addElement("");
				start++;
				continue;
			}
			int split = 0;
			for (int n = 1; start + n < length; n++) {
				if (text.charAt(start + n) == separator) {
					lines.addElement(text.substring(start, start + n));
					start += n + 1;
					split = 1;
					break;
				}
				// Measures from start through the character at start + n.
				if (textFont.charsWidth(text.toCharArray(), start, n + 1) > maxWidth) {
					lines.addElement(text.substring(start, start + n));
					start += n;
					split = 1;
					break;
				}
			}
			if (split == 0) {
				lines.addElement(text.substring(start));
				break;
			}
		}
		int size = lines.size();
		String[] result = new String[size];
		for (int n = 0; n < size; n++) {
			result[n] = (String) lines.elementAt(n);
		}
		return result;
	}

	/**
	 * Each state check moves the player one state on. A player already started is left alone, so
	 * paint can call this every frame.
	 */
	private static void playSound(int index) {
		if (guard1 != ConstantTable.seeds[1]) {
			return;
		}
		if (soundOn && index >= 0 && index < players.length) {
			if (isPlaying(index)) {
				return;
			}
			// Other players are stopped before this one starts.
			stopSounds();
			try {
				if (players[index] != null) {
					if (players[index].getState() == Player.UNREALIZED) {
						players[index].realize();
					}
					if (players[index].getState() == Player.REALIZED) {
						players[index].prefetch();
					}
					if (players[index].getState() == Player.PREFETCHED) {
						players[index].start();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns 0 to bound − 1: the top bit is shifted off so the remainder is never negative. bound
	 * must be positive; 0 divides by zero.
	 */
	private static int randomInt(int bound) {
		if (guard5 != ConstantTable.seeds[5]) {
			return 0;
		}
		return (random.nextInt() >>> 1) % bound;
	}

	/**
	 * Draws the two labels at the bottom corners; a null label is skipped.
	 */
	private static void drawSoftKeys(String left, String right, Graphics graphics) {
		if (guard4 != ConstantTable.seeds[4]) {
			return;
		}
		if (left != null) {
			drawOutlinedText(left, 3, 320 - lineHeight, 0, 16777215, 20, graphics);
		}
		if (right != null) {
			drawOutlinedText(right, 240 - font.stringWidth(right) - 2, 320 - lineHeight, 0, 16777215, 20, graphics);
		}
	}

	/**
	 * x of -1 centres the text on the 240-pixel width; an outline colour below 0 skips the four
	 * outline copies.
	 */
	static void drawOutlinedText(String text, int x, int y, int color, int outlineColor, int anchor, Graphics graphics) {
		if (guard0 != ConstantTable.seeds[0]) {
			return;
		}
		if (x == -1) {
			x = (240 - font.stringWidth(text)) / 2;
		}
		graphics.setFont(font);
		graphics.setClip(0, 0, 240, 320);
		if (outlineColor >= 0) {
			graphics.setColor(outlineColor);
			graphics.drawString(text, x + 1, y, anchor);
			graphics.drawString(text, x - 1, y, anchor);
			graphics.drawString(text, x, y + 1, anchor);
			graphics.drawString(text, x, y - 1, anchor);
		}
		graphics.setColor(color);
		graphics.drawString(text, x, y, anchor);
	}

	/**
	 * Game thread. The first call plays the splash, 28 steps 150 ms apart, then loops over
	 * processInput until quitting is requested and closes the MIDlet.
	 */
	public final void run() {
		if (guard7 != ConstantTable.seeds[7]) {
			return;
		}
		try {
			if (threadStarted) {
				// Later threads only animate the loading screen
				while (screenState == 14) {
					repaint();
					blink = !blink;
					Thread.sleep(100L);
				}
				return;
			}
			threadStarted = true;
			loadCharSheet();
			// The splash images change at steps 5 and 14.
			while (splashStep < 28) {
				splashStep++;
				if (splashStep == 5) {
					splashImage = loadImage("/l00.png");
				} else if (splashStep == 14) {
					splashImage = loadImage("/l1.png");
				}
				repaint();
				Thread.sleep(150L);
				// A synthetic key code 53 lets processInput's splash case open the title.
				if (splashStep == 28) {
					lastKey = 53;
				}
			}
			while (!quitRequested) {
				if (!processInput(lastKey)) {
					// Idle in the battle command grid or the pause menu repaints every 75 ms with
					// fullRedraw off, animating the cursor and candle; elsewhere the thread sleeps
					// 100 ms.
					if (screenState == 2 && battleMenuState == 0 || screenState == 1 && menuState == 1) {
						waitFrame(75);
						fullRedraw = false;
						continue;
					}
					Thread.sleep(100L);
				}
			}
			RPGMIDlet.instance.destroyApp(true);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Rewrites the one-byte "sound" store: 1 for on, 0 for off; errors are dropped.
	 */
	private static void saveSoundSetting() {
		if (guard6 != ConstantTable.seeds[6]) {
			return;
		}
		try {
			RecordStore.deleteRecordStore("sound");
		} catch (RecordStoreException e) {
		}
		try {
			RecordStore store = RecordStore.openRecordStore("sound", true);
			byte[] data = new byte[1];
			data[0] = (byte) (soundOn ? 1 : 0);
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		} catch (RecordStoreException e) {
		}
	}

	/**
	 * Opens the inventory on category with the cursor at the top, setting up the ItemBar tabs and
	 * the list.
	 */
	private void openInventory(int category) {
		if (guard4 != ConstantTable.seeds[4]) {
			return;
		}
		menuState = 4;
		listCursor = 0;
		// Four tabs, one per item category 0-3.
		ItemBar.setup(0, new String[]{"\u6b66\u5668", "\u8eab\u4f53", "\u9970\u54c1", "\u836f\u54c1"}, new int[]{22, 23, 24, 25});
		ItemBar.selectedIndex = category;
		listItems = collectItems(categoryStart[ItemBar.selectedIndex], categoryEnd[ItemBar.selectedIndex], false);
	}

	/**
	 * Draws value/max with bitmap digits, e.g. 45/120 as two cells, the slash and three cells,
	 * then clears the clip.
	 */
	private void drawFraction(int value, int max, int x, int y, Graphics graphics) {
		if (guard1 != ConstantTable.seeds[1]) {
			return;
		}
		int position = drawDigits(graphics, value / 100, value / 10 % 10, value % 10, 0, x, y);
		int maxHundreds = max / 100;
		int maxTens = max / 10 % 10;
		int maxOnes = max % 10;
		// The slash glyph sits after the ten digits in the number strip
		graphics.setClip(x + 5 * position, y, 4, 6);
		graphics.drawImage(numberImage, x + 5 * position - 40, y, 20);
		position++;
		drawDigits(graphics, maxHundreds, maxTens, maxOnes, position, x, y);
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Fills skillList with the known skills of member menuCursor, ids 1-6 for member 0 and 7-13
	 * for member 1, and puts the cursor on the first.
	 */
	private void buildSkillList() {
		if (guard0 != ConstantTable.seeds[0]) {
			return;
		}
		byte count = 0;
		if (menuCursor == 0) {
			for (byte s = 1; s <= 6; s++) {
				if (learnedSkills[s] == 1) {
					count++;
				}
			}
			skillList = new byte[count];
			byte n = 0;
			for (byte s = 1; s <= 6; s++) {
				if (learnedSkills[s] == 1) {
					skillList[n++] = s;
				}
			}
		} else {
			for (byte s = 7; s <= 13; s++) {
				if (learnedSkills[s] == 1) {
					count++;
				}
			}
			skillList = new byte[count];
			byte n = 0;
			for (byte s = 7; s <= 13; s++) {
				if (learnedSkills[s] == 1) {
					skillList[n++] = s;
				}
			}
		}
		listCursor = 0;
		selectedEntry = skillList[listCursor];
	}

	/**
	 * Shows the title with the cursor on row 0, reloading its image and starting the music.
	 */
	private void returnToTitle() {
		if (guard2 != ConstantTable.seeds[2]) {
			return;
		}
		splashImage = loadImage("/m.png");
		screenState = 11;
		titleCursor = 0;
		playSound(0);
	}

	/**
	 * Starts a shake lasting frames battle paints.
	 */
	private void startShake(int frames) {
		if (guard4 != ConstantTable.seeds[4]) {
			return;
		}
		this.shakeFrames = frames;
		shakeOffset = 1;
	}

	/**
	 * Draws splash step 1-10 by clipping parts of splashImage at fixed offsets on a plain
	 * background; step 0 and steps above 10 show only the background.
	 */
	private void drawSplashFrame(int step, Graphics graphics) {
		if (guard4 != ConstantTable.seeds[4]) {
			return;
		}
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(15395305);
		graphics.fillRect(0, 0, 240, 320);
		switch (step) {
			case 0:
				return;
			case 1:
				graphics.setClip(-10, 109, 67, 69);
				graphics.drawImage(splashImage, -10, 109, 20);
				return;
			case 2:
				graphics.setClip(32, 109, 67, 69);
				graphics.drawImage(splashImage, 32, 109, 20);
				return;
			case 3:
				graphics.setClip(41, 108, 67, 69);
				graphics.drawImage(splashImage, -26, 108, 20);
				return;
			case 4:
				graphics.setClip(41, 108, 67, 69);
				graphics.drawImage(splashImage, -94, 108, 20);
				return;
			case 5:
				graphics.setClip(53, 118, 48, 47);
				graphics.drawImage(splashImage, 53, 48, 20);
				return;
			case 6:
				graphics.setClip(63, 130, 108, 53);
				graphics.drawImage(splashImage, 15, 60, 20);
				return;
			case 7:
				graphics.setClip(67, 136, 104, 46);
				graphics.drawImage(splashImage, 67, 14, 20);
				return;
			case 8:
			case 9:
			case 10:
				graphics.setClip(69, 138, 102, 44);
				graphics.drawImage(splashImage, -35, 16, 20);
				break;
			default:
				break;
		}
	}

	/**
	 * On return to the foreground, reloads the music players and, after a hide, restarts music and
	 * puts the field or battle into the pause prompt.
	 */
	protected final void showNotify() {
		if (guard5 != ConstantTable.seeds[5]) {
			return;
		}
		loadSounds("/sound.mid");
		if (wasHidden) {
			if (soundOn) {
				playSound(0);
			}
			fullRedraw = true;
			if (screenState == 1 || screenState == 2) {
				pauseState = 1;
			}
			repaint();
			wasHidden = false;
		}
	}

	/**
	 * Pages lines perPage at a time; pageCount is the ceiling of lines / perPage, so 28 lines at
	 * 14 give 2 pages and a last page shows only the remainder.
	 */
	private void drawPages(String[] lines, int x, int y, int perPage, Graphics graphics) {
		if (guard3 != ConstantTable.seeds[3]) {
			return;
		}
		pageCount = lines.length % perPage == 0 ? lines.length / perPage : lines.length / perPage + 1;
		int shown;
		if ((pageIndex + 1) * perPage >= lines.length) {
			shown = lines.length - perPage * pageIndex;
		} else {
			shown = perPage;
		}
		graphics.setColor(0);
		graphics.setClip(0, 0, 240, 320);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setFont(font);
		for (int n = 0; n < shown; n++) {
			graphics.setColor(16777215);
			graphics.drawString(lines[n + pageIndex * perPage], x, y + n * (lineHeight + 1), 17);
		}
		drawSoftKeys((pageIndex + 1) + "/" + pageCount, "\u8fd4\u56de", graphics);
	}

	/**
	 * Stops every started player; errors are dropped.
	 */
	private static void stopSounds() {
		if (guard6 != ConstantTable.seeds[6]) {
			return;
		}
		try {
			for (int i = 0; i < players.length; i++) {
				if (players[i] != null && players[i].getState() == Player.STARTED) {
					players[i].stop();
				}
			}
		} catch (Exception e) {
		}
	}
}
