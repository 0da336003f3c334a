import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It shows the one GameScreen, whose thread runs the game and calls
 * destroyApp when the player quits.
 */
public final class RPGMIDlet extends MIDlet {
	public static RPGMIDlet instance;
	private GameScreen screen;

	public RPGMIDlet() {
		instance = this;
	}

	protected void startApp() {
		if (screen == null) {
			screen = new GameScreen();
		}
		Display.getDisplay(this).setCurrent(screen);
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
