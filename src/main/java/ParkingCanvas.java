/*
 * Runs a sliding-car puzzle on a 6×6 grid as a full-screen canvas, driven by a screen id in
 * currentScreen that picks what paint draws, which handler keyPressed calls and what each tick of
 * run does. setScreen loads each screen's images from packed .dat resources, usually dropping the
 * previous screen's images first. loadLevel clears the cars, reads one level from a CRLF text
 * resource, marks covered cells in the static cellOccupied array and puts each car on its start
 * cell's pixel position. In play, handleGameKey moves the dragged car one cell per key press and
 * calls checkWin; a solved level plays the exit animation, scores it and shows the result screen,
 * after which run starts the next level. Settings and records are stored as six big-endian ints in
 * one record.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * run is the frame loop, and the canvas also receives the key, pointer and show/hide callbacks;
 * every one of them branches on currentScreen.
 */
public class ParkingCanvas extends Canvas implements Runnable {

	/**
	 * Size of the cars array; loadLevel resets all of these slots, while only the first carCount
	 * hold the current level.
	 */
	public static int maxCars = 29;
	/**
	 * Number of leading entries in cars used by the current level, read from the level file.
	 */
	public int carCount = 0;
	/**
	 * Car id, not array index, of the car being moved; handleGameKey searches cars for the
	 * matching index on each key press.
	 */
	public int dragCarId = 0;
	/**
	 * While true, arrow keys in play move the dragged car; while false they move the selection
	 * between cars.
	 */
	public boolean dragging = false;

	/**
	 * Entries are in level-file order; each car's id also indexes playImages and levelShotImages
	 * for its sprite, and id 1 is the car that must leave the grid (checkWin, drawExitingCar).
	 */
	Car cars[];
	/**
	 * A 6×6 grid; cell ids run 1 to 36 row by row, and cell id n lives at cells[n - 1] and
	 * cellOccupied[n - 1].
	 */
	public static int cellCount = 36;
	public int selectedCarId = 0;

	public static ParkingRush midlet;

	/**
	 * Occupancy indexed by cell id minus 1; moves and checkWin read and write this array, while
	 * GridCell.occupied is only set during loading.
	 */
	public static boolean[] cellOccupied = new boolean[cellCount];

	/**
	 * Level the main menu's first entry starts from.
	 */
	public static int firstLevel = 1;

	GridCell[] cells;

	/**
	 * Highest level number; run wraps back to level 1 after it and browsing stops there.
	 */
	public static int levelCount = 50;

	/**
	 * Pixel size of one grid cell; initCells spaces cells by it and drawLevelSelect divides by it
	 * to turn pixel positions back into cells.
	 */
	public int cellWidth = 34;
	public int cellHeight = 34;
	/**
	 * Pixel size of one cell on the level-select thumbnail, so a car two cells right of the grid
	 * origin is drawn 36 px right on it.
	 */
	public int miniMapCellW = 18;
	public int miniMapCellH = 18;
	/**
	 * Pixel position of cell 1's top-left corner; all cell positions are offsets from it.
	 */
	public int gridX = 18;
	public int gridY = 18;
	/**
	 * Points a level is worth when solved within parMoves; movePoints never goes below half of it.
	 */
	public int baseMoveLimit = 50;

	public static int baseWidth = 240;
	public static int baseHeight = 320;
	public static int spriteOffsetX = 176;
	public static int buttonY = 220;
	public static int gameHeight = 400;
	public static int gameWidth = 320;
	public static int canvasWidth = 240;
	public static int mapBottom = 350;
	public static int mapHeight = 360;
	public static int scaledHeight = 640;
	public static int scaledWidth = 640;
	public static int scaledMidY = 360;

	public boolean running = false;
	/**
	 * Screen ids: 1 splash, 2 sound question, 3 main menu, 4 play, 7 score, 8 about, 12 options,
	 * 14 help, 15 in-game menu, 16 confirm, 18 result, 19 level select; -1 until the first
	 * setScreen.
	 */
	public int currentScreen = -1;
	/**
	 * Screen that the options, help and confirm screens go back to; setScreen also reads it to
	 * decide whether to keep the previous screen's images.
	 */
	public int returnScreen = -1;
	public int menuIndex = 0;
	public int optionIndex = 0;
	public int hintCounter;
	public int spareCounter;
	public int confirmIndex;
	public int soundIndex;
	public int gameMenuIndex;
	/**
	 * Set by checkWin; while true handleGameKey ignores keys, and drawPlay turns it into
	 * exitStarted.
	 */
	public boolean solved;
	public boolean exitStarted;
	/**
	 * Picks which pair of arrow images the level-select screen shows; set by browsing down,
	 * cleared by browsing up.
	 */
	public boolean browsedBack;
	Image splashImages[];
	Image commonImages[];
	Image menuImages[];
	Image optionImages[];
	Image confirmImages[];
	Image helpImages[];
	Image aboutImages[];
	Image playImages[];
	Image gameMenuImages[];
	Image resultImages[];
	Image scoreImages[];
	Image soundImages[];
	Image levelImages[];
	Image levelShotImages[];
	int screenWidth;
	int screenHeight;
	int idleCounter;
	int frameTick;
	int bonusCounter;
	/**
	 * Wall-clock seconds, cut to int, when the current level began; drawExitAnimation subtracts it
	 * to get elapsedSeconds.
	 */
	int levelStartTime;
	/**
	 * Counts only moves that changed a car's cell, not blocked key presses.
	 */
	int moveCount;
	int frameDelay;
	Random random;
	boolean touchActive;
	boolean keyHeld;
	boolean pausedInGame;
	int animFrame;
	int totalScore;
	int highestLevel;
	int bestScore;
	int elapsedSeconds;
	/**
	 * Par move count for the current level, read from the level file; movePoints deducts one point
	 * per move over it.
	 */
	int parMoves;
	/**
	 * One int per option, 0 meaning on and 1 off: index 1 gates every clip in playMusic and
	 * playSound, index 2 gates vibrate, index 0 decides whether menu music is restarted. Defaults
	 * are {1, 1, 0} until loadSettings finds a record.
	 */
	int settings[];
	int currentLevel;
	boolean gameInputStarted;
	boolean initialized;
	int splashX;
	int splashY;
	/**
	 * Indexed by clip number 0 to 7; releaseSounds nulls the slots and stopSound checks for null.
	 */
	SoundClip[] soundClips;
	byte imageBuffer[];
	int spareA;
	int spareB;
	int spareC;
	boolean flagK;
	boolean flagL;
	boolean flagM;
	boolean flagN;
	/**
	 * While set, drawPlay skips the plain sprite of car id 1 so only the sliding copy drawn by the
	 * exit animation is seen.
	 */
	boolean dragHidesCar;
	/**
	 * Frames the exit animation has run; the exit car is drawn 5 px further right per frame.
	 */
	int slideOffset;
	/**
	 * Index in cars of the car with id 1, refreshed by drawPlay on each paint and read by checkWin
	 * and the exit animation.
	 */
	int exitCarIndex;
	int spareD;
	/**
	 * Frames since the exit car crossed x 175; its sprite is cropped 5 px narrower each frame, and
	 * the level ends after 12.
	 */
	int slideFrames;
	/**
	 * 1 from a successful checkWin until the first exit-animation frame, which vibrates once and
	 * clears it.
	 */
	int winPending;
	boolean pausedFlag;
	boolean flagV;
	/**
	 * While set, the -7 key in play does not open the in-game menu.
	 */
	boolean levelLocked;
	int spareE;
	int spareF;
	boolean spareG;
	boolean helpScrollDown;
	boolean helpScrollUp;
	/**
	 * -1 means no pointer position, which makes run skip its help-scroll check.
	 */
	int pointerY;
	int touchStartY;
	boolean spareH;
	boolean spareI;
	boolean spareJ;
	/**
	 * Top row of the help text image shown, kept between 0 and the text image height minus
	 * scrollViewHeight by handleHelpKey.
	 */
	int scrollPos;
	/**
	 * Height in pixels of the visible window onto the help text image.
	 */
	int scrollViewHeight;
	int scrollBarX;
	int scrollBarY;
	int scrollTrackTop;
	int spareGridA[][];
	int spareGridB[][];
	int spareGridC[][];
	int pointerCount;
	/**
	 * Tells drawGameMenu to rebuild the darkened play-screen backdrop on its next paint, so it is
	 * captured once per opening.
	 */
	boolean snapshotPending;
	int spareK;
	/**
	 * Counts up to 3 on menu-style screens in run; showNotify resets it when it reopens the
	 * in-game menu.
	 */
	int pulseTicks;
	RecordStore saveStore;
	Graphics snapshotGraphics;
	Image snapshot;

	/**
	 * Set by hideNotify and cleared by showNotify; while true run neither advances ticks nor
	 * repaints.
	 */
	public boolean paused = false;

	/**
	 * Fields are given their defaults first; the grid and the car objects must exist before
	 * initCells writes into them.
	 */
	public ParkingCanvas(ParkingRush midletInstance) {
		idleCounter = 0;
		solved = false;
		exitStarted = false;
		browsedBack = true;
		moveCount = 0;
		random = new Random();
		touchActive = false;
		keyHeld = false;
		settings = new int[] { 1, 1, 0 };
		gameInputStarted = false;
		soundClips = new SoundClip[8];
		spareA = 0;
		spareB = 0;
		spareC = 0;
		flagK = false;
		flagL = false;
		flagM = true;
		flagN = false;
		dragHidesCar = false;
		slideOffset = 0;
		exitCarIndex = 0;
		spareD = 0;
		slideFrames = 0;
		winPending = 0;
		pausedFlag = false;
		flagV = false;
		spareE = 0;
		spareF = 0;
		spareG = false;
		helpScrollDown = false;
		helpScrollUp = false;
		pointerY = -1;
		touchStartY = 0;
		spareH = false;
		spareI = false;
		spareJ = true;
		scrollPos = 0;
		scrollViewHeight = 122;
		spareGridA = new int[4][2];
		spareGridB = new int[4][2];
		spareGridC = new int[4][2];
		pointerCount = 0;
		snapshotPending = false;
		spareK = 0;
		pulseTicks = 0;

		// Full-screen mode is set before getWidth and getHeight are read below.
		setFullScreenMode(true);
		cars = new Car[maxCars];

		midlet = midletInstance;
		screenWidth = getWidth();
		screenHeight = getHeight();
		cells = new GridCell[cellCount];

		initialized = true;

		splashX = 0;
		splashY = 0;

		running = true;

		frameDelay = 50;
		
		// Every slot is filled with an object once here; levels later only overwrite fields, so no
		// car or cell is null.
		for (int cellId = 0; cellId < cellCount; cellId++) {
			cells[cellId] = new GridCell(); 
		}
		for (int carId = 0; carId < maxCars; carId++) {
			cars[carId] = new Car();
		}
		
		// initCells lays the grid out, then loadSettings replaces settings and the records when a
		// stored record exists, then the splash images are loaded.
		initCells();
		loadSettings();
		setScreen(1);

		try {
			// commonImages is not among the arrays releaseImages drops, so it stays loaded for
			// every screen.
			commonImages = new Image[7];
			loadImages("common", commonImages, 0, 0, 7);
			// Eight clips, indices 0 to 7, serve playMusic, stopSound and playSound.
			for (int i = 0; i < 8; i++) {
				soundClips[i] = new SoundClip(1000, i);
			}
		} catch (Exception ex) {
			System.out.println("" + ex.toString());
		}
	}

	/**
	 * Runs under the canvas lock, like paint, so a paint cannot run while image arrays are being
	 * swapped.
	 */
	synchronized void setScreen(int id) {
		try {
			// The old images are kept when leaving play, the in-game menu, the confirm dialog or
			// the result screen, or when returnScreen is 15 or 3. Example: play to in-game menu
			// keeps playImages, which captureBackground needs to redraw the board; main menu to
			// help with returnScreen 3 keeps menuImages. Otherwise every per-screen array is
			// dropped before the new one loads.
			if (currentScreen != 15 && returnScreen != 15
				&& currentScreen != 18
				&& currentScreen != 16
				&& currentScreen != 4
				&& returnScreen != 3) {
				releaseImages();
			}
			switch (id) {
			case 1: // splash
				splashImages = new Image[1];
				loadImages("splash", splashImages, 0, 0, 1);
				break;

			case 2: // sound question
				soundImages = new Image[1];
				loadImages("enable_sound", soundImages, 0, 0, 1);
				break;

			case 3: // main menu
				menuImages = new Image[9];
				loadImages("menu", menuImages, 0, 0, 9);
				break;

			case 4: // game play
				playImages = new Image[43];
				loadImages("play", playImages, 0, 0, 43);
				break;

			case 7: // high score
				scoreImages = new Image[3];
				loadImages("score", scoreImages, 0, 0, 3);
				break;

			case 8: // about
				aboutImages = new Image[3];
				loadImages("about", aboutImages, 0, 0, 3);
				break;

			case 12: // options
				optionImages = new Image[12];
				loadImages("option", optionImages, 0, 0, 12);
				break;

			case 14: // help
				helpImages = new Image[4];
				loadImages("help", helpImages, 0, 0, 4);
				break;

			case 15: // in-game menu
				gameMenuImages = new Image[7];
				loadImages("gamemenu", gameMenuImages, 0, 0, 7);
				break;

			case 16: // confirm
				confirmImages = new Image[1];
				loadImages("confirm", confirmImages, 0, 0, 1);
				break;

			case 18: // level result
				resultImages = new Image[2];
				loadImages("result", resultImages, 0, 0, 2);
				break;

			case 19: // level select
				levelImages = new Image[8];
				loadImages("level", levelImages, 0, 0, 8);
				levelShotImages = new Image[30];
				loadImages("levelshot", levelShotImages, 0, 0, 30);
				break;

			default:
				break;
			}
			// Reached only if nothing above threw; an escaped exception leaves the previous screen
			// id in place.
			currentScreen = id;
		} catch (Exception ex) {
			System.out.print(ex.getMessage()); 	
		}

	}

