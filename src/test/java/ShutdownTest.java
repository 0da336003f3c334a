import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** J14, run last: quitting ends the game loop and destroys the MIDlet. */
public class ShutdownTest {
	@Test
	public void j14Quit() throws Exception {
		Game.boot();
		Game.title();
		Game.press(Game.UP);
		Game.tap(Game.FIRE);
		Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() == null
				|| !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("RPGMIDlet"), 10000);
		assertNotEquals(0, Game.num("quitRequested"));
	}
}
