/*
 * Plays the real game through its screens with key presses, each test starting from a fresh MIDlet
 * at the splash, screen 1. Screens are checked by number as the canvas reaches and paints them: 2
 * the sound question, 3 the main menu, 4 play, and others opened from menus and soft keys. Several
 * tests set canvas fields such as highestLevel or totalScore directly to reach a case without
 * playing to it, then read the results back from the same fields.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

public class JobsTest extends GameTestBase {

	@Test
	public void startShowsSplashThenSoundQuestion() throws Exception {
		assertEquals(1, canvas.currentScreen);
		waitFor(2);
	}

	@Test
	public void soundQuestionSetsSoundAndOpensMenu() throws Exception {
		toMenu(true);
		// Answering yes leaves every setting 0 and starts a Player on clip 2.
		assertArrayEquals(new int[] { 0, 0, 0 }, canvas.settings);
		assertNotNull(canvas.soundClips[2].player);

		// Restarting the MIDlet brings the sound question back, so it can be answered no.
		stop();
		start();
		toMenu(false);
		// No sets the first two settings to 1, and none of the 8 clips has made a Player.
		assertArrayEquals(new int[] { 1, 1, 0 }, canvas.settings);
		for (int i = 0; i < 8; i++) {
			assertNull(canvas.soundClips[i].player);
		}
	}

	@Test
	public void mainMenuReachesEveryScreen() throws Exception {
		toMenu(false);
		press(FIRE);
		waitFor(19);
		press(RIGHT_SOFT);
		waitFor(3);
		press(DOWN, FIRE);
		waitFor(12);
		press(RIGHT_SOFT);
		waitFor(3);
		press(DOWN, FIRE);
		waitFor(7);
		press(FIRE);
		waitFor(3);
		press(RIGHT_SOFT);
		waitFor(14);
		press(FIRE);
		waitFor(3);
		press(LEFT_SOFT);
		waitFor(16);
	}

	@Test
	public void levelSelectBrowsesUpToHighestLevelPlusOne() throws Exception {
		toMenu(false);
		press(FIRE);
		waitFor(19);
		assertEquals(1, canvas.currentLevel);
		assertEquals(3, canvas.carCount);
		assertEquals(1, canvas.cars[0].id);
		press(RIGHT);
		// With no level done yet, RIGHT stays on level 1: browsing goes up to highestLevel plus
		// one.
		assertEquals(1, canvas.currentLevel);

		canvas.highestLevel = 2;
		// With highestLevel 2, three RIGHT presses stop at level 3; level 2 loads with 4 cars.
		press(RIGHT, RIGHT, RIGHT);
		assertEquals(3, canvas.currentLevel);
		press(LEFT);
		assertEquals(2, canvas.currentLevel);
		assertEquals(4, canvas.carCount);

		// with every level done, browsing stops at the last
		canvas.highestLevel = ParkingCanvas.levelCount;
		// Starting one below the last level, two RIGHT presses reach levelCount and go no further.
		canvas.currentLevel = ParkingCanvas.levelCount - 1;
		press(RIGHT, RIGHT);
		assertEquals(ParkingCanvas.levelCount, canvas.currentLevel);
	}

	@Test
	public void solvingALevelScoresAndOpensTheNext() throws Exception {
		toMenu(false);
		toPlay();
		// level 1: car 21 (V2 on cells 12 and 18) blocks the exit; one move up clears it
		select(21);
		// FIRE takes the selected car in hand and UP moves it one cell.
		press(FIRE, UP);
		assertTrue(canvas.solved);
		// Screen 18 follows the win, then play resumes on level 2 with car 1 already in hand. One
		// move scores the full 50, which also becomes highestLevel 1 and bestScore 50.
		waitFor(18);
		waitFor(4);
		assertEquals(2, canvas.currentLevel);
		assertTrue(canvas.dragging);
		assertEquals(1, canvas.dragCarId);
		assertEquals(50, canvas.totalScore);
		assertEquals(1, canvas.highestLevel);
		assertEquals(50, canvas.bestScore);
	}

	@Test
	public void blockedMoveIsNotCountedAndRestartCosts50() throws Exception {
		toMenu(false);
		toPlay();
		// car 1 on 15 and 16, car 15 on 14 and 20: left is blocked
		press(FIRE, LEFT);
		assertEquals(15, canvas.cars[0].cellId);
		assertEquals(0, canvas.moveCount);

		// FIRE puts car 1 down before car 15 is chosen.
		press(FIRE);
		select(15);
		press(FIRE, DOWN);
		assertEquals(20, canvas.cars[1].cellId);
		assertEquals(1, canvas.moveCount);

		// Restart puts car 15 back on 14 and 20, frees cell 26 and clears the count. It costs 50
		// (80 to 30), and a second restart gives 0, not minus 20.
		canvas.totalScore = 80;
		press(LEFT_SOFT);
		assertEquals(14, canvas.cars[1].cellId);
		assertTrue(ParkingCanvas.cellOccupied[13]);
		assertFalse(ParkingCanvas.cellOccupied[25]);
		assertEquals(0, canvas.moveCount);
		assertEquals(30, canvas.totalScore);
		press(LEFT_SOFT);
		assertEquals(0, canvas.totalScore);
	}

	@Test
	public void inGameMenuResumesOpensOptionsAndExits() throws Exception {
		toMenu(false);
		toPlay();
		press(RIGHT_SOFT);
		waitFor(15);
		// the board behind is darkened to a third: the play backdrop is grey 90
		int[] rgb = new int[1];
		// Reads the low byte of one pixel at 250,160 of the snapshot behind the menu.
		canvas.snapshot.getRGB(rgb, 0, 1, 250, 160, 1, 1);
		assertEquals(30, rgb[0] & 0xff);

		// FIRE on the menu's first row returns to play.
		press(FIRE);
		assertEquals(4, canvas.currentScreen);
		press(RIGHT_SOFT, DOWN, FIRE);
		waitFor(12);
		// Options opened from the game close back to the in-game menu, 15, not to the main menu.
		press(RIGHT_SOFT);
		waitFor(15);
		press(DOWN, FIRE);
		waitFor(16);
		// Here the exit question's FIRE leads to the main menu.
		press(FIRE);
		waitFor(3);
	}

	@Test
	public void optionsSwitchEachRowAndOpenAbout() throws Exception {
		toMenu(true);
		// Counts END_OF_MEDIA events of the music Player started by the yes answer.
		int[] musicStops = stops(canvas.soundClips[2].player);
		press(DOWN, FIRE);
		waitFor(12);
		for (int row = 0; row < 3; row++) {
			press(RIGHT);
			assertEquals(1, canvas.settings[row]);
			if (row == 0) {
				// Setting row 0 to 1 stops the music once.
				waitUntil(() -> musicStops[0] == 1);
			}
			press(LEFT);
			assertEquals(0, canvas.settings[row]);
			press(DOWN);
		}
		// After three DOWN presses the selection is past the setting rows, and FIRE there opens
		// screen 8.
		press(FIRE);
		waitFor(8);
		press(FIRE);
		waitFor(12);
		press(RIGHT_SOFT);
		waitFor(3);
	}

	@Test
	public void helpScrollsWithinItsText() throws Exception {
		toMenu(false);
		press(RIGHT_SOFT);
		waitFor(14);
		// UP at the top keeps scrollPos at 0.
		press(UP);
		assertEquals(0, canvas.scrollPos);
		for (int i = 0; i < 50; i++) {
			press(DOWN);
		}
		// Fifty DOWN presses scroll past the end, and scrollPos stops at the text image's height
		// minus the view height.
		assertEquals(canvas.helpImages[3].getHeight() - canvas.scrollViewHeight, canvas.scrollPos);
		press(RIGHT_SOFT);
		waitFor(3);
	}

	@Test
	public void highScoreOpensAndReturns() throws Exception {
		toMenu(false);
		press(DOWN, DOWN, FIRE);
		waitFor(7);
		press(RIGHT_SOFT);
		waitFor(3);
	}

	@Test
	public void exitSavesTheRecordThatTheNextStartReads() throws Exception {
		toMenu(true);
		// Record values are set directly so they can be told apart after the restart.
		canvas.settings[2] = 1;
		canvas.highestLevel = 7;
		canvas.bestScore = 321;
		press(LEFT_SOFT);
		waitFor(16);
		// yes ends the MIDlet, and with it the event queue that press waits on
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(FIRE);
		waitUntil(() -> MIDletBridge.getCurrentMIDlet() != midlet);
		assertFalse(canvas.running);

		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		attach();
		assertArrayEquals(new int[] { 0, 0, 1 }, canvas.settings);
		assertEquals(7, canvas.highestLevel);
		assertEquals(321, canvas.bestScore);
	}

	@Test
	public void pauseStopsClockAndMusicAndReturnOpensGameMenu() throws Exception {
		toMenu(true);
		toPlay();
		int[] musicStops = stops(canvas.soundClips[2].player);
		// The pause must stop the music and hold frameTick through a 200 ms wait.
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		int tick = canvas.frameTick;
		waitUntil(() -> musicStops[0] == 1);
		Thread.sleep(200);
		assertEquals(tick, canvas.frameTick);

		// Returning from pause opens the in-game menu, 15, and clears paused.
		MIDletBridge.getMIDletAccess(midlet).startApp();
		waitFor(15);
		assertFalse(canvas.paused);
	}

	@Test(timeout = 30000)
	public void everyLevelLoadsWithItsCarsOnTheirCells() throws Exception {
		toMenu(false);
		for (int level = 1; level <= ParkingCanvas.levelCount; level++) {
			canvas.loadLevel(level);
			String at = "level " + level;
			assertTrue(at, canvas.parMoves > 0 && canvas.carCount > 1);
			boolean[] covered = new boolean[36];
			Car exitCar = null;
			for (int i = 0; i < canvas.carCount; i++) {
				Car car = canvas.cars[i];
				int id = car.id;
				// Each id range fixes the shape: 1 and below 12 H2, 12 to 21 V2, 22 to 25 H3, 26
				// on V3.
				assertEquals(at, id == 1 || id < 12 ? "H2" : id < 22 ? "V2" : id < 26 ? "H3" : "V3", car.orientation);
				assertEquals(at, canvas.cells[car.cellId - 1].x, car.x);
				assertEquals(at, canvas.cells[car.cellId - 1].y, car.y);
				for (int j = 0; j < i; j++) {
					assertNotEquals(at, id, canvas.cars[j].id);
				}
				for (int c : RulesTest.cover(car.orientation, car.cellId)) {
					assertFalse(at + " overlap at " + c, covered[c - 1]);
					covered[c - 1] = true;
				}
				if (id == 1) {
					exitCar = car;
				}
			}
			// The board the level sets equals exactly the union of its cars' cells.
			assertArrayEquals(at, covered, ParkingCanvas.cellOccupied);
			// Car 1 starts on cell 13, 14 or 15 of the exit row, and no other horizontal car sits
			// to its right there.
			assertTrue(at, exitCar.cellId >= 13 && exitCar.cellId <= 15);
			for (int i = 0; i < canvas.carCount; i++) {
				Car car = canvas.cars[i];
				boolean inExitRow = car.orientation.charAt(0) == 'H' && (car.cellId - 1) / 6 == 2;
				assertFalse(at + " car in the exit road", car != exitCar && inExitRow && car.cellId > exitCar.cellId);
			}
			boolean blocked = false;
			// At least one cell from car 1's right neighbour to cell 18 must be taken, or the
			// level would start won.
			for (int c = exitCar.cellId + 2; c <= 18; c++) {
				blocked |= covered[c - 1];
			}
			assertTrue(at + " solved at the start", blocked);
		}
		// a level that the file doesn't hold: the search ends with the file
		canvas.loadLevelFile(ParkingCanvas.levelCount + 1);
	}
}