	/**
	 * Nulls every per-screen image array except commonImages and asks for a collection, so only
	 * the next screen's images need to fit in memory.
	 */
	public void releaseImages() {
		splashImages = null;
		menuImages = null;
		optionImages = null;
		helpImages = null;
		confirmImages = null;
		gameMenuImages = null;
		playImages = null;
		resultImages = null;
		soundImages = null;
		aboutImages = null;
		levelImages = null;
		levelShotImages = null;
		System.gc();
	}

	/**
	 * Stops each clip, deallocates and closes its player, then nulls the slot; each step's
	 * exceptions are swallowed so one failing clip does not stop the rest.
	 */
	public void releaseSounds() {
		try {
			for (int i = 0; i < 8; i++) {
				if (soundClips[i] != null) {
					soundClips[i].stop();
					try {
						soundClips[i].player.deallocate();
						soundClips[i].player.close();
					} catch (Exception ex) {
					}
					soundClips[i].player = null;
					soundClips[i] = null;
				}
			}
		} catch (Exception localException) {
		}
	}

	/**
	 * Plays clip idx with 1 as the second play argument, where playSound passes 0, and only while
	 * settings[1] is 0.
	 */
	void playMusic(int idx) {
		
		if (settings[1] == 0) {
			soundClips[idx].play(idx, 1);
			musicStarted = true;
		}
	}

	/**
	 * A null slot, as left by releaseSounds, is skipped.
	 */
	void stopSound(int idx) {
		if (soundClips[idx] != null)
			soundClips[idx].stop();
	}

	public boolean musicStarted = false;

	/**
	 * Clip 0 is skipped while musicStarted is set. Only playMusic sets it; hideNotify and option
	 * changes clear it.
	 */
	public void playSound(int idx) {
		// Clip 0 goes through the musicStarted check; every other clip depends only on
		// settings[1].
		if (idx == 0) {
			if (!musicStarted) {
				if (settings[1] == 0)
					soundClips[idx].play(idx, 0);
			}
		} else {
			if (settings[1] == 0)
				soundClips[idx].play(idx, 0);
		}
	}

	/**
	 * Reads count images from /image/<name>.dat into arr, starting at index first. The file holds a
	 * block count, one 4-byte size per block, then the image bytes in block order. The first
	 * startBlock blocks are skipped.
	 */
	void loadImages(String name, Image[] arr, int first, int startBlock,
			int count) {
		// The resource name is /image/ plus name plus .dat; readInt turns a missing resource into
		// 0 values rather than an exception.
		StringBuffer p = new StringBuffer("/image/");
		p.append(name);
		p.append(".dat");
		InputStream rs = getClass().getResourceAsStream(p.toString());
		// Count of size entries in the header, needed to find where the image bytes begin.
		int blocks = readInt(rs);
		int size = 0;
		// Sizes of the skipped leading blocks are summed, since their bytes must be skipped too.
		for (int i = 0; i < startBlock; i++) {
			size += readInt(rs);
		}
		// One size per image to load, in the order the images follow in the file.
		int blockSizes[] = new int[count];
		for (int i = 0; i < count; i++) {
			blockSizes[i] = readInt(rs);
		}
		// Bytes between the last size read and the first wanted image: the rest of the size table
		// at 4 bytes each plus the skipped images. Example: 5 blocks, startBlock 1 of 200 bytes,
		// count 2 gives 200 + (5 - 1 - 2) * 4 = 208.
		int offset = size + (blocks - startBlock - count) * 4;
		try {
			new DataInputStream(rs).skipBytes(offset);
		} catch (Exception ex) {
		}
		for (int i = 0; i < count; i++) {
			int ret = 0;
			// Sized exactly to the block so readFully consumes precisely one image.
			imageBuffer = new byte[blockSizes[i]];
			try {
				// The whole block is read, so the next block starts where this one ends. A stream
				// that ends first leaves ret at 0 and the image null.
				new DataInputStream(rs).readFully(imageBuffer);
				ret = imageBuffer.length;
			} catch (Exception ex) {
			}
			try {
				// A failed decode leaves arr[first + i] null.
				arr[first + i] = Image.createImage(imageBuffer, 0, ret);
			} catch (Exception ex) {
			}
		}
		try {
			rs.close();
		} catch (Exception ex) {
		}
		rs = null;
		// Dropping the last buffer lets its bytes be collected once the images are built.
		imageBuffer = null;
	}

	/**
	 * Reads four bytes as a big-endian int; a failed read yields 0 for the missing bytes.
	 */
	int readInt(InputStream is) {

		byte[] buffer = new byte[4];
		try {
			// The buffer starts zeroed, so a read that meets the end leaves the missing bytes at 0.
			new DataInputStream(is).readFully(buffer, 0, 4);
		} catch (Exception ex) {
		}
		// Each byte is masked after shifting so sign extension of negative bytes cannot set higher
		// bits. Example: bytes 0x00 0x00 0x01 0x2C give 300.
		return ((buffer[0] << 24) & 0xff000000)
				| ((buffer[1] << 16) & 0x00ff0000)
				| ((buffer[2] << 8) & 0x0000ff00) | ((buffer[3]) & 0x000000ff);
	}

	/**
	 * Draws only the current screen; ids without a case, such as -1, draw nothing.
	 */
	protected synchronized void paint(Graphics g) {

		switch (currentScreen) {
		case 1:
			drawSplash(g);
			break;
		case 2:
			drawSound(g);
			break;
		case 3:
			drawMenu(g);
			break;
		case 4:
			drawPlay(g);
			break;
		case 7:
			drawScore(g);
			break;
		case 8:
			drawAbout(g);
			break;
		case 12:
			drawOption(g);
			break;
		case 14:
			drawHelp(g);
			break;
		case 15:
			drawGameMenu(g);
			break;
		case 16:
			drawConfirm(g);
			break;
		case 18:
			drawResult(g);
			break;
		case 19:
			drawLevelSelect(g);
			break;
		default:
			break;
		}
	}

	/**
	 * The result panel is centred and 15 px below middle, with the level number centred 160 px
	 * into it.
	 */
	void drawResult(Graphics g) {
		int x = (screenWidth - resultImages[0].getWidth()) / 2;
		int y = (screenHeight - resultImages[0].getHeight()) / 2 + 15;
		g.drawImage(resultImages[0], x, y, 20);
		// The digit image is a strip of ten glyphs, 0 to 9, so each is a tenth of its width.
		// Anchor 20 is Graphics.TOP | LEFT, so positions here are top-left corners.
		drawNumber(g, resultImages[1], currentLevel, x + 160, y + 13,
				resultImages[1].getWidth() / 10, resultImages[1].getHeight(), 1);
	}

	/**
	 * Draws the level number, browse arrows, soft-key labels and a thumbnail of the cars of the
	 * level last loaded by handleLevelKey.
	 */
	void drawLevelSelect(Graphics g) {
		int x = (screenWidth - levelImages[0].getWidth()) / 2;
		int y = (screenHeight / 10) - 20;
		int x1 = (screenWidth - levelShotImages[0].getWidth()) / 2;
		int y1 = y + levelImages[0].getHeight() + 2;

		g.drawImage(commonImages[0], 0, 0, 20);
		g.drawImage(levelImages[0], x, y, 20);
		// browsedBack swaps which arrow images appear, showing the direction of the last browse.
		if (browsedBack) {
			g.drawImage(levelImages[4], (x - 14), (y + levelImages[0].getHeight()/2 - 7), 20);
			g.drawImage(levelImages[5], ((x - 14) + levelImages[0].getWidth() +13), (y + levelImages[0].getHeight()/2 - 7), 20);
		} else {
			g.drawImage(levelImages[3], (x - 14), (y + levelImages[0].getHeight()/2 - 7), 20);
			g.drawImage(levelImages[6], ((x - 14) + levelImages[0].getWidth() +13), (y + levelImages[0].getHeight()/2 - 7), 20);
		}
		g.drawImage(levelImages[2], (screenWidth - levelImages[2].getWidth() - 2),
				(screenHeight - levelImages[2].getHeight() - 2), 20);
		g.drawImage(levelImages[7], 2, (screenHeight - levelImages[2].getHeight() - 2), 20);

		drawNumber(g, levelImages[1], currentLevel, screenWidth / 2, y
				+ levelImages[0].getHeight() / 2 + 2,
				levelImages[1].getWidth() / 10, levelImages[1].getHeight(), 1);

		g.drawImage(levelShotImages[0], x1, y1, 20);
		// Car pixel positions are turned back into cell offsets and scaled to the thumbnail.
		// Example: a car at x 86 is (86 - 18) / 34 = 2 cells right, so it is drawn 18 * 2 = 36 px
		// right of the thumbnail's inner corner at x1 + 23.
		for (int i = 0; i < carCount; i++) {
			g.drawImage(levelShotImages[cars[i].id], x1 + 23
					+ miniMapCellW * (cars[i].x - gridX) / cellWidth, y1 + 45
					+ miniMapCellH * (cars[i].y - gridY) / cellHeight, 20);
		}
	}

	/**
	 * Centres the title board and two text images, with the back label in the lower right corner.
	 */
	void drawAbout(Graphics g) {
		int x = (screenWidth - commonImages[5].getWidth()) / 2;
		int y = 0;
		int x1 = (screenWidth - aboutImages[1].getWidth()) / 2;
		int y1 = commonImages[5].getHeight() + 10;
		int x2 = (screenWidth - aboutImages[2].getWidth()) / 2;
		int y2 = commonImages[5].getHeight() + 20;

		g.drawImage(commonImages[0], 0, 0, 20);
		g.drawImage(commonImages[5], x, y, 20);
		g.drawImage(aboutImages[0], x, y, 20);
		g.drawImage(aboutImages[1], x1, y1, 20);
		g.drawImage(aboutImages[2], x2, y2, 20);
		g.drawImage(commonImages[6], (screenWidth - commonImages[6].getWidth() - 2),
				(screenHeight - commonImages[6].getHeight() - 2), 20);
	}

	// align: 0 = right-aligned at x, 1 = centred on x, 2 = left-aligned at x
	void drawNumber(Graphics g, Image image, int number, int x, int y,
			int digitWidth, int digitHeight, int align) {
		// Digits are collected least significant first into digits[0..last], then drawn from
		// digits[last] down so the most significant is leftmost. Zero skips the loop and draws one
		// 0.
		int rest = number;
		int digits[] = new int[100];
		int last = 0;
		// Example: 305 leaves digits [5, 0, 3] and last 2; centred on x 100 with 10 px glyphs,
		// startX is 100 - 15 = 85, drawing 3 at 85, 0 at 95 and 5 at 105.
		while (rest / 10 != 0) {
			digits[last] = rest % 10;
			rest /= 10;
			last++;
		}
		digits[last] = rest;
		if (align == 0) {
			int startX = x - (last + 1) * digitWidth;
			for (int d = last; d >= 0; d--) {
				g.drawRegion(image, digits[d] * digitWidth, 0, digitWidth, digitHeight,
						0, startX + (last - d) * digitWidth, y, 20);
			}

		} else if (align == 1) {
			int startX = x - ((last + 1) * digitWidth) / 2;
			for (int d = last; d >= 0; d--) {
				g.drawRegion(image, digits[d] * digitWidth, 0, digitWidth, digitHeight,
						0, startX + (last - d) * digitWidth, y, 20);
			}

		} else if (align == 2) {
			int startX = x;
			for (int d = last; d >= 0; d--) {
				g.drawRegion(image, digits[d] * digitWidth, 0, digitWidth, digitHeight,
						0, startX + (last - d) * digitWidth, y, 20);
			}

		}
	}

