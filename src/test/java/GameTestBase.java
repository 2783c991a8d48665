import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real ParkingRush in MicroEmulator without a window, with an in-memory record store,
 * and drives its canvas with key codes.
 */
public abstract class GameTestBase {

	/**
	 * Key codes passed straight to keyPressed: the arrows, the centre key and the two soft keys.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	ParkingRush midlet;
	ParkingCanvas canvas;

	@Before
	public void start() throws Exception {
		// The screen is 320 by 240, the size waitFor paints into. The system classloader keeps the
		// cast in attach to the test's own ParkingRush class.
		Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "320", "240", "ParkingRush" });
		attach();
	}

	void attach() {
		midlet = (ParkingRush) MIDletBridge.getCurrentMIDlet();
		canvas = midlet.canvas;
	}

	@After
	public void stop() throws Exception {
		// A test may already have ended this MIDlet or started another, so only this one is
		// destroyed.
		if (MIDletBridge.getCurrentMIDlet() == midlet) {
			MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
		}
	}

	// Keys go the way the host sends them: through its event queue, where the canvas is painted
	void press(int... keys) throws InterruptedException {
		for (int key : keys) {
			MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
		}
		// The empty task runs only after the key events queued before it, so on return the keys
		// have been handled.
		serially(() -> {
		});
	}

	// Runs a task on the host's event queue after the events before it, and waits for it
	void serially(Runnable task) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		midlet.display.callSerially(() -> {
			task.run();
			done.countDown();
		});
		// The bound makes a stalled queue fail the test instead of hanging it.
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	// Waits, bounded, until the condition holds
	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// At most 200 checks, 50 ms apart: about ten seconds.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	// Waits, bounded, for the canvas to reach a screen, and draws it
	void waitFor(int screen) throws InterruptedException {
		waitUntil(() -> canvas.currentScreen == screen);
		Throwable[] failure = new Throwable[1];
		serially(() -> {
			try {
				// Painting the reached screen shows that it draws without throwing. The failure is
				// carried out to be asserted on the test thread.
				canvas.paint(Image.createImage(320, 240).getGraphics());
			} catch (Throwable ex) {
				failure[0] = ex;
			}
		});
		assertNull(failure[0]);
	}

	// From the start to the main menu, with sound on or off
	void toMenu(boolean sound) throws InterruptedException {
		// Screen 2 is the sound question and 3 the main menu. On the question, RIGHT picks no.
		waitFor(2);
		if (!sound) {
			press(RIGHT);
		}
		press(FIRE);
		waitFor(3);
	}

	// From the main menu into level 1
	void toPlay() throws InterruptedException {
		// The first FIRE opens level select (19), and the second starts the level shown.
		press(FIRE, FIRE);
		waitFor(4);
	}

	// Walks the selection over the cars' first cells until car id is chosen
	void select(int id) throws InterruptedException {
		// 36 presses bound the walk, so a missing car fails instead of looping.
		for (int i = 0; i < 36 && canvas.selectedCarId != id; i++) {
			press(DOWN);
		}
		assertEquals(id, canvas.selectedCarId);
	}

	// Counts the times a Player reports that it stopped
	static int[] stops(Player player) {
		int[] count = new int[1];
		player.addPlayerListener((p, event, data) -> {
			// The tests wait on this count after the music is stopped, so a stop is counted as
			// END_OF_MEDIA.
			if (PlayerListener.END_OF_MEDIA.equals(event)) {
				count[0]++;
			}
		});
		return count;
	}
}
