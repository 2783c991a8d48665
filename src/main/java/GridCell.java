/**
 * One of the 36 board cells: its 1-based id, pixel position and size, and the car standing on it.
 */
public class GridCell {

	/**
	 * Ids run 1 to 36 row by row, six to a row, and cells[id - 1] holds cell id.
	 */
	public int id;
	public int x;
	public int y;
	public int width;
	public int height;
	public int carId;
	public boolean occupied;
}