	/**
	 * Shows a number of seconds as hh:mm:ss, padding each part below 10 with a leading 0. Example:
	 * 3725 gives 1 h, 2 min, 5 s, drawn as 01:02:05.
	 */
	void drawTime(Graphics g, Image image, int time, int y) {
		int hours = time / 3600;
		int minutes = (time % 3600) / 60;
		int seconds = time % 60;

		// The strip holds eleven glyphs: digits 0 to 9 and the separator at index 10.
		int digitWidth = image.getWidth() / 11;

		// Centres roughly eight glyph widths, the width of hh:mm:ss, then shifts the result 20 px
		// right.
		int nextX = (screenWidth - image.getWidth() * 8 / 11) / 2 + 20;

		// A leading 0 is drawn first and the cursor moves one glyph so the single digit lands in
		// the second place.
		if (hours < 10) {
			drawNumber(g, image, 0, nextX, y, digitWidth, image.getHeight(),
					2);
			nextX += digitWidth;
		}
		drawNumber(g, image, hours, nextX, y, digitWidth, image.getHeight(), 2);
		if (hours < 10) {
			 nextX += digitWidth;
		} else {
			nextX += (digitWidth * 2);
		}
		// The separator glyph is cut from index 10 of the strip.
		g.drawRegion(image, digitWidth * 10, 0, digitWidth, image.getHeight(), 0,
				nextX, y, 20);

		nextX += digitWidth;
		if (minutes < 10) {
			drawNumber(g, image, 0, nextX, y, digitWidth, image.getHeight(),
					2);
			nextX += digitWidth;
		}
		drawNumber(g, image, minutes, nextX, y, digitWidth, image.getHeight(),
				2);
		if (minutes < 10) {
			 nextX += digitWidth;
		} else {
			nextX += (digitWidth * 2);
		}
		g.drawRegion(image, digitWidth * 10, 0, digitWidth, image.getHeight(), 0,
				nextX, y, 20);

		nextX += digitWidth;
		if (seconds < 10) {
			drawNumber(g, image, 0, nextX, y, digitWidth, image.getHeight(),
					2);
			nextX += digitWidth;
		}
		drawNumber(g, image, seconds, nextX, y, digitWidth, image.getHeight(),
				2);
	}
	
	/**
	 * Draws the board, every car sprite, the selection or drag overlay, the exit animation once
	 * started, and the four counters in the side panel.
	 */
	void drawPlay(Graphics g) {
		int panelX = 241;
		int bottomMargin = 1;
		int infoX = 281;
		int infoY = 34;
		int infoSpacing = 45;
		int attemptsX = 282;
		int attemptsY = 189;
		int drawMode = 0;

		g.drawImage(playImages[0], 0, 0, 20);
		int rightX = screenWidth - playImages[31].getWidth() - 1;
		int bottomY = screenHeight - playImages[30].getHeight() - bottomMargin;
		g.drawImage(playImages[30], panelX, bottomY, 20);
		g.drawImage(playImages[31], rightX, bottomY, 20);

		animFrame++;
		// Sprites are indexed by car id; the exit car is left out while the exit animation draws
		// its own copy.
		for (int i = 0; i < carCount; i++) {
			if (!dragHidesCar || cars[i].id != 1) {
				g.drawImage(playImages[cars[i].id], cars[i].x, cars[i].y, 20);
			}
		}
		// Records where car id 1 sits in cars, for checkWin and the exit animation.
		for (int i = 0; i < carCount; i++) {
			if (cars[i].id == 1) {
				exitCarIndex = i;
				break;
			}
		}
		drawCars(g, drawMode);
		// exitStarted is tested before solved is copied into it, so the animation begins on the
		// paint after the one that first sees solved.
		if (exitStarted) {
			drawExitAnimation(g);
		}
		if (solved) {
			exitStarted = true;
		}

		// Level, total score and move count stack 45 px apart, all centred on infoX; par moves sit
		// lower in the panel.
		drawNumber(g, playImages[36], currentLevel, infoX, infoY - 1,
				playImages[36].getWidth() / 10, playImages[36].getHeight(), 1);
		drawNumber(g, playImages[36], totalScore, infoX, infoY + infoSpacing,
				playImages[36].getWidth() / 10, playImages[36].getHeight(), 1);
		drawNumber(g, playImages[36], moveCount, infoX, infoY + infoSpacing * 2 - 1,
				playImages[36].getWidth() / 10, playImages[36].getHeight(), 1);

		drawNumber(g, playImages[36], parMoves, attemptsX, attemptsY,
				playImages[36].getWidth() / 10, playImages[36].getHeight(), 1);
	}

	/**
	 * Called by drawPlay on each paint once exitStarted is set, so each paint is one animation
	 * frame.
	 */
	void drawExitAnimation(Graphics g) {
		boolean finished = false;
		dragHidesCar = true;
		// Vibrates on the first frame only, since winPending is cleared straight away.
		if (winPending == 1) {
			vibrate(50);
			vibrate(50);
			winPending = 0;
		}
		// The car slides 5 px per frame until its left edge passes x 175, then is cropped 5 px
		// narrower per frame. Example: starting at x 18 it crosses once slideOffset * 5 exceeds
		// 157, at frame 32, and finishes 13 frames later.
		if (cars[exitCarIndex].x + slideOffset * 5 > 175) {
			slideFrames++;
			if (slideFrames > 12) {
				finished = true;
			} else {
				g.drawRegion(playImages[cars[exitCarIndex].id], 0, 0,
						playImages[cars[exitCarIndex].id].getWidth() - slideFrames
								* 5,
						playImages[cars[exitCarIndex].id].getHeight(), 0,
						cars[exitCarIndex].x + slideOffset * 5, cars[exitCarIndex].y,
						20);
			}
		} else {
			g.drawImage(playImages[cars[exitCarIndex].id], cars[exitCarIndex].x
					+ slideOffset * 5, cars[exitCarIndex].y, 20);
		}

		drawExitingCar(g, slideOffset);
		slideOffset++;
		// Resets the animation state for the next level, then updates records and score and shows
		// the result screen.
		if (finished) {
			slideOffset = 0;
			exitCarIndex = 0;
			slideFrames = 0;
			if (highestLevel < currentLevel) {
				highestLevel = currentLevel;
			}
			// The level's points are added before bestScore is compared, so a new best includes
			// this level.
			totalScore += movePoints(moveCount);
			if (bestScore < totalScore) {
				bestScore = totalScore;
			}
			returnScreen = 4;
			
			// frameTick is zeroed so run can count the 40 ticks the result screen stays up.
			elapsedSeconds = ((int) (System.currentTimeMillis() / 1000)) - levelStartTime;
			frameTick = 0;
			playSound(1);
			setScreen(18);
		}
	}

	/**
	 * Each pass sleeps frameDelay ms (50, so about 20 ticks a second plus work), updates
	 * screen-specific state and repaints, until running is cleared.
	 */
	public void run() {
		while (running) {
			try {
				Thread.sleep(frameDelay);
			} catch (Exception ex) {
				System.out.println(ex.getMessage());

			}

			// The size is re-read each tick so layout follows any change in the canvas size.
			screenWidth = getWidth();
			screenHeight = getHeight();
			// While hidden nothing advances, so timers on the splash and result screens wait.
			if (!paused) {
				frameTick++;

				// Keeps the tick count bounded; the screen timers only compare it against small
				// limits.
				if (frameTick > 10000)
					frameTick = 0;

				switch (currentScreen) {
				// The splash changes to the sound question after 20 ticks, about a second.
				case 1:
					if (frameTick > 20)
						setScreen(2);
					break;
				// On these screens pulseTicks counts to 3 and stops.
				case 2:
					if (pulseTicks < 3)
						pulseTicks++;
					break;
				case 3:
					if (pulseTicks < 3)
						pulseTicks++;
					break;
				case 12:
					if (pulseTicks < 3)
						pulseTicks++;
					break;

				case 18:
					// after a short pause the next level starts
					if (frameTick > 40) {
						// After 40 ticks on the result screen the win state is cleared and the
						// next level is loaded, wrapping from levelCount back to 1, with a fresh
						// move count and start time.
						solved = false;
						exitStarted = false;
						winPending = 0;
						currentLevel++;
						if (currentLevel > levelCount) {
							currentLevel = 1;
						}
						loadLevel(currentLevel);
						selectedCarId = 1;
						dragging = false;
						levelStartTime = (int) (System.currentTimeMillis() / 1000);
						moveCount = 0;
						dragHidesCar = false;
						setScreen(4);
						// With dragging just cleared, this fire press picks up car 1, so each new
						// level starts with the exit car grabbed.
						handleGameKey(-5);
						playSound(0);
					}
					// falls through to the help scroll check
				case 14:
					// The pointer above the thumb's middle (less 10 px) sets the down flag, below
					// it (plus 10 px) the up flag; within that 20 px band both are cleared.
					// scrollBarY and scrollTrackTop come from the last drawHelp.
					if (pointerY != -1) {
						if (pointerY <= (scrollBarY + helpImages[1].getHeight() / 2 - 10)
								&& pointerY >= scrollTrackTop) {
							helpScrollDown = true;
							helpScrollUp = false;
						} else if (pointerY >= (scrollBarY + helpImages[1]
								.getHeight() / 2 + 10)
								&& pointerY <= (scrollTrackTop + helpImages[2]
										.getHeight())) {
							helpScrollUp = true;
							helpScrollDown = false;
						} else {
							helpScrollUp = false;
							helpScrollDown = false;
						}
					}
					break;
				case 15:
					if (pulseTicks < 3)
						pulseTicks++;
					break;
				case 16:
					if (pulseTicks < 3)
						pulseTicks++;
					break;
				case 19:
					if (pulseTicks < 3)
						pulseTicks++;
					break;
				default:
					break;
				}

				// Repaints every unpaused tick, which also drives the exit animation frame by
				// frame.
				repaint();
			}

		}

	}

	/**
	 * Routes a press by screen; screens without a case ignore it.
	 */
	protected void pointerPressed(int x, int y) {

		switch (currentScreen) {

		// A tap on the splash goes straight to the main menu and starts music, skipping the sound
		// question.
		case 1:
			setScreen(3);
			playMusic(2);
			break;

		// The sound question routes presses to the same handler as level select.
		case 2:
			handleLevelPointer(x, y);
			break;

		case 3:
			handleMenuPointer(x, y);
			break;

		case 4:
			handlePlayPointer(x, y);
			break;

		case 12:
			handleOptionPointer(x, y);
			break;

		case 14:
			handleHelpPointer(x, y);
			break;

		case 15:
			handleGameMenuPointer(x, y);
			break;

		case 16:
			handleConfirmPointer(x, y);
			break;

		case 18:
			handleResultPointer(x, y);
			break;

		case 19:
			handleLevelPointer(x, y);
			break;

		default:
			break;
		}

	}

	void handlePlayPointer(int px, int py) {
	}

	void handleResultPointer(int px, int py) {
	}

	void handleLevelPointer(int px, int py) {
		int x = 0;
		int y = 0;
		int w = 0;
		int h = 0;

		if (px > x && px < w && py > y && px < h) {
			loadLevel(currentLevel);
			for (int i = 0; i < carCount; i++) {
				cars[i].x = cells[cars[i].cellId - 1].x;
				cars[i].y = cells[cars[i].cellId - 1].y;
			}
		}
	}

	void handleOptionPointer(int px, int py) {
	}

	void handleHelpPointer(int px, int py) {
	}

	void handleConfirmPointer(int px, int py) {
	}

	void handleGameMenuPointer(int px, int py) {
	}

	protected void pointerReleased(int px, int py) {

	}

	void handleMenuPointer(int px, int py) {
	}

	protected void pointerDragged(int px, int py) {

	}

	/**
	 * Draws the title board, three entries and two soft-key labels; menuIndex picks which entry
	 * uses its highlighted image (4, 5 or 6 instead of 1, 2 or 3).
	 */
	void drawMenu(Graphics g) {

		int x = (screenWidth - commonImages[5].getWidth()) / 2;
		int y = 0;
		int optionX = (screenWidth - menuImages[1].getWidth()) / 2;
		int optionY = commonImages[5].getHeight() + 20;
		int optionSpacing = 40;
		int bottomMargin = 5;
		int bottomY = (screenHeight - menuImages[7].getHeight() - bottomMargin);

		g.drawImage(commonImages[0], 0, 0, 20);
		g.drawImage(commonImages[5], x, y, 20);
		g.drawImage(menuImages[0], x, y, 20);
		if (menuIndex == 0) {
			g.drawImage(menuImages[4], optionX, optionY, 20);
			g.drawImage(menuImages[2], optionX, optionY + optionSpacing * 1, 20);
			g.drawImage(menuImages[3], optionX, optionY + optionSpacing * 2, 20);
		} else if (menuIndex == 1) {
			g.drawImage(menuImages[1], optionX, optionY, 20);
			g.drawImage(menuImages[5], optionX, optionY + optionSpacing * 1, 20);
			g.drawImage(menuImages[3], optionX, optionY + optionSpacing * 2, 20);
		}
		else if (menuIndex == 2) {
			g.drawImage(menuImages[1], optionX, optionY, 20);
			g.drawImage(menuImages[2], optionX, optionY + optionSpacing * 1, 20);
			g.drawImage(menuImages[6], optionX, optionY + optionSpacing * 2, 20);
		}
		
		// Soft-key labels sit 5 px from the bottom corners.
		g.drawImage(menuImages[7], bottomMargin, bottomY, 20);
		g.drawImage(menuImages[8], (screenWidth - menuImages[8].getWidth()-bottomMargin), bottomY, 20);
	}

	void drawSplash(Graphics g) {
		g.drawImage(splashImages[0], splashX, splashY, 20);
	}

