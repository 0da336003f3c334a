import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;


/**
 * Boots the game once in MicroEmulator's Headless, as the README's run command does, and drives
 * it with key presses as the device sends them. The game's classes live in the MIDlet class
 * loader, so its state is read by reflection.
 */
final class Game {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static Class<?> screenClass;
	static Object screen;
	static DisplayAccess display;

	static synchronized void boot() throws Exception {
		if (screen != null) {
			return;
		}
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] {"--appclasspath", "target/classes", "--resizableDevice", "240", "320", "RPGMIDlet"});
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != null
				&& MIDletBridge.getCurrentMIDlet().getClass().getName().equals("RPGMIDlet"), 20000);
		screenClass = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameScreen");
		waitFor(() -> get("instance") != null, 20000);
		screen = get("instance");
		display = MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Class<?> gameClass(String name) throws ClassNotFoundException {
		return screenClass.getClassLoader().loadClass(name);
	}

	static Field field(Class<?> c, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f;
		} catch (NoSuchFieldException e) {
			throw new AssertionError(e);
		}
	}

	static Object get(String name) {
		try {
			Field f = field(screenClass, name);
			return f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : screen);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	static void set(String name, Object value) {
		try {
			Field f = field(screenClass, name);
			f.set(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : screen, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** A number or boolean field as an int. */
	static int num(String name) {
		Object v = get(name);
		return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
	}

	static short[] stats() {
		return (short[]) get("stats");
	}

	static Object call(String name, Object... args) throws Exception {
		for (Method m : screenClass.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				try {
					return m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : screen, args);
				} catch (java.lang.reflect.InvocationTargetException e) {
					throw (Exception) e.getCause();
				}
			}
		}
		throw new AssertionError("no method " + name);
	}

	static void waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for the game");
			}
			sleep(20);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** True while the game thread is handling a key. */
	static boolean busy() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement e : stack) {
				if (e.getClassName().equals("GameScreen") && e.getMethodName().equals("processInput")) {
					return true;
				}
			}
		}
		return false;
	}

	static void idle() {
		waitFor(() -> num("lastKey") == -1000 && !busy(), 60000);
	}

	/** Presses and releases a key, then waits until the game thread has handled it. */
	static void press(int key) {
		tap(key);
		idle();
	}

	/** Presses and releases a key once the game is idle. */
	static void tap(int key) {
		idle();
		display.keyPressed(key);
		long end = System.currentTimeMillis() + 500;
		while (num("lastKey") != key && System.currentTimeMillis() < end) {
			sleep(5);
		}
		display.keyReleased(key);
	}

	static void press(int key, int times) {
		for (int i = 0; i < times; i++) {
			press(key);
		}
	}

	/** A field of one of the game's objects. */
	static Object value(Object o, String name) {
		try {
			return field(o.getClass(), name).get(o);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** A field of the current scene. */
	static Object scene(String name) {
		return value(((Object[]) get("scenes"))[num("currentScene")], name);
	}

	/** Back to the title screen the way a player gets there. */
	static void title() {
		for (int i = 0; i < 100 && num("screenState") != 11; i++) {
			idle();
			int state = num("screenState");
			if (state == 14) {
				waitFor(() -> num("screenState") != 14, 20000);
			} else if (state == 1 && num("menuState") == 0 && num("activeEvent") < 0) {
				press(SOFT_LEFT);
				press(DOWN, 3);
				press(FIRE);
			} else if (state == 2 || state == 1 && num("menuState") == 0) {
				// a battle is fought out, an event waiting on a key goes on
				press(FIRE);
			} else if (num("screenState") != 11) {
				press(SOFT_RIGHT);
			}
		}
		assertEquals(11, num("screenState"));
	}

	/** Chooses a title entry: 0 new game, 1 continue, 2 sound, 3 help, 4 about, 5 quit. */
	static void titleEntry(int entry) {
		title();
		while (num("titleCursor") != entry) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** New game from the title; returns once the opening event waits on its dialogue. */
	static void newGame() {
		titleEntry(0);
		waitFor(() -> num("screenState") == 1 && num("activeEvent") == 0 && !busy(), 20000);
	}

	/**
	 * Presses fire until the command the event waits on is done: every page of a dialogue, a
	 * message or a full-screen text. How many pages a dialogue has depends on the font.
	 */
	static void advance() {
		int event = num("activeEvent");
		int command = num("commandIndex");
		for (int i = 0; i < 10 && num("activeEvent") == event && num("commandIndex") == command; i++) {
			press(FIRE);
		}
	}

	/**
	 * Plays chapter 0 from a new game through the second member's joining, buying herbs in the
	 * shop on the way, and hands each step's name to check.
	 */
	static void playChapter0(int herbs, Consumer<String> check) {
		newGame();
		check.accept("opening");
		press(FIRE);
		check.accept("opening page 2");
		advance();
		check.accept("opened");
		press(RIGHT, 2);
		press(UP);
		press(FIRE);
		check.accept("elder");
		advance();
		check.accept("gift");
		advance();
		press(FIRE);
		check.accept("gated");
		advance();
		press(LEFT, 3);
		press(DOWN, 2);
		press(FIRE);
		advance();
		press(FIRE, herbs);
		press(SOFT_RIGHT, 2);
		press(RIGHT, 6);
		check.accept("door");
		advance();
		press(RIGHT, 5);
		press(UP);
		press(FIRE);
		advance();
		advance();
		check.accept("joined");
	}

	/** Plays chapter 0 to its end and returns once chapter 1's opening is done. */
	static void toChapter1(int herbs) {
		playChapter0(herbs, step -> {
		});
		press(RIGHT, 2);
		press(FIRE);
		openChapter(1);
	}

	/** Waits until the given chapter has loaded and its opening waits, then plays the opening. */
	static void openChapter(int chapter) {
		waitFor(() -> num("chapter") == chapter && num("screenState") == 1 && num("activeEvent") == 0 && !busy(), 30000);
		advance();
	}
}
