/**
 * One cell of the snake: its place, straight-tile phase (0 or 1), swallowed food bulge (1) and
 * the direction bit it moved in. Unused entries hold -1.
 */
public final class SnakeSegment {

	public int x;
	public int y;
	public int phase;
	public int swallowed;
	public int direction;

	/**
	 * Values are stored as given; nothing here checks the ranges named above.
	 */
	public SnakeSegment(Snake snake, int x, int y, int phase, int swallowed, int direction) {
		this.x = x;
		this.y = y;
		this.phase = phase;
		this.swallowed = swallowed;
		this.direction = direction;
	}
}