	/**
	 * Draws the sound question with its two buttons, placed 40 px in from the left and 35 px in
	 * from the right, 55 px above the box's bottom.
	 */
	void drawSound(Graphics g) {
		int x = (screenWidth - soundImages[0].getWidth()) / 2;
		int y = (screenHeight - soundImages[0].getHeight()) / 2;
		int x1 = x + 40;
		int y1 = (y + soundImages[0].getHeight()) - 55;
		int x2 = (x + soundImages[0].getWidth()) - commonImages[2].getWidth() - 35;
		int y2 = y1;

		g.drawImage(commonImages[0], 0, 0, 20);
		g.drawImage(soundImages[0], x, y, 20);
		// soundIndex 0 draws the left button highlighted (image 3) and the right plain (image 2);
		// 1 swaps them using images 1 and 4.
		if (soundIndex == 0) {
			g.drawImage(commonImages[3], x1,  y1, 20);
			g.drawImage(commonImages[2], x2,  y2, 20);
		} else if (soundIndex == 1) {
			g.drawImage(commonImages[1], x1, y1, 20);
			g.drawImage(commonImages[4], x2, y2, 20);
		}
	}

	/**
	 * Draws three option rows, each a label, left and right arrows and a value image, then a
	 * fourth button, with the back label in the corner.
	 */
	void drawOption(Graphics g) {
		int boardY1 = 0;
		int optionY1 = 0;
		int optionSpacing1 = 0;
		int optionY2 = 0;
		int optionSpacing2 = 0;
		int optionY3 = 0;
		int optionSpacing3 = 0;
		int defaultY = 0;

		int x = (screenWidth - commonImages[5].getWidth()) / 2;
		

		g.drawImage(commonImages[0], 0, 0, 20);
		g.drawImage(commonImages[5], x, boardY1, 20);
		g.drawImage(optionImages[0], x, boardY1, 20);
		// Rows are laid out top to bottom: each value image sits just below its label, and the
		// next label starts one label height plus one value height, less 4 px, below the previous
		// one.
		optionY1 = optionImages[0].getHeight() - 2;
		optionSpacing1 = optionY1 + optionImages[1].getHeight() + 2;
		g.drawImage(optionImages[1], (screenWidth - optionImages[1].getWidth()) / 2, optionY1, 20);
		g.drawImage(optionImages[5],(screenWidth - optionImages[6].getWidth()) / 2 - optionImages[5].getWidth() - 5, optionSpacing1, 20);
		g.drawImage(optionImages[4],(screenWidth + optionImages[6].getWidth()) / 2 + 5, optionSpacing1, 20);
		// A setting of 0 shows images 6 or 8 and 1 shows 7 or 9; the higher image of each pair
		// marks the row optionIndex has selected.
		if (settings[0] == 0) {
			if (optionIndex == 0) {
				g.drawImage(optionImages[8],
						(screenWidth - optionImages[8].getWidth()) / 2,
						optionSpacing1 - 7, 20);
			} else
				g.drawImage(optionImages[6],
						(screenWidth - optionImages[6].getWidth()) / 2,
						optionSpacing1 - 7, 20);
		} else if (settings[0] == 1) {
			if (optionIndex == 0) {
				g.drawImage(optionImages[9],
						(screenWidth - optionImages[9].getWidth()) / 2,
						optionSpacing1 - 7, 20);
			} else
				g.drawImage(optionImages[7],
						(screenWidth - optionImages[7].getWidth()) / 2,
						optionSpacing1 - 7, 20);

		}
		// Second row, for settings[1], laid out from the first row's position.
		optionY2 = optionY1 + optionImages[1].getHeight()
				+ optionImages[6].getHeight() - 4;
		optionSpacing2 = optionY2 + optionImages[1].getHeight() + 2;
		g.drawImage(optionImages[2], (screenWidth - optionImages[2].getWidth()) / 2,
				optionY2, 20);
		g.drawImage(optionImages[5],
				(screenWidth - optionImages[6].getWidth()) / 2 - optionImages[5].getWidth() - 5,
				optionSpacing2, 20);
		g.drawImage(optionImages[4],
				(screenWidth + optionImages[6].getWidth()) / 2 + 5,
				optionSpacing2, 20);
		if (settings[1] == 0) {
			if (optionIndex == 1) {
				g.drawImage(optionImages[8],
						(screenWidth - optionImages[8].getWidth()) / 2,
						optionSpacing2 - 7, 20);
			} else
				g.drawImage(optionImages[6],
						(screenWidth - optionImages[6].getWidth()) / 2,
						optionSpacing2 - 7, 20);
		} else if (settings[1] == 1) {
			if (optionIndex == 1) {
				g.drawImage(optionImages[9],
						(screenWidth - optionImages[9].getWidth()) / 2,
						optionSpacing2 - 7, 20);
			} else
				g.drawImage(optionImages[7],
						(screenWidth - optionImages[7].getWidth()) / 2,
						optionSpacing2 - 7, 20);
		}
		optionY3 = optionY2 + optionImages[2].getHeight()
				+ optionImages[6].getHeight() - 4;
		optionSpacing3 = optionY3 + optionImages[1].getHeight() + 2;
		g.drawImage(optionImages[3], (screenWidth - optionImages[3].getWidth()) / 2,
				optionY3, 20);
		g.drawImage(optionImages[5],
				(screenWidth - optionImages[6].getWidth()) / 2 - optionImages[5].getWidth() - 5,
				optionSpacing3, 20);
		g.drawImage(optionImages[4],
				(screenWidth + optionImages[6].getWidth()) / 2 + 5,
				optionSpacing3, 20);
		if (settings[2] == 0) {
			if (optionIndex == 2) {
				g.drawImage(optionImages[8],
						(screenWidth - optionImages[8].getWidth()) / 2,
						optionSpacing3 - 7, 20);
			} else
				g.drawImage(optionImages[6],
						(screenWidth - optionImages[6].getWidth()) / 2,
						optionSpacing3 - 7, 20);
		} else if (settings[2] == 1) {
			if (optionIndex == 2) {
				g.drawImage(optionImages[9],
						(screenWidth - optionImages[9].getWidth()) / 2,
						optionSpacing3 - 7, 20);
			} else
				g.drawImage(optionImages[7],
						(screenWidth - optionImages[7].getWidth()) / 2,
						optionSpacing3 - 7, 20);
		}
		defaultY = optionY3 + optionImages[3].getHeight()
				+ optionImages[6].getHeight() + 1;
		// optionIndex 3 selects the button under the rows; image 11 is its highlighted form.
		if (optionIndex == 3) {
			g.drawImage(optionImages[11],
					(screenWidth - optionImages[10].getWidth()) / 2,
					defaultY, 20);
		} else {
			g.drawImage(optionImages[10],
					(screenWidth - optionImages[10].getWidth()) / 2,
					defaultY, 20);
		}
		g.drawImage(commonImages[6], (screenWidth - commonImages[6].getWidth() - 2),
				(screenHeight - commonImages[6].getHeight() - 2), 20);
	}

	/**
	 * Shows a scrollable window of the tall help text image with a thumb beside it.
	 */
	void drawHelp(Graphics g) {
		int helpPadding = 13;
		int helpY = 14;
		int x = (screenWidth - commonImages[5].getWidth()) / 2;
		int y = 0;
		
		g.drawImage(commonImages[0], 0, 0, 20);
		g.drawImage(commonImages[5], x, y, 20);
		g.drawImage(helpImages[0], x, y, 20);
		
		int x1 = (screenWidth - helpImages[1].getWidth()) / 2;
		int y1 = commonImages[5].getHeight() + 15;
		g.drawImage(helpImages[1], x1, y1, 20);
		// Copies scrollViewHeight rows of the text image starting at row scrollPos, which is how
		// scrolling works without moving anything else.
		g.drawRegion(helpImages[3], 0, scrollPos,
				helpImages[3].getWidth(), this.scrollViewHeight, 0, x1 + helpPadding, y1 + helpY, 20);
		// Stored for run's pointer check, which uses the value from the most recent paint.
		scrollTrackTop = y1 + helpY;

		scrollBarX = x1 + helpImages[1].getWidth() - 20;
		// scroll thumb position proportional to the scrolled part of the text
		scrollBarY = (scrollTrackTop + 2)
				+ ((scrollTrackTop + this.scrollViewHeight)
						- helpImages[2].getHeight() - (scrollTrackTop + 2))
				* this.scrollPos / (helpImages[3].getHeight() - this.scrollViewHeight);
		// Example thumb: view 122, text 522 high, thumb 20 high, scrollPos 200: travel is 122 - 20
		// - 2 = 100 px, so the thumb sits 2 + 100 * 200 / 400 = 52 px below the track top. The
		// text image must be taller than scrollViewHeight or that division is by zero.
		g.drawImage(helpImages[2], scrollBarX, scrollBarY, 20);
		g.drawImage(commonImages[6], (screenWidth - commonImages[6].getWidth()) - 5,
				(screenHeight - commonImages[6].getHeight()) - 5, 20);
	}

	/**
	 * Draws the darkened play snapshot, then the title board and three entries, gameMenuIndex
	 * picking the highlighted one.
	 */
	void drawGameMenu(Graphics g) {
		// Building the snapshot repaints the whole board into an image, so it is done once per
		// opening, not every frame.
		if(snapshotPending) {
			captureBackground();
			snapshotPending = false;
		}
		g.drawImage(snapshot, 0, 0, 20);
		
		int x = (screenWidth - commonImages[5].getWidth()) / 2;
		int y = 0;
		g.drawImage(commonImages[5], x, y, 20);
		g.drawImage(gameMenuImages[0], x, y, 20);
		int x1 = (screenWidth - gameMenuImages[1].getWidth()) / 2;
		int y1 = commonImages[5].getHeight() + 20;
		int optionSpacing = 60;
		
		if (gameMenuIndex == 0) {
			g.drawImage(gameMenuImages[2], x1, y1, 20);
			g.drawImage(gameMenuImages[3], x1, y1 + optionSpacing, 20);
			g.drawImage(gameMenuImages[5], x1, y1 + optionSpacing * 2, 20);
		} else if(gameMenuIndex == 1) {
			g.drawImage(gameMenuImages[1], x1, y1, 20);
			g.drawImage(gameMenuImages[4], x1, y1 + optionSpacing, 20);
			g.drawImage(gameMenuImages[5], x1, y1 + optionSpacing * 2, 20);
		} else if(gameMenuIndex == 2) {
			g.drawImage(gameMenuImages[1], x1, y1, 20);
			g.drawImage(gameMenuImages[3], x1, y1 + optionSpacing, 20);
			g.drawImage(gameMenuImages[6], x1, y1 + optionSpacing * 2, 20);
		}

	}

	/**
	 * The dialog is drawn for returnScreen 3 or 15, with the same layout as the sound question;
	 * any other returnScreen draws nothing.
	 */
	void drawConfirm(Graphics g) {
		if (!running)
			return;
		// Both branches draw the same image; confirmIndex 0 highlights the left button, 1 the
		// right.
		if (returnScreen == 3) {
			int x = (screenWidth - confirmImages[0].getWidth()) / 2;
			int y = (screenHeight - confirmImages[0].getHeight()) / 2;
			int x1 = x + 40;
			int y1 = (y + confirmImages[0].getHeight()) - 55;
			int x2 = (x + confirmImages[0].getWidth()) - commonImages[2].getWidth() - 35;
			int y2 = y1;

			g.drawImage(commonImages[0], 0, 0, 20);
			g.drawImage(confirmImages[0], x, y, 20);
			if (confirmIndex == 0) {
				g.drawImage(commonImages[3], x1, y1, 20);
				g.drawImage(commonImages[2], x2, y2, 20);
			} else if (confirmIndex == 1) {
				g.drawImage(commonImages[1], x1, y1, 20);
				g.drawImage(commonImages[4], x2, y2, 20);
			}
		} else if (returnScreen == 15) {
			int x = (screenWidth - confirmImages[0].getWidth()) / 2;
			int y = (screenHeight - confirmImages[0].getHeight()) / 2;
			int x1 = x + 40;
			int y1 = (y + confirmImages[0].getHeight()) - 55;
			int x2 = (x + confirmImages[0].getWidth()) - commonImages[2].getWidth() - 35;
			int y2 = y1;

			g.drawImage(commonImages[0], 0, 0, 20);
			g.drawImage(confirmImages[0], x, y, 20);
			if (confirmIndex == 0) {
				g.drawImage(commonImages[3], x1, y1, 20);
				g.drawImage(commonImages[2], x2, y2, 20);
			} else if (confirmIndex == 1) {
				g.drawImage(commonImages[1], x1, y1, 20);
				g.drawImage(commonImages[4], x2, y2, 20);
			}
		}
	}

	/**
	 * Shows highest level and best score right-aligned 60 px right of centre, then the stored time
	 * on the third row.
	 */
	void drawScore(Graphics g) {
		int margin = 15;
		int spacing = 45;
		int x = (screenWidth - commonImages[5].getWidth()) / 2;
		int y = 0;
		g.drawImage(commonImages[0], 0, 0, 20);
		g.drawImage(commonImages[5], x, y, 20);
		g.drawImage(scoreImages[0], x, y, 20);
		
		
		int x2 = (screenWidth - scoreImages[1].getWidth()) / 2;
		int y2 = commonImages[5].getHeight() + 10;
		
		g.drawImage(scoreImages[1], x2, y2, 20);
		
		// The score screen's glyph strip has 11 glyphs, so the digit width is a eleventh of it.
		drawNumber(g, scoreImages[2], highestLevel, screenWidth / 2 + 60,
				y2 + 15, scoreImages[2].getWidth() / 11,
				scoreImages[2].getHeight(), 0);
	
		drawNumber(g, scoreImages[2], bestScore, screenWidth / 2 + 60,
				y2 + margin + spacing + 15, scoreImages[2].getWidth() / 11,
				scoreImages[2].getHeight(), 0);
	
		// The time row sits (15 + 45 + 5) * 2 = 130 px below the text image's top.
		drawTime(g, 
		scoreImages[2], 
		elapsedSeconds,
		y2 + (margin + spacing + 5) *2);
		
		g.drawImage(commonImages[6], (screenWidth - commonImages[6].getWidth() - 2),
				(screenHeight - commonImages[6].getHeight() - 2), 20);

	}

