/**
 * One car of the current level. x and y are its pixel position on the board, cellId its first
 * (top-left) cell, orientation one of H2, H3, V2, V3. hCell, hOffset, vCell and vOffset are the
 * neighbouring cells that findHorizontalCells and findVerticalCells work out before each move.
 */
public class Car {

	/**
	 * Car 1 is the car to drive out. In every level, ids below 12 are H2, below 22 V2, below 26
	 * H3, and the rest V3.
	 */
	public int id;
	public int x;
	public int y;
	public int cellId;
	public String orientation;
	public String label;
	public int hCell;
	public int hOffset;
	public int vCell;
	public int vOffset;
}
