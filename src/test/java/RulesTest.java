/*
 * Checks the board rules on the running canvas with one car put on the board by hand: moves one
 * cell at a time, blocking by edges and taken cells, the win test, move points and the saved
 * record. cover gives the cells a shape takes from its first cell and is also used by JobsTest;
 * move and assertBoard set up and check the whole 36-cell board around that car.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/**
 * The rules the jobs rest on, checked on the running canvas while it shows its first screens,
 * which leave the board alone.
 */
public class RulesTest extends GameTestBase {

	// The cells that a car of this orientation covers from its first cell, or null off the board
	static int[] cover(String orientation, int cell) {
		// The shape's second character is its length, so H3 gives 3.
		int length = orientation.charAt(1) - '0';
		boolean horizontal = orientation.charAt(0) == 'H';
		int row = (cell - 1) / 6, column = (cell - 1) % 6;
		// The car must fit before the right edge when horizontal or the bottom when vertical: H3
		// at cell 5 is column 4, and 4 plus 3 is 7, so null.
		if (cell < 1 || cell > 36 || (horizontal ? column : row) + length > 6) {
			return null;
		}
		int[] cells = new int[length];
		for (int k = 0; k < length; k++) {
			// A horizontal car's cells step by 1, a vertical car's by 6, one row.
			cells[k] = cell + k * (horizontal ? 1 : 6);
		}
		return cells;
	}

	// Puts one car alone on the board, in hand, with one more cell taken, and presses a key
	void move(int id, String orientation, int cell, int taken, int key) {
		// The board is wiped so only this car, and the taken cell, count.
		Arrays.fill(ParkingCanvas.cellOccupied, false);
		for (int c : cover(orientation, cell)) {
			ParkingCanvas.cellOccupied[c - 1] = true;
		}
		if (taken > 0) {
			ParkingCanvas.cellOccupied[taken - 1] = true;
		}
		Car car = canvas.cars[0];
		car.id = id;
		car.orientation = orientation;
		car.cellId = cell;
		canvas.carCount = 1;
		// The lone car is cars[0], and marking it as the exit car and in hand lets handleGameKey
		// move it.
		canvas.exitCarIndex = 0;
		canvas.solved = false;
		canvas.moveCount = 0;
		canvas.dragging = true;
		canvas.dragCarId = id;
		canvas.handleGameKey(key);
	}

	void assertBoard(int expectedCell, int taken) {
		assertEquals(expectedCell, canvas.cars[0].cellId);
		// Expected board: only the car's cells at the expected place plus the taken cell.
		boolean[] expected = new boolean[36];
		for (int c : cover(canvas.cars[0].orientation, expectedCell)) {
			expected[c - 1] = true;
		}
		if (taken > 0) {
			expected[taken - 1] = true;
		}
		assertArrayEquals(expected, ParkingCanvas.cellOccupied);
	}

	@Test
	public void eachShapeMovesOneCellUntilAnEdgeOrAnotherCar() {
		String[] shapes = { "H2", "H3", "V2", "V3" };
		int[] ids = { 2, 22, 12, 26 };
		for (int s = 0; s < 4; s++) {
			String shape = shapes[s];
			boolean horizontal = shape.charAt(0) == 'H';
			for (int cell = 1; cell <= 36; cell++) {
				boolean exitRow = (cell - 1) / 6 == 2;
				// in the exit row the only horizontal car is car 1
				if (cover(shape, cell) == null || (horizontal && exitRow && !shape.equals("H2"))) {
					continue;
				}
				// Other ids stand for their shape's range: 2 H2, 22 H3, 12 V2, 26 V3.
				int id = horizontal && exitRow ? 1 : ids[s];
				for (int direction = -1; direction <= 1; direction += 2) {
					int key = horizontal ? (direction > 0 ? RIGHT : LEFT) : (direction > 0 ? DOWN : UP);
					int target = cell + direction * (horizontal ? 1 : 6);
					int[] after = cover(shape, target);
					String where = shape + " at " + cell + " key " + key;
					move(id, shape, cell, 0, key);
					// A move off the board must leave the car and board as they were.
					if (after == null || (horizontal && (target - 1) / 6 != (cell - 1) / 6)) {
						assertEquals(where, 0, canvas.moveCount);
						assertBoard(cell, 0);
						continue;
					}
					assertEquals(where, 1, canvas.moveCount);
					assertBoard(target, 0);

					// The cell the car would newly enter: its new far end going forward, the
					// target going back. V2 at 8 moving down enters 20.
					int entered = direction > 0 ? after[after.length - 1] : target;
					move(id, shape, cell, entered, key);
					assertEquals(where + " blocked", 0, canvas.moveCount);
					assertBoard(cell, entered);
				}
			}
		}
	}

	@Test
	public void checkWinNeedsEveryCellRightOfCarOneFree() {
		// Car 1 on 15 covers 15 and 16, so 17 and 18 must be free; one taken cell among them stops
		// the win.
		for (int cell = 13; cell <= 16; cell++) {
			move(1, "H2", cell, 0, 0);
			canvas.checkWin();
			assertTrue("clear from " + cell, canvas.solved);
			for (int blocked = cell + 2; blocked <= 18; blocked++) {
				move(1, "H2", cell, blocked, 0);
				canvas.checkWin();
				assertFalse("blocked at " + blocked, canvas.solved);
			}
		}
	}

	@Test
	public void movePointsFallWithMovesOverParDownToHalf() {
		// With par 10, up to 10 moves score 50, then 1 less per extra move: 18 gives 42, 34 gives
		// 26. It stops at 25, half, from 35 moves on.
		canvas.parMoves = 10;
		assertEquals(50, canvas.movePoints(6));
		assertEquals(50, canvas.movePoints(10));
		assertEquals(42, canvas.movePoints(18));
		assertEquals(26, canvas.movePoints(34));
		assertEquals(25, canvas.movePoints(35));
		assertEquals(25, canvas.movePoints(90));
	}

	@Test
	public void recordIsReadInTheOrderItIsWritten() {
		canvas.settings = new int[] { 11, 12, 13 };
		canvas.highestLevel = 14;
		canvas.bestScore = 15;
		canvas.elapsedSeconds = 16;
		// Saving, zeroing the fields and loading must bring each value back to its own field.
		canvas.saveSettings();
		canvas.settings = new int[3];
		canvas.highestLevel = canvas.bestScore = canvas.elapsedSeconds = 0;
		canvas.loadSettings();
		assertArrayEquals(new int[] { 11, 12, 13 }, canvas.settings);
		assertEquals(14, canvas.highestLevel);
		assertEquals(15, canvas.bestScore);
		assertEquals(16, canvas.elapsedSeconds);
	}
}
