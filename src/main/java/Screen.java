/**
 * Screen size in pixels; SnakeCanvas overwrites both with the canvas size.
 */
public final class Screen {

	public static int width  = 176;
	public static int height = 220;
}