	/**
	 * Writes settings[0..2], highestLevel, bestScore and elapsedSeconds as six big-endian ints, 24
	 * bytes, to record 1 of the ParkingRush store, creating the store if needed.
	 */
	void saveSettings() {
		try {
			saveStore = RecordStore.openRecordStore("ParkingRush", true);
			// Only the first offset bytes, 24 here, go into the record; the rest of the buffer is
			// unused space.
			byte[] data = new byte[100];
			int offset = 0;
			offset = writeInt(settings[0], data, offset);
			offset = writeInt(settings[1], data, offset);
			offset = writeInt(settings[2], data, offset);
			offset = writeInt(highestLevel, data, offset);
			offset = writeInt(bestScore, data, offset);
			offset = writeInt(elapsedSeconds, data, offset);
			// A new store gets record 1 by adding it; afterwards record 1 is overwritten in place.
			if (saveStore.getNumRecords() == 0) {
				saveStore.addRecord(data, 0, offset);
			} else {
				saveStore.setRecord(1, data, 0, offset);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				// If the open failed, saveStore is null and this close throws, which the catch
				// below prints.
				saveStore.closeRecordStore();
				saveStore = null;
				System.gc();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Reads the six ints saveSettings writes, in the same order; with no store, it falls through
	 * to saveSettings so the store is created with the current values.
	 */
	void loadSettings() {
		try {
			// false means a missing store throws here, so nothing below runs and settings keeps
			// its defaults.
			saveStore = RecordStore.openRecordStore("ParkingRush", false);
			ByteArrayInputStream bytes = new ByteArrayInputStream(saveStore.getRecord(1));
			DataInputStream in = new DataInputStream(bytes);
			// A fresh array is made only after the record was read, so a failed open or read of
			// record 1 leaves the old settings array in place.
			settings = new int[3];
			settings[0] = in.readInt();
			settings[1] = in.readInt();
			settings[2] = in.readInt();
			highestLevel = in.readInt();
			bestScore = in.readInt();
			elapsedSeconds = in.readInt();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				// When the open failed saveStore is still null, so this close throws and the catch
				// creates the store.
				saveStore.closeRecordStore();
				saveStore = null;
				System.gc();
			} catch (Exception ex) {
				ex.printStackTrace();
				// no store yet: create it with the current values
				saveSettings();
			}
		}
	}

	// Writes a big-endian int and returns the next offset
	int writeInt(int value, byte[] data, int offset) {
		// Example: 300 is written as 0x00 0x00 0x01 0x2C and offset advances by 4.
		data[offset++] = (byte) ((value & 0xff000000) >> 24);
		data[offset++] = (byte) ((value & 0x00ff0000) >> 16);
		data[offset++] = (byte) ((value & 0x0000ff00) >> 8);
		data[offset++] = (byte) (value & 0x000000ff);
		return offset;
	}

	// Renders the play screen off-screen and darkens it as the in-game menu background
	void captureBackground() {
		// The buffer is a fixed 320 by 240, independent of the screen size.
		int left = 0; 
		int top = 0; 
		int w = 320; 
		int h = 240; 
		snapshot = Image.createImage(w, h);
		snapshotGraphics = snapshot.getGraphics();
		int[] rgb = new int[w * h];
		snapshotGraphics.setClip(left, top, w, h);
		// Runs drawPlay into the image, so drawPlay's side effects, such as refreshing
		// exitCarIndex, happen here too.
		drawPlay(snapshotGraphics);
		snapshot.getRGB(rgb, 0, w, left, top, w, h);
		for (int ii = 0; ii < rgb.length; ii++) {
			int alpha = rgb[ii] >>> 24;
			int red = (rgb[ii] & 0x00ff0000) >>> 16;
			int green = (rgb[ii] & 0x0000ff00) >>> 8;
			int blue = rgb[ii] & 0x000000ff;
			// Each colour channel is cut to a third and alpha kept, e.g. 255 becomes 85; the
			// channels don't overlap, so adding them rebuilds the pixel.
			red = (red * 5) / 15;
			green = (green * 5) / 15;
			blue = (blue * 5) / 15;
			rgb[ii] = (alpha << 24) + (red << 16) + (green << 8) + blue;
		}
		snapshotGraphics.drawImage(Image.createRGBImage(rgb, w, h, true), 0, 0, 20);
	}

	/**
	 * Vibrates only while settings[2] is 0 and the midlet reference is set.
	 */
	void vibrate(int duration) {
		if(settings[2] == 0) {
			if(midlet != null)
			midlet.display.vibrate(duration);
		}
	}

	/**
	 * Acts only when returning from a hide; otherwise showing the canvas changes nothing.
	 */
	protected void showNotify() {
		if (paused) {
			paused = false;
			// Coming back to a game opens the in-game menu over a fresh snapshot instead of
			// resuming play at once.
			if (currentScreen == 4 && pausedInGame) {
				setScreen(15);
				snapshotPending = true;
				pausedFlag = false;
				pulseTicks = 0;

				pointerCount = 0;
			}
			// Music restarts on the main menu, help, and on options or confirm opened from the
			// main menu; after the switch above currentScreen is 15, which is not in this list.
			if (currentScreen == 3 || currentScreen == 14 || (currentScreen == 12 && returnScreen == 3) || (currentScreen == 16 && returnScreen == 3)) 
				playMusic(2);
			
		}
	}

	protected void hideNotify() {
		if (!paused) {
			paused = true;
			// Hidden during play, the return opens the in-game menu (see showNotify).
			pausedInGame = currentScreen == 4;
			// Stops clip 2, the clip playMusic(2) starts for menus, and clears musicStarted so
			// later button clicks are heard again.
			stopSound(2);
			musicStarted = false;

		}
	}

	/**
	 * Gives each cell its id and size and clears its car, then sets its pixel position from its
	 * row and column.
	 */
	void initCells() {

		for (int i = 0; i < cellCount; i++) {
			cells[i].id = i + 1;
			cells[i].x = 0;
			cells[i].y = 0;
			cells[i].height = cellHeight;
			cells[i].width = cellWidth;
			cells[i].carId = 0;
			cells[i].occupied = false;

		}

		for (int i = 0; i < cellCount; i++) {

			int col = i % 6;
			int row = i / 6;

			// Example: cells[13], cell id 14, has column 1 and row 2, so it sits at x 18 + 34 =
			// 52, y 18 + 68 = 86.
			cells[i].x = gridX + (cellWidth * col);
			cells[i].y = gridY + (cellHeight * row);

		}

	}

	/**
	 * Each call clears all maxCars slots, so cars beyond a smaller new carCount hold no old data.
	 */
	public void loadLevel(int levelId) {

		// Reset all cars to empty state before loading the new level
		for (int i = 0; i < maxCars; i++) {
			cars[i].id = 0;
			cars[i].x = 0;
			cars[i].y = 0;
			cars[i].label = "";
			cars[i].hCell = 0;
			cars[i].hOffset = 0;
			cars[i].vOffset = 0;
			cars[i].vCell = 0;
			cars[i].orientation = "";
			cars[i].cellId = 0;
		}
		loadLevelFile(levelId);

		// Position each car at its assigned starting cell
		for (int i = 0; i < carCount; i++) {
			cars[i].x = cells[cars[i].cellId - 1].x;
			cars[i].y = cells[cars[i].cellId - 1].y;
		}
		// Runs after the positions are set; it records each car's id on its start cell.
		assignCarCells();

	}

	/**
	 * Reads one level from the CRLF-separated text resource: a leading number, a -N- header per
	 * level, then car count, par moves, one ignored line, and three lines per car.
	 */
	void loadLevelFile(int levelId) {
		// Read level data from carposition.txt
		String txtfile = "carposition.txt";
		String token = "";
		// Clear occupancy flags for all cells before loading
		for (int i = 0; i < cellCount; i++) {
			cellOccupied[i] = false;
		}
		InputStream is = this.getClass().getResourceAsStream(txtfile);
		try {
			// The first token is parsed but not used
			token = readToken(is).toString();
			Integer.parseInt(token);

			// Seek the matching level header (e.g. "-1-", "-2-")
			do {
				token = readToken(is).toString();
			} while (!token.equals("-" + levelId + "-"));

			// Car count and par moves come right after the header line.
			token = readToken(is).toString();
			carCount = Integer.parseInt(token);

			token = readToken(is).toString();
			parMoves = Integer.parseInt(token);

			// This line is read and not used; the car lines start after it.
			token = readToken(is).toString();
			// Parse each car line: id, cellId, orientation
			for (int i = 0; i < carCount; i++) {
				token = readToken(is).toString();
				cars[i].id = Integer.parseInt(token);

				token = readToken(is).toString();
				int carCell = Integer.parseInt(token);
				cars[i].cellId = carCell;

				token = readToken(is).toString();
				cars[i].orientation = token;

				// Mark the cells this car covers as occupied
				if (cars[i].orientation.equals("H2")) { // Horizontal ×2
					// Covered cells run right from the start cell. Example: H2 at cell 13 marks
					// cell ids 13 and 14 at indices 12 and 13; H3 at 13 also marks 15.
					cells[carCell - 1].occupied = true;
					cells[carCell].occupied = true;
					cells[carCell - 1].carId = cars[i].id;
					cells[carCell].carId = cars[i].id;
					cellOccupied[carCell - 1] = true;
					cellOccupied[carCell] = true;
				} else if (cars[i].orientation.equals("V2")) { // Vertical ×2
					// Covered cells run down one row, 6 ids, at a time. Example: V2 at cell 4
					// marks cell ids 4 and 10 at indices 3 and 9.
					cells[carCell - 1].occupied = true;
					cells[carCell + 5].occupied = true;
					cells[carCell - 1].carId = cars[i].id;
					cells[carCell + 5].carId = cars[i].id;
					cellOccupied[carCell - 1] = true;
					cellOccupied[carCell + 5] = true;
				} else if (cars[i].orientation.equals("H3")) { // Horizontal ×3
					cells[carCell - 1].occupied = true;
					cells[carCell].occupied = true;
					cells[carCell + 1].occupied = true;
					cells[carCell - 1].carId = cars[i].id;
					cells[carCell].carId = cars[i].id;
					cells[carCell + 1].carId = cars[i].id;
					cellOccupied[carCell - 1] = true;
					cellOccupied[carCell] = true;
					cellOccupied[carCell + 1] = true;
				} else if (cars[i].orientation.equals("V3")) { // Vertical ×3
					// V3 adds a third cell two rows down; at cell 4 it covers ids 4, 10 and 16.
					cells[carCell - 1].occupied = true;
					cells[carCell + 5].occupied = true;
					cells[carCell + 11].occupied = true;
					cells[carCell - 1].carId = cars[i].id;
					cells[carCell + 5].carId = cars[i].id;
					cells[carCell + 11].carId = cars[i].id;
					cellOccupied[carCell - 1] = true;
					cellOccupied[carCell + 5] = true;
					cellOccupied[carCell + 11] = true;
				}
			}
		} catch (Exception ex) {
		  	System.out.println(ex.getMessage());
		}
		try {
			is.close();
		} catch (Exception ex) {
		}

	}

	// Reads characters up to the next "\r\n"; the end of the stream throws EOFException
	StringBuffer readToken(InputStream is) throws IOException {
		// (char) -1 is 0xFFFF, so end of stream is caught after the cast.
		char ch;
		StringBuffer token = new StringBuffer();
		do {
			ch = (char) is.read();
			if (ch == (char) -1)
				throw new EOFException("end of level file");
			// A '\r' not followed by '\n' is dropped and the character after it is kept in the
			// token.
			if (ch == '\r') {
				ch = (char) is.read();
				if (ch == '\n')
					break;
			}
			token.append(ch);
		} while (true);
		return token;
	}

	/**
	 * Sets the carId of each car's start cell by comparing all 36 cells with every car.
	 */
	void assignCarCells() {

		for (int i = 0; i < cellCount; i++) {

			for (int j = 0; j < carCount; j++) {
				if (cells[i].id == cars[j].cellId) {
					cells[i].carId = cars[j].id;

				}
			}
		}
	}

	
	/**
	 * Other key codes pass through unchanged, so -6 and -7 reach the handlers as the device sends
	 * them.
	 */
	protected void keyPressed(int keyCode) {

		int key = keyCode;
		// Number keys 2, 4, 6, 8 and 5 act as up, left, right, down and fire
		if (keyCode == KEY_NUM2) {
			key = -1;
		} else if (keyCode == KEY_NUM4) {
			key = -3;
		} else if (keyCode == KEY_NUM6) {
			key = -4;
		} else if (keyCode == KEY_NUM8) {
			key = -2;
		} else if (keyCode == KEY_NUM5) {
			key = -5;
		}
		// Splash and result screens have no key handling; the splash leaves on its own timer or on
		// a tap.
		switch (currentScreen) {

		case 2:
			handleSoundKey(key);
			break;
		case 3:
			handleMenuKey(key);
			break;
		case 4:
			handleGameKey(key);
			break;
		case 7:
			handleScoreKey(key);
			break;
		case 8:
			handleAboutKey(key);
			break;
		case 12:
			handleOptionKey(key);
			break;
		case 14:
			handleHelpKey(key);
			break;
		case 15:
			handleGameMenuKey(key);
			break;
		case 16:
			handleConfirmKey(key);
			break;
		case 19:
			handleLevelKey(key);
			break;
		default:
			break;
		}

	}

	/**
	 * -7 returns to the main menu, fire or -6 starts the shown level, and the arrow pairs browse
	 * levels, reloading each so the thumbnail shows it.
	 */
	void handleLevelKey(int keyCode) {
		switch (keyCode) {
		case -7:
			setScreen(3);
			playSound(0);
			break;

		// Starts play with car 1 selected, no drag, zero moves and a fresh start time; the level
		// is already loaded by browsing.
		case -6:
		case -5:
			selectedCarId = 1;
			dragging = false;
			levelStartTime = (int) (System.currentTimeMillis() / 1000);

			moveCount = 0;
			running = true;
			setScreen(4);
			playSound(0);
			break;

		case -4:
		case -1:
			// browsedBack, set by a browse down, picks the arrow images drawLevelSelect shows.
			if (browsedBack)
				browsedBack = false;
			// Browsing stops at highestLevel+1 and at levelCount. Example: with highestLevel 0
			// only level 1 is offered; with 3, levels up to 4 are.
			if (currentLevel<= highestLevel && currentLevel < levelCount)
				currentLevel++;
			playSound(0);
			// Reloaded even when the level did not change, e.g. browsing up past the last offered
			// level.
			loadLevel(currentLevel);
			break;

		// Browsing down stops at level 1.
		case -3:
		case -2:
			if (!browsedBack)
				browsedBack = true;
			if ((currentLevel > 1))
				currentLevel--;
			playSound(0);
			loadLevel(currentLevel);
			break;

		default:
			break;
		}
	}

	/**
	 * Left and right pick between the two buttons; fire applies the choice and opens the main
	 * menu.
	 */
	void handleSoundKey(int key) {

		switch (key) {
		case -5:
			switch (soundIndex) {
			case 0:
				settings[0] = 0;
				settings[1] = 0;
				break;
			case 1:
				settings[0] = 1;
				settings[1] = 1;
				break;
			default:
				break;
			}
			// With sound turned off, settings[1] is 1 and playMusic and playSound do nothing.
			setScreen(3);
			playMusic(2);
			playSound(0);
			break;

		case -4:
			if (soundIndex == 0)
				soundIndex = 1;
			break;

		case -3:
			if (soundIndex == 1)
				soundIndex = 0;
			break;

		default:
			break;
		}
	}

	/**
	 * Fire acts on confirmIndex; left and right move between its two values.
	 */
	void handleConfirmKey(int key) {
		
		switch (key) {
		case -5:

			switch (confirmIndex) {
			case 0:
				// From the in-game menu, 0 abandons the game for the main menu, restarting the
				// music if settings[0] is 0.
				if (returnScreen == 15) {
					returnScreen = -1;
					setScreen(3);
					confirmIndex = 0;
					if (settings[0] == 0) {
						stopSound(2);
						playMusic(2);
					}
					
					playSound(0);

				} else {
					// From the main menu, 0 stops the music and closes the application.
					stopSound(2);
				    midlet.destroyApp(false);
			     }
				break;

			case 1:
				// 1 goes back to the screen that opened the dialog.
				setScreen(returnScreen);
				returnScreen = -1;

				playSound(0);
				break;

			default:
				break;
			}
			break;

		case -4:
			if (confirmIndex == 0)
				confirmIndex = 1;
			break;

		case -3:
			if (confirmIndex == 1)
				confirmIndex = 0;
			break;

		default:
			break;
		}

	}

	/**
	 * Fire acts on gameMenuIndex; down and up move it between 0 and 2, clicking only when it
	 * changes.
	 */
	void handleGameMenuKey(int key) {
		switch (key) {
		case -5:

			switch (gameMenuIndex) {

			case 0:
				// Resumes by setting the screen id directly, not through setScreen; the play
				// images were kept when the menu opened, so nothing is reloaded.
				currentScreen = 4;
				returnScreen = -1;
				running = true;
				playSound(0);
				break;

			case 1:
				// returnScreen 15 brings the options screen, and setScreen's keep rule, back to
				// this menu.
				returnScreen = 15;
				
				setScreen(12);
				optionIndex = 0;

				playSound(0);

				break;

			case 2:
				returnScreen = 15;
				setScreen(16);
				playSound(0);
				break;

			default:
				break;
			}
			break;

		// Down stops at the last entry and up at the first.
		case -2:
			if (gameMenuIndex != 2) {
				gameMenuIndex++;
				playSound(0);
			}

			break;

		case -1:
			if (gameMenuIndex != 0) {
				gameMenuIndex--;
				playSound(0);
			}

			break;

		default:
			break;
		}

	}

	/**
	 * Fire or -7 leaves help; -2 and -1 scroll the text by 5 px.
	 */
	void handleHelpKey(int key) {

		switch (key) {
		case -5:
		case -7:
			setScreen(returnScreen);
			returnScreen = -1;

			playSound(0);
			break;

		// Scrolling stops where the window's bottom meets the text image's bottom.
		case -2:
			helpScrollUp = true;
			scrollPos += 5;
			if (scrollPos > (helpImages[3].getHeight() - scrollViewHeight)) {
				scrollPos = helpImages[3].getHeight() - scrollViewHeight;
			}
			break;

		// Scrolling stops at the top of the text.
		case -1:
			helpScrollDown = true;
			scrollPos -= 5;
			if (scrollPos < 0) {
				scrollPos = 0;
			}
			break;

		default:
			break;
		}

	}

	/**
	 * While dragging, arrows move the dragged car one cell; otherwise they move the selection.
	 * Fire picks up or drops, -6 restarts, -7 opens the in-game menu. Nothing happens once solved.
	 */
	void handleGameKey(int key) {
		gameInputStarted = true;
		int idx = 0;
		if (!solved) {
			switch (key) {
			case -4:
				// Right moves a horizontal car. Its index is found by id; if none matches, idx
				// stays 0.
				if (dragging) {
					for (int i = 0; i < carCount; i++) {
						if (cars[i].id == dragCarId) {
							idx = i;
							break;
						}
					}
					// Fills hCell and hOffset (or vCell and vOffset) from the car's current start
					// cell.
					updateDragCell();
				
					// Car 1 with hCell 18 is already at the row's end, so the key does nothing.
					if (dragCarId == 1 && cars[idx].hCell == 18) {
						break;
					}
					// H2 right: hCell must not be a row's last cell and the cell after it must be
					// free. Example: at 13, hCell is 14, cell 15 must be free; the car then starts
					// at 14, covers 14 and 15, and cell 13 is freed.
					if (cars[idx].orientation.equals("H2")) {
						if (cars[idx].hCell != 6 && cars[idx].hCell != 12
								&& cars[idx].hCell != 24
								&& cars[idx].hCell != 30
								&& cars[idx].hCell != 36
								&& !cellOccupied[(cars[idx].hCell + 1) - 1]) {
							cars[idx].x = cells[(cars[idx].hCell - 1)].x;
							cars[idx].cellId = cells[(cars[idx].hCell - 1)].id;
							cellOccupied[(cars[idx].hCell - 1)] = true;
							cellOccupied[(cars[idx].hCell + 1) - 1] = true;
							cellOccupied[(cars[idx].hCell - 1) - 1] = false;
							cells[(cars[idx].hCell - 1)].carId = cars[idx].id;
							cells[(cars[idx].hCell + 1) - 1].carId = cars[idx].id;
							cells[(cars[idx].hCell - 1) - 1].carId = 0;
							moveCount++;
						}
					} else if (cars[idx].orientation.equals("H3")
							&& (cars[idx].hCell + 1) != 6
							&& (cars[idx].hCell + 1) != 12
							&& (cars[idx].hCell + 1) != 24
							&& (cars[idx].hCell + 1) != 30
							&& (cars[idx].hCell + 1) != 36
							&& !cellOccupied[(cars[idx].hCell + 2) - 1]) {
						// H3 right: example at 1, hCell is 2 and cell 4 must be free; the car then
						// covers 2, 3 and 4 and cell 1 is freed.
						cars[idx].x = cells[(cars[idx].hCell - 1)].x;
						cars[idx].cellId = cells[(cars[idx].hCell - 1)].id;
						cellOccupied[(cars[idx].hCell - 1) - 1] = false;
						cellOccupied[(cars[idx].hCell - 1)] = true;
						cellOccupied[(cars[idx].hCell + 1) - 1] = true;
						cellOccupied[(cars[idx].hCell + 2) - 1] = true;
						cells[(cars[idx].hCell - 1)].carId = cars[idx].id;
						cells[(cars[idx].hCell + 1) - 1].carId = cars[idx].id;
						cells[(cars[idx].hCell + 2) - 1].carId = cars[idx].id;
						cells[(cars[idx].hCell - 1) - 1].carId = 0;
						moveCount++;
					}
					// The click and the win test run after every arrow key while dragging, moved
					// or not.
					playSound(5);
					checkWin();
				} else {
					if (!dragging) {
						selectedCarId = carBelowId(selectedCarId);
						playSound(4);
					}
				}
				break;

			// Left moves a horizontal car; otherwise the selection walks up the columns.
			case -3:
				if (dragging) {
					for (int i = 0; i < carCount; i++) {
						if (cars[i].id == dragCarId) {
							idx = i;
							break;
						}
					}
					updateDragCell();
					// H2 left: hOffset is 0 in the first column, which blocks the move. Example:
					// at 15, cell 14 must be free; the car then covers 14 and 15 and cell 16 is
					// freed.
					if (cars[idx].orientation.equals("H2")) {
						if (cars[idx].hOffset != 0
								&& !cellOccupied[cars[idx].hOffset - 1]) {
							cars[idx].x = cells[(cars[idx].hOffset - 1)].x;
							cars[idx].cellId = cells[(cars[idx].hOffset - 1)].id;
							cellOccupied[(cars[idx].hOffset - 1)] = true;
							cellOccupied[(cars[idx].hOffset + 1) - 1] = true;
							cellOccupied[(cars[idx].hOffset + 2) - 1] = false;
							cells[(cars[idx].hOffset - 1)].carId = cars[idx].id;
							cells[(cars[idx].hOffset + 1) - 1].carId = cars[idx].id;
							cells[(cars[idx].hOffset + 2) - 1].carId = 0;
							moveCount++;
						}
					} else if (cars[idx].orientation.equals("H3")
							&& cars[idx].hOffset != 0
							&& !cellOccupied[cars[idx].hOffset - 1]) {
						// H3 left frees the cell three past the new start, e.g. from 14 to 13 it
						// frees 16.
						cars[idx].x = cells[(cars[idx].hOffset - 1)].x;
						cars[idx].cellId = cells[(cars[idx].hOffset - 1)].id;
						cellOccupied[(cars[idx].hOffset - 1)] = true;
						cellOccupied[(cars[idx].hOffset + 1) - 1] = true;
						cellOccupied[(cars[idx].hOffset + 2) - 1] = true;
						cellOccupied[(cars[idx].hOffset + 3) - 1] = false;
						cells[(cars[idx].hOffset)].carId = cars[idx].id;
						cells[(cars[idx].hOffset + 1) - 1].carId = cars[idx].id;
						cells[(cars[idx].hOffset + 2) - 1].carId = cars[idx].id;
						cells[(cars[idx].hOffset + 3) - 1].carId = 0;
						moveCount++;
					}
					playSound(5);
					checkWin();
				} else {
					if (!dragging) {
						selectedCarId = carAboveId(selectedCarId);
						playSound(4);
					}
				}
				break;

			// Down moves a vertical car; otherwise the selection walks right through the cells.
			case -2:
				if (dragging) {
					for (int i = 0; i < carCount; i++) {
						if (cars[i].id == dragCarId) {
							idx = i;
							break;
						}
					}
					updateDragCell();
					// V2 down: the cell two rows below the start must exist and be free. Example:
					// at 4, vCell is 10, cell 16 must be free; the car then covers 10 and 16 and
					// cell 4 is freed.
					if (cars[idx].orientation.equals("V2")) {
						if ((cars[idx].vCell + 6) <= cellCount
								&& !cellOccupied[(cars[idx].vCell + 6) - 1]) {
							cars[idx].y = cells[(cars[idx].vCell - 1)].y;
							cars[idx].cellId = cells[(cars[idx].vCell - 1)].id;
							cellOccupied[(cars[idx].vCell - 1)] = true;
							cellOccupied[(cars[idx].vCell + 6) - 1] = true;
							cellOccupied[(cars[idx].vCell - 6) - 1] = false;
							cells[(cars[idx].vCell - 1)].carId = cars[idx].id;
							cells[(cars[idx].vCell + 6) - 1].carId = cars[idx].id;
							cells[(cars[idx].vCell - 6) - 1].carId = 0;
							moveCount++;
						}
					} else if (cars[idx].orientation.equals("V3")
							&& (cars[idx].vCell + 12) <= cellCount
							&& !cellOccupied[(cars[idx].vCell + 12) - 1]) {
						// V3 down checks the cell three rows below the start, and frees the old
						// start cell.
						cars[idx].y = cells[(cars[idx].vCell - 1)].y;
						cars[idx].cellId = cells[(cars[idx].vCell - 1)].id;
						cellOccupied[(cars[idx].vCell - 1)] = true;
						cellOccupied[(cars[idx].vCell + 6) - 1] = true;
						cellOccupied[(cars[idx].vCell + 12) - 1] = true;
						cellOccupied[(cars[idx].vCell - 6) - 1] = false;
						cells[(cars[idx].vCell - 1)].carId = cars[idx].id;
						cells[(cars[idx].vCell + 6) - 1].carId = cars[idx].id;
						cells[(cars[idx].vCell + 12) - 1].carId = cars[idx].id;
						cells[(cars[idx].vCell - 6) - 1].carId = 0;
						moveCount++;
					}
					playSound(5);
					checkWin();
				} else {
					if (!dragging) {
						selectedCarId = carRightId(selectedCarId);
						playSound(4);
					}
				}

				break;

			// Up moves a vertical car; otherwise the selection walks left through the cells.
			case -1:
				if (dragging) {
					for (int i = 0; i < carCount; i++) {
						if (cars[i].id == dragCarId)
							idx = i;
					}
					updateDragCell();
					// V2 up: vOffset is 0 in the top row. Example: at 10, cell 4 must be free; the
					// car then covers 4 and 10 and cell 16 is freed.
					if (cars[idx].orientation.equals("V2")) {
						if (cars[idx].vOffset != 0
								&& !cellOccupied[cars[idx].vOffset - 1]) {
							cars[idx].y = cells[(cars[idx].vOffset - 1)].y;
							cars[idx].cellId = cells[(cars[idx].vOffset - 1)].id;
							cellOccupied[(cars[idx].vOffset - 1)] = true;
							cellOccupied[(cars[idx].vOffset + 6) - 1] = true;
							cellOccupied[(cars[idx].vOffset + 12) - 1] = false;
							cells[(cars[idx].vOffset - 1)].carId = cars[idx].id;
							cells[(cars[idx].vOffset + 6) - 1].carId = cars[idx].id;
							cells[(cars[idx].vOffset + 12) - 1].carId = 0;
							moveCount++;
						}
					} else if (cars[idx].orientation.equals("V3")
							&& cars[idx].vOffset != 0
							&& !cellOccupied[cars[idx].vOffset - 1]) {
						// V3 up frees the cell three rows below the new start, e.g. from 10 to 4
						// it frees 22.
						cars[idx].y = cells[(cars[idx].vOffset - 1)].y;
						cars[idx].cellId = cells[(cars[idx].vOffset - 1)].id;
						cellOccupied[(cars[idx].vOffset - 1)] = true;
						cellOccupied[(cars[idx].vOffset + 6) - 1] = true;
						cellOccupied[(cars[idx].vOffset + 12) - 1] = true;
						cellOccupied[(cars[idx].vOffset + 18) - 1] = false;
						cells[(cars[idx].vOffset - 1)].carId = cars[idx].id;
						cells[(cars[idx].vOffset + 6) - 1].carId = cars[idx].id;
						cells[(cars[idx].vOffset + 12) - 1].carId = cars[idx].id;
						cells[(cars[idx].vOffset + 18) - 1].carId = 0;
						moveCount++;
					}
					playSound(5);
					checkWin();
				} else {
					if (!dragging) {
						selectedCarId = carLeftId(selectedCarId);
						playSound(4);
					}
				}

				break;

			case -5:
				// Fire toggles: a drop stops here; a pick-up takes the selected car as the dragged
				// one.
				if (dragging) {
					dragging = false;
					vibrate(50);
		            playSound(6);
		            break;
				}
				if (!dragging) {
					dragging = true;
					dragCarId = selectedCarId;

					vibrate(50);
					
					playSound(3);
				}

				break;

			case -6:
				// restart the level at a cost of 50 points
				loadLevel(currentLevel);
				// A restart also costs 50 points, clamped at 0, and clears the move count; the
				// start time keeps running.
				selectedCarId = 1;
				dragging = false;
				totalScore -= 50;
				if (totalScore < 0) {
					totalScore = 0;
				}
				moveCount = 0;
				break;

			case -7:
				// Opens the in-game menu with a fresh snapshot and its first entry selected.
				if (running && !levelLocked) {
					returnScreen = 4;
					snapshotPending = true;
					setScreen(15);
					gameMenuIndex = 0;
					playSound(0);
				}
				break;

			default:
				break;
			}
		}

	}

	/**
	 * Fire acts on menuIndex: play, options or scores; -6 asks to quit, -7 opens help from the
	 * top.
	 */
	void handleMenuKey(int keyCode) {


		switch (keyCode) {
		case -5:

			switch (menuIndex) {

			case 0:
				// Starting play resets the total score and begins browsing at firstLevel.
				returnScreen = currentScreen;
				currentLevel = firstLevel;
				totalScore = 0;
				setScreen(19);
				playSound(0);
				// Browsing down from level 1 stays at 1 but loads it, so the level-select
				// thumbnail has cars to show.
				handleLevelKey(-3);
				break;

			case 1:
				returnScreen = currentScreen;
				setScreen(12);
				playSound(0);

				break;

			case 2:
				returnScreen = currentScreen;
				setScreen(7);
				playSound(0);
				break;

			default:
				break;
			}
			break;

		case -2:
			if (menuIndex != 2) {
				menuIndex++;
				playSound(0);
			}

			break;

		case -1:
			if (menuIndex != 0) {
				menuIndex--;
				playSound(0);
			}

			break;

		// returnScreen 3 tells the confirm dialog that yes means closing the application.
		case -6:
			returnScreen = 3;
			setScreen(16);
			playSound(0);
			break;

		case -7:
			returnScreen = 3;
			setScreen(14);
			scrollPos = 0;
			playSound(0);
			break;

		default:
			break;
		}

	}

	/**
	 * Fire or -7 returns to the main menu.
	 */
	void handleScoreKey(int keyCode) {

		switch (keyCode) {
		case -5:
		case -7:
			setScreen(3);

			playSound(0);
			break;

		default:
			break;
		}

	}

	/**
	 * Fire or -7 returns to the options screen the about screen was opened from.
	 */
	void handleAboutKey(int keyCode) {

		switch (keyCode) {
		case -5:
		case -7:
			setScreen(12);
			
			playSound(0);
			break;
			
		default:
			break;
		}

	}

	/**
	 * Up and down move between the three settings and the fourth button; right sets the selected
	 * setting to 1 and left sets it to 0.
	 */
	void handleOptionKey(int keyCode) {

		switch (keyCode) {
		case -5:

			// Fire only acts on the fourth entry, which opens the about screen.
			if (optionIndex == 3) {
				setScreen(8);
				playSound(0);

			}

			break;

		// Turning a setting off (1) clicks first, while settings[1] may still be 0, then stops the
		// music clip for the first two options.
		case -4:
			if (optionIndex != 3) {
				if (settings[optionIndex] != 1) {
					settings[optionIndex] = 1;
					playSound(0);
					if(optionIndex==0 || optionIndex==1) {
						stopSound(2);
					}
					musicStarted = false;
				}
			}
			break;

		// Turning a setting on (0) clicks, then restarts music for option 0 or whenever
		// settings[0] is 0, and gives a 150 ms sample vibration for option 2.
		case -3:
			if (optionIndex != 3) {
				if (settings[optionIndex] != 0) {
					settings[optionIndex] = 0;
					playSound(0);
					if(optionIndex==0) {
						playMusic(2);
					}
					if(optionIndex==2) {
						vibrate(150);
					}
					if(settings[0]==0) {
						playMusic(2);
					}
				}
			}
			break;

		case -2:
			if (optionIndex != 3) {
				optionIndex++;
				playSound(0);
			}
			break;

		case -1:
			if (optionIndex != 0) {
				optionIndex--;
				playSound(0);
			}
			break;

		// -7 goes back to the screen the options were opened from, the main menu or the in-game
		// menu.
		case -7:
			setScreen(returnScreen);
		
			returnScreen = -1;
			playSound(0);
			break;

		default:
			break;
		}

	}

	/**
	 * Draws nothing once the exit animation has started; otherwise one overlay for the selected or
	 * the dragged car.
	 */
	void drawCars(Graphics g, int drawMode) {

		if (!exitStarted) {

			// Selection frames sit a few pixels up and left of the car, with offsets and image per
			// orientation, and car 1 has its own frame.
			if (!dragging) {
				for (int i = 0; i < carCount; i++) {
					if (selectedCarId == cars[i].id) {
						if (selectedCarId == 1)
							g.drawImage(playImages[42], cars[i].x - 3,
									cars[i].y - 5, 20);

						else if (cars[i].orientation.equals("H2")) {

							g.drawImage(playImages[32], cars[i].x - 3,
									cars[i].y - 5, 20);
						} else if (cars[i].orientation.equals("H3")) {

							g.drawImage(playImages[34], cars[i].x - 3,
									cars[i].y - 6, 20);
						} else if (cars[i].orientation.equals("V2")) {
							g.drawImage(playImages[33], cars[i].x - 5,
									cars[i].y - 4, 20);
						} else if (cars[i].orientation.equals("V3")) {
							g.drawImage(playImages[35], cars[i].x - 6,
									cars[i].y - 4, 20);
						}

					}

				}
			} else if (dragging) {

				// While dragging, an overlay in the car's orientation is drawn right on the
				// dragged car.
				for (int i = 0; i < carCount; i++) {
					if (dragCarId == cars[i].id) {
						if (cars[i].orientation.equals("H2")) {
							g.drawImage(playImages[37], cars[i].x,
									cars[i].y, 20);
						} else if (cars[i].orientation.equals("H3")) {
							
							g.drawImage(playImages[39], cars[i].x,
									cars[i].y, 20);
						} else if (cars[i].orientation.equals("V2")) {
							g.drawImage(playImages[38], cars[i].x,
									cars[i].y, 20);
						} else if (cars[i].orientation.equals("V3")) {
							g.drawImage(playImages[40], cars[i].x,
									cars[i].y, 20);
						}

					}

				}
			}

		}

	}

	/**
	 * Draws image 37 over car 1 at the same sliding and cropped position as drawExitAnimation, and
	 * stops after the 12th cropped frame.
	 */
	void drawExitingCar(Graphics g, int slide) {
		for (int i = 0; i < carCount; i++) {
			if (cars[i].id == 1) {
				if (cars[i].x + slide * 5 > 175) {
					if (slideFrames < 13)
						g.drawRegion(playImages[37], 0, 0,
								playImages[37].getWidth() - slideFrames * 5,
								playImages[37].getHeight(), 0, cars[i].x
										+ slide * 5, cars[i].y, 20);
				} else
					g.drawImage(playImages[37], cars[i].x + slide * 5, cars[i].y, 20);
			}
		}
	}

	/**
	 * Picks the horizontal or vertical neighbour lookup by the dragged car's orientation.
	 */
	void updateDragCell() {
		for (int i = 0; i < carCount; i++) {
			if (cars[i].id == dragCarId) {
				if (cars[i].orientation.equals("H2")) {
					findHorizontalCells();

				} else if (cars[i].orientation.equals("V2")) {
					findVerticalCells();

				}

				else if (cars[i].orientation.equals("H3")) {
					findHorizontalCells();

				}
				else if (cars[i].orientation.equals("V3")) {
					findVerticalCells();

				}
				break;

			}
		}
	}

	// hCell: cell to the right of the dragged car's first cell, hOffset: cell to its left (0 = none)
	void findHorizontalCells() {
		// hCell is the start cell plus 1 and hOffset the start cell minus 1, with hOffset 0 for
		// first-column starts. Example: a start at 15 gives 16 and 14.
		for (int i = 0; i < carCount; i++) {

			if (cars[i].id == dragCarId) {

				// Starts in the sixth column have no branch, so their fields keep earlier values;
				// a start at 18 sets both to 0.
				if (cars[i].cellId == cells[0].id) {
					cars[i].hCell = 2;
					cars[i].hOffset = 0;
				}

				else if (cars[i].cellId == cells[1].id) {
					cars[i].hCell = 3;
					cars[i].hOffset = 1;

				} else if (cars[i].cellId == cells[2].id) {
					cars[i].hCell = 4;
					cars[i].hOffset = 2;

				} else if (cars[i].cellId == cells[3].id) {
					cars[i].hCell = 5;
					cars[i].hOffset = 3;
				}

				else if (cars[i].cellId == cells[4].id) {
					cars[i].hCell = 6;
					cars[i].hOffset = 4;

				} else if (cars[i].cellId == cells[6].id) {
					cars[i].hCell = 8;
					cars[i].hOffset = 0;
				}

				else if (cars[i].cellId == cells[7].id) {
					cars[i].hCell = 9;
					cars[i].hOffset = 7;
				}

				else if (cars[i].cellId == cells[8].id) {
					cars[i].hCell = 10;
					cars[i].hOffset = 8;
				}

				else if (cars[i].cellId == cells[9].id) {
					cars[i].hCell = 11;
					cars[i].hOffset = 9;
				}

				else if (cars[i].cellId == cells[10].id) {
					cars[i].hCell = 12;
					cars[i].hOffset = 10;
				}

				else if (cars[i].cellId == cells[12].id) {
					cars[i].hCell = 14;
					cars[i].hOffset = 0;
				}

				else if (cars[i].cellId == cells[13].id) {
					cars[i].hCell = 15;
					cars[i].hOffset = 13;
				}
				else if (cars[i].cellId == cells[14].id) {
					cars[i].hCell = 16;
					cars[i].hOffset = 14;
				}
				else if (cars[i].cellId == cells[15].id) {
					cars[i].hCell = 17;
					cars[i].hOffset = 15;
				}
				
				else if (cars[i].cellId == cells[16].id) {
					cars[i].hCell = 18;
					cars[i].hOffset = 16;
				}
				else if (cars[i].cellId == cells[17].id) {
					cars[i].hCell = 0;
					cars[i].hOffset = 0;
				}
				
				else if (cars[i].cellId == cells[18].id) {
					cars[i].hCell = 20;
					cars[i].hOffset = 0;
				}
				
				else if (cars[i].cellId == cells[19].id) {
					cars[i].hCell = 21;
					cars[i].hOffset = 19;
				}
				else if (cars[i].cellId == cells[20].id) {
					cars[i].hCell = 22;
					cars[i].hOffset = 20;
				}
				else if (cars[i].cellId == cells[21].id) {
					cars[i].hCell = 23;
					cars[i].hOffset = 21;
				}
				else if (cars[i].cellId == cells[22].id) {
					cars[i].hCell = 24;
					cars[i].hOffset = 22;
				}
				else if (cars[i].cellId == cells[24].id) {
					cars[i].hCell = 26;
					cars[i].hOffset = 0;
				}
				else if (cars[i].cellId == cells[25].id) {
					cars[i].hCell = 27;
					cars[i].hOffset = 25;
				}
				else if (cars[i].cellId == cells[26].id) {
					cars[i].hCell = 28;
					cars[i].hOffset = 26;
				}
				
				else if (cars[i].cellId == cells[27].id) {
					cars[i].hCell = 29;
					cars[i].hOffset = 27;
				}
				else if (cars[i].cellId == cells[28].id) {
					cars[i].hCell = 30;
					cars[i].hOffset = 28;
				}
				
				else if (cars[i].cellId == cells[30].id) {
					cars[i].hCell = 32;
					cars[i].hOffset = 0;
				}

				else if (cars[i].cellId == cells[31].id) {
					cars[i].hCell = 33;
					cars[i].hOffset = 31;
				}

				else if (cars[i].cellId == cells[32].id) {
					cars[i].hCell = 34;
					cars[i].hOffset = 32;
				}

				else if (cars[i].cellId == cells[33].id) {
					cars[i].hCell = 35;
					cars[i].hOffset = 33;
				}

				else if (cars[i].cellId == cells[34].id) {
					cars[i].hCell = 36;
					cars[i].hOffset = 34;
				}
			}
		}

	}

	// vCell: cell below the dragged car's first cell, vOffset: cell above it (0 = none)
	void findVerticalCells() {
		// vCell is the start cell plus 6 and vOffset the start cell minus 6, with vOffset 0 for
		// top-row starts. Example: a start at 10 gives 16 and 4.
		for (int i = 0; i < carCount; i++) {
			if (cars[i].id == dragCarId) {
				
				// Bottom-row starts, 31 to 36, have no branch, so their fields keep earlier
				// values.
				if (cars[i].cellId == cells[0].id) {
					cars[i].vOffset = 0;
					cars[i].vCell = 7;
				}
				else if (cars[i].cellId == cells[1].id) {
					cars[i].vOffset = 0;
					cars[i].vCell = 8;
				}
				else if (cars[i].cellId == cells[2].id) {
					cars[i].vOffset = 0;
					cars[i].vCell = 9;
				}
				else if (cars[i].cellId == cells[3].id) {
					cars[i].vOffset = 0;
					cars[i].vCell = 10;
				}
				else if (cars[i].cellId == cells[4].id) {
					cars[i].vOffset = 0;
					cars[i].vCell = 11;
				}
				
				else if (cars[i].cellId == cells[5].id) {
					cars[i].vOffset = 0;
					cars[i].vCell = 12;
				}
				
				else if (cars[i].cellId == cells[6].id) {
					cars[i].vOffset = 1;
					cars[i].vCell = 13;
				}
				
				else if (cars[i].cellId == cells[7].id) {
					cars[i].vOffset = 2;
					cars[i].vCell = 14;
				}
				
				else if (cars[i].cellId == cells[8].id) {
					cars[i].vOffset = 3;
					cars[i].vCell = 15;
				}
				
				else if (cars[i].cellId == cells[9].id) {
					cars[i].vOffset = 4;
					cars[i].vCell = 16;
				}
				else if (cars[i].cellId == cells[10].id) {
					cars[i].vOffset = 5;
					cars[i].vCell = 17;
				}
				else if (cars[i].cellId == cells[11].id) {
					cars[i].vOffset = 6;
					cars[i].vCell = 18;
				}
				
				else if (cars[i].cellId == cells[12].id) {
					cars[i].vOffset = 7;
					cars[i].vCell = 19;
				}
				
				else if (cars[i].cellId == cells[13].id) {
					cars[i].vOffset = 8;
					cars[i].vCell = 20;
				}
				
				else if (cars[i].cellId == cells[14].id) {
					cars[i].vOffset = 9;
					cars[i].vCell = 21;
				}
				
				else if (cars[i].cellId == cells[15].id) {
					cars[i].vOffset = 10;
					cars[i].vCell = 22;
				}
				
				else if (cars[i].cellId == cells[16].id) {
					cars[i].vOffset = 11;
					cars[i].vCell = 23;
				}
				
				else if (cars[i].cellId == cells[17].id) {
					cars[i].vOffset = 12;
					cars[i].vCell = 24;
				}
				
				else if (cars[i].cellId == cells[18].id) {
					cars[i].vOffset = 13;
					cars[i].vCell = 25;
				}
				
				else if (cars[i].cellId == cells[19].id) {
					cars[i].vOffset = 14;
					cars[i].vCell = 26;
				}
				
				else if (cars[i].cellId == cells[20].id) {
					cars[i].vOffset = 15;
					cars[i].vCell = 27;
				}
				
				else if (cars[i].cellId == cells[21].id) {
					cars[i].vOffset = 16;
					cars[i].vCell = 28;
				}
				
				else if (cars[i].cellId == cells[22].id) {
					cars[i].vOffset = 17;
					cars[i].vCell = 29;
				}
				
				else if (cars[i].cellId == cells[23].id) {
					cars[i].vOffset = 18;
					cars[i].vCell = 30;
				}
				
				else if (cars[i].cellId == cells[24].id) {
					cars[i].vOffset = 19;
					cars[i].vCell = 31;
				}
				
				else if (cars[i].cellId == cells[25].id) {
					cars[i].vOffset = 20;
					cars[i].vCell = 32;
				}
				
				else if (cars[i].cellId == cells[26].id) {
					cars[i].vOffset = 21;
					cars[i].vCell = 33;
				}
				else if (cars[i].cellId == cells[27].id) {
					cars[i].vOffset = 22;
					cars[i].vCell = 34;
				}
				else if (cars[i].cellId == cells[28].id) {
					cars[i].vOffset = 23;
					cars[i].vCell = 35;
				}
				
				else if (cars[i].cellId == cells[29].id) {
					cars[i].vOffset = 24;
					cars[i].vCell = 36;
				}
				
			}
		}
	}

	// Walks the cells downwards (wrapping to the next column) until a car starts there
	int carBelowId(int id) {
		// Cars are found only by their start cell, so a car is reached where its first cell lies.
		int foundId = 0;
		int cell = 0;
		for (int i = 0; i < carCount; i++) {
			if (cars[i].id == id) {
				cell = cars[i].cellId;
				break;
			}
		}

		// Example: from cell 33 the walk goes to 4, then 10, 16 and on. It passes all 36 cells
		// before coming back to its own, so with one car it returns that car; it needs at least
		// one car to end.
		while (foundId == 0) {
			if (cell == 31)
				cell = 2;
			else if (cell == 32)
				cell = 3;
			else if (cell == 33)
				cell = 4;
			else if (cell == 34)
				cell = 5;
			else if (cell == 35)
				cell = 6;
			else if (cell == 36)
				cell = 1;
			else {
				cell += 6;
			}
			for (int i = 0; i < carCount; i++) {
				if (cars[i].cellId == cell) {
					foundId = cars[i].id;
					break;
				}
			}
			if (foundId != 0)
				break;
		}

		// A car id not found leaves cell 0, whose walk starts at 6.
		if (foundId == 0) {
			foundId = id;
		}

		return foundId;

	}

	// Walks the cells upwards (wrapping to the previous column) until a car starts there
	int carAboveId(int id) {
		// Mirrors carBelowId: up one row each step, and from the top row to the bottom of the
		// previous column, with 1 going to 36.
		int foundId = 0;
		int cell = 0;
		for (int i = 0; i < carCount; i++) {
			if (cars[i].id == id) {
				cell = cars[i].cellId;
				break;
			}
		}

		while (foundId == 0) {
			if (cell == 1)
				cell = 36;
			else if (cell == 2)
				cell = 31;
			else if (cell == 3)
				cell = 32;
			else if (cell == 4)
				cell = 33;
			else if (cell == 5)
				cell = 34;
			else if (cell == 6)
				cell = 35;
			else {
				cell -= 6;
			}
			for (int i = 0; i < carCount; i++) {
				if (cars[i].cellId == cell) {
					foundId = cars[i].id;
					break;
				}
			}
			if (foundId != 0)
				break;
		}

		if (foundId == 0) {
			foundId = id;
		}

		return foundId;
		
	}

	/**
	 * Walks backwards through cell ids, from 1 to 36, until a car starts on a cell.
	 */
	int carLeftId(int id) {
		int foundId = 0;
		int cell = 0;
		for (int i = 0; i < carCount; i++) {
			if (cars[i].id == id) {
				cell = cars[i].cellId;
				break;
			}
		}
		while (foundId == 0) {
			if (cell == 1)
				cell = 36;
			else
				cell -= 1;
			for (int i = 0; i < carCount; i++) {
				if (cars[i].cellId == cell) {
					foundId = cars[i].id;
					break;
				}
			}
			if (foundId != 0)
				break;
		}

		if (foundId == 0) {
			foundId = id;
		}
		return foundId;
	}

	/**
	 * Walks forwards through cell ids, from 36 to 1, until a car starts on a cell.
	 */
	int carRightId(int id) {
		int foundId = 0;
		int cell = 0;
		for (int i = 0; i < carCount; i++) {
			if (cars[i].id == id) {
				cell = cars[i].cellId;
				break;
			}
		}
		while (foundId == 0) {
			if (cell == 36)
				cell = 1;
			else
				cell += 1;
			for (int i = 0; i < carCount; i++) {
				if (cars[i].cellId == cell) {
					foundId = cars[i].id;
					break;
				}
			}
			if (foundId != 0)
				break;
		}

		if (foundId == 0) {
			foundId = id;
		}

		return foundId;
	}

	// The level is solved when the row to the right of the exit car is clear
	void checkWin() {

		// Only starts 13 to 16 in row three count; every cell from two past the start to cell 18
		// must be free. Example: start 14 covers 14 and 15 and needs 16, 17 and 18 free, indices
		// 15 to 17.
		if (cars[exitCarIndex].cellId == 13) {
			if (cellOccupied[14] == false && cellOccupied[15] == false
					&& cellOccupied[16] == false && cellOccupied[17] == false) {
				solved = true;
				winPending = 1;

			}

		} else if (cars[exitCarIndex].cellId == 14) {
			if (cellOccupied[15] == false && cellOccupied[16] == false
					&& cellOccupied[17] == false) {
				solved = true;
				winPending = 1;

			}

		} else if (cars[exitCarIndex].cellId == 15) {
			if (cellOccupied[16] == false && cellOccupied[17] == false) {
				solved = true;
				winPending = 1;

			}

		} else if (cars[exitCarIndex].cellId == 16) {
			if (cellOccupied[17] == false) {
				solved = true;
				winPending = 1;

			}

		}

	}

	// Points for a solved level, reduced by the moves above par but never below half
	int movePoints(int move) {
		// Example with par 10: 10 moves give 50, 18 give 42, 40 would give 20 and are raised to
		// 25.
		int penalty = 0;
		int points = baseMoveLimit;

		// Moves at or under par keep the full 50.
		if (move > parMoves) {
			penalty = move - parMoves;
			points = points - penalty;
			if (points <= (baseMoveLimit / 2)) {
				points = baseMoveLimit / 2;
			}
		}
		return points;
	}

}
