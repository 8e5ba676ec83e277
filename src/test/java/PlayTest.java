/*
 * Plays real games through key taps on the headless phone, at the EASY speed chosen once for the
 * class. The helpers read the board through Board.cellState: food finds the single food cell, side
 * waits for a turn with room, and stepTowardFood steers along a breadth-first distance map built
 * outward from the food. Each test starts a game from the title with star, and the After hook
 * returns to the title so the next test can start there too.
 */
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.function.IntPredicate;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class PlayTest {

	@BeforeClass
	public static void launch() {
		Phone.start();
		// EASY: a move every seven frames leaves the test time to steer between moves.
		Phone.tap(Canvas.KEY_NUM2);
	}

	@After
	public void backToTheTitle() {
		// Pound is sent only away from the title, because pound on the title ends the MIDlet, as
		// QuitTest shows.
		if(SnakeCanvas.state != 2)
			Phone.tap(Canvas.KEY_POUND);
		Phone.waitFor(() -> SnakeCanvas.state == 2);
	}

	private static void newGame() {
		// Star on the title starts a game, and state 4 is play.
		Phone.tap(Canvas.KEY_STAR);
		Phone.waitFor(() -> SnakeCanvas.state == 4);
	}

	/**
	 * Food counts as free so that a path may end on it, while a cell off the board reads as WALL
	 * and is not free.
	 */
	private static boolean free(int x, int y) {
		int cell = Board.cellState(x, y);
		return cell == Board.BLANK || cell == Board.FOOD;
	}

	private static int[] head() {
		return new int[] { Snake.segments[0].x, Snake.segments[0].y };
	}

	private static int[] food() {
		// Fails on a second food cell and returns null when the board has none.
		int[] food = null;
		for(int x = 0; x < Board.cols; ++x) {
			for(int y = 0; y < Board.rows; ++y) {
				if(Board.cellState(x, y) == Board.FOOD) {
					assertEquals("one food", null, food);
					food = new int[] { x, y };
				}
			}
		}
		return food;
	}

	/**
	 * Goes on up the start column, which holds no seed, until a move after which a turn to the left
	 * (-1) or right (1) may be taken, and returns that side.
	 */
	private static int side(IntPredicate ok) {
		// The turn is looked for after each of up to three moves while the snake goes straight up.
		for(int move = 0; move < 3; ++move) {
			Phone.nextMove();
			if(ok.test(-1)) return -1;
			if(ok.test(1)) return 1;
		}
		throw new AssertionError("no free side");
	}

	/** Steers one move along a shortest free way to the food. */
	private static void stepTowardFood() {
		// Breadth-first search from the food gives each reachable free cell its number of steps to
		// the food, and a cell cut off keeps MAX_VALUE.
		int[] food = food();
		int[][] distance = new int[Board.cols][Board.rows];
		for(int[] column : distance)
			Arrays.fill(column, Integer.MAX_VALUE);
		distance[food[0]][food[1]] = 0;
		ArrayDeque<int[]> queue = new ArrayDeque<int[]>();
		queue.add(food);
		// Each entry holds dx, dy and the key that moves the head that way: 2 up, 8 down, 4 left,
		// 6 right.
		int[][] steps = { { 0, -1, Canvas.KEY_NUM2 }, { 0, 1, Canvas.KEY_NUM8 }, { -1, 0, Canvas.KEY_NUM4 }, { 1, 0, Canvas.KEY_NUM6 } };
		while(!queue.isEmpty()) {
			int[] cell = queue.remove();
			for(int[] step : steps) {
				int x = cell[0] + step[0];
				int y = cell[1] + step[1];
				// free is tested first, so a cell off the board reads as WALL and never indexes
				// the distance array.
				if(free(x, y) && distance[x][y] == Integer.MAX_VALUE) {
					distance[x][y] = distance[cell[0]][cell[1]] + 1;
					queue.add(new int[] { x, y });
				}
			}
		}
		// Picks the head's free neighbour with the least distance; a tie keeps the earlier entry
		// of steps, and an unreachable neighbour is never picked. With food two cells left and
		// nothing between, the left neighbour has distance 1 and key 4 is tapped.
		int[] head = head();
		int best = Integer.MAX_VALUE;
		int key = 0;
		for(int[] step : steps) {
			int x = head[0] + step[0];
			int y = head[1] + step[1];
			if(free(x, y) && distance[x][y] < best) {
				best = distance[x][y];
				key = step[2];
			}
		}
		// With no way open it goes straight on.
		if(key != 0)
			Phone.tap(key);
		// The key takes effect on this move, and play must still be going on after it.
		Phone.nextMove();
		assertEquals(4, SnakeCanvas.state);
	}

	@Test
	public void starStartsAFreshFieldWithSeedsAFoodAndASnakeOfThreeInTheMiddleGoingUp() {
		newGame();
		for(int i = 0; i < 3; ++i) {
			// The head starts at rows/2 with the body below it, so after one move up the head is
			// at rows/2 - 1.
			assertEquals(Board.cols / 2, Snake.segments[i].x);
			assertEquals(Board.rows / 2 + i, Snake.segments[i].y);
		}
		assertEquals(3, Snake.length);
		int seeds = 0;
		for(int x = 0; x < Board.cols; ++x)
			for(int y = 0; y < Board.rows; ++y)
				if(Board.cellState(x, y) == Board.SEED) ++seeds;
		assertTrue(seeds > 0);
		int[] food = food();
		for(int i = 0; i < Snake.length; ++i)
			assertTrue(food[0] != Snake.segments[i].x || food[1] != Snake.segments[i].y);
		Phone.nextMove();
		assertEquals(Board.cols / 2, Snake.segments[0].x);
		assertEquals(Board.rows / 2 - 1, Snake.segments[0].y);
	}

	@Test
	public void aPerpendicularKeyTurnsTheHeadThatWayAndAReverseIsIgnored() {
		newGame();
		// Down is the reverse of up, so it is ignored and the head still moves up.
		Phone.tap(Canvas.KEY_NUM8);
		Phone.nextMove();
		assertTrue(Arrays.equals(new int[] { Board.cols / 2, Board.rows / 2 - 1 }, head()));
		// Two free cells on the side let both the turn and the move after it stay clear.
		int side = side(s -> free(head()[0] + s, head()[1]) && free(head()[0] + 2 * s, head()[1]));
		int[] start = head();
		// Arrow keys, reached through getKeyCode's game actions, turn like 4 and 6.
		Phone.tap(SnakeCanvas.instance.getKeyCode(side < 0 ? Canvas.LEFT : Canvas.RIGHT));
		Phone.nextMove();
		assertTrue(Arrays.equals(new int[] { start[0] + side, start[1] }, head()));
		// This is the reverse of the new direction, so the head goes on one more cell the same
		// way.
		Phone.tap(side < 0 ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4);
		Phone.nextMove();
		assertTrue(Arrays.equals(new int[] { start[0] + 2 * side, start[1] }, head()));
	}

	@Test
	public void keysOneAndNineTurnByTheWayTheSnakeGoes() {
		newGame();
		// Going up, 1 turns left and 9 right; going sideways, 1 turns up and 9 down.
		int side = side(s -> free(head()[0] + s, head()[1])
				&& (free(head()[0] + s, head()[1] - 1) || free(head()[0] + s, head()[1] + 1)));
		int[] start = head();
		Phone.tap(side < 0 ? Canvas.KEY_NUM1 : Canvas.KEY_NUM9);
		Phone.nextMove();
		assertTrue(Arrays.equals(new int[] { start[0] + side, start[1] }, head()));
		start = head();
		// Going sideways, 1 turns up and 9 turns down; up is taken when that cell is free,
		// otherwise down, which side made sure was free.
		boolean up = free(start[0], start[1] - 1);
		Phone.tap(up ? Canvas.KEY_NUM1 : Canvas.KEY_NUM9);
		Phone.nextMove();
		assertTrue(Arrays.equals(new int[] { start[0], start[1] + (up ? -1 : 1) }, head()));
	}

	@Test
	public void eatingMovesTheFoodToAFreeCellAndGrowsTheSnakeByOne() {
		newGame();
		int[] food = food();
		// Steers for up to 100 moves and stops once the head is on the food.
		for(int move = 0; move < 100 && !Arrays.equals(food, head()); ++move)
			stepTowardFood();
		// Waits until the food has left the eaten cell, then checks that it is not under the
		// snake.
		Phone.waitFor(() -> !Arrays.equals(food, food()));
		int[] moved = food();
		for(int i = 0; i < Snake.length; ++i)
			assertTrue(moved[0] != Snake.segments[i].x || moved[1] != Snake.segments[i].y);
		// Steers on until the length changes, so the growth need not come on the same move as the
		// eating.
		for(int move = 0; move < 100 && Snake.length == 3; ++move)
			stepTowardFood();
		assertEquals(4, Snake.length);
	}

	@Test
	public void aCrashEndsTheGameAndOnlyALongerSnakeSetsAndSavesTheBest() throws Exception {
		newGame();
		// Grows the snake past its starting three before letting it crash.
		for(int move = 0; move < 100 && Snake.length == 3; ++move)
			stepTowardFood();
		// Left alone, the snake goes straight on into a wall or a seed.
		Phone.waitFor(() -> SnakeCanvas.state == 6);
		// State 6 is game over, and the length at the crash is expected to become the new best.
		int best = Snake.length;
		assertTrue(best > 3);
		// Polled, because the best is updated by the game's own thread, then read back from the
		// record store.
		Phone.waitFor(() -> Board.bestLength == best);
		assertEquals(best, Phone.savedBest());

		// Star after game over starts a fresh snake of three, which crashes shorter than the best,
		// so neither the best nor the stored value may change.
		Phone.tap(Canvas.KEY_STAR);
		Phone.waitFor(() -> SnakeCanvas.state == 4);
		Phone.waitFor(() -> SnakeCanvas.state == 6);
		Phone.tap(Canvas.KEY_POUND);
		assertEquals(best, Board.bestLength);
		assertEquals(best, Phone.savedBest());
	}

	@Test
	public void starPausesAndResumesAndLeavingTheScreenPausesARunningGame() throws Exception {
		newGame();
		// Star in play pauses (state 5), and the head must stay on its cell through the sleep.
		Phone.tap(Canvas.KEY_STAR);
		assertEquals(5, SnakeCanvas.state);
		int[] head = head();
		Thread.sleep(1500);
		assertTrue(Arrays.equals(head, head()));
		Phone.tap(Canvas.KEY_STAR);
		Phone.nextMove();
		assertEquals(4, SnakeCanvas.state);

		// hideNotify pauses a running game; showNotify leaves it paused, since star is still
		// needed to bring back state 4.
		SnakeCanvas.instance.hideNotify();
		int hidden = SnakeCanvas.state;
		SnakeCanvas.instance.showNotify();
		assertEquals(5, hidden);
		Phone.tap(Canvas.KEY_STAR);
		assertEquals(4, SnakeCanvas.state);

		// The phone pausing and resuming the MIDlet brings back the same game, not a second one.
		SnakeCanvas canvas = SnakeCanvas.instance;
		// Pausing and restarting the MIDlet must keep the same canvas and the game running.
		MIDletAccess app = MIDletBridge.getMIDletAccess();
		app.pauseApp();
		app.startApp();
		assertSame(canvas, SnakeCanvas.instance);
		Phone.nextMove();
		assertEquals(4, SnakeCanvas.state);
	}

	@Test
	public void poundLeavesPlayPauseAndGameOverAndStarRestartsAfterGameOver() {
		newGame();
		// Pound goes from play straight to the title.
		Phone.tap(Canvas.KEY_POUND);
		Phone.waitFor(() -> SnakeCanvas.state == 2);

		newGame();
		// Pause, then pound, also returns to the title.
		Phone.tap(Canvas.KEY_STAR);
		Phone.tap(Canvas.KEY_POUND);
		Phone.waitFor(() -> SnakeCanvas.state == 2);

		newGame();
		// Left alone, the snake crashes, and star then restarts with three segments.
		Phone.waitFor(() -> SnakeCanvas.state == 6);
		Phone.tap(Canvas.KEY_STAR);
		Phone.waitFor(() -> SnakeCanvas.state == 4);
		assertEquals(3, Snake.length);
		Phone.waitFor(() -> SnakeCanvas.state == 6);
		Phone.tap(Canvas.KEY_POUND);
		Phone.waitFor(() -> SnakeCanvas.state == 2);
	}

	@Test
	public void cellStateCountsOffTheBoardAsWallAndTheWholeSnakeAsSnake() {
		newGame();
		// Paused so that the snake stays still while its cells are read.
		Phone.tap(Canvas.KEY_STAR);
		// Each side just beyond the board reads as WALL.
		assertEquals(Board.WALL, Board.cellState(-1, 0));
		assertEquals(Board.WALL, Board.cellState(Board.cols, 0));
		assertEquals(Board.WALL, Board.cellState(0, -1));
		assertEquals(Board.WALL, Board.cellState(0, Board.rows));
		for(int i = 0; i < Snake.length; ++i)
			assertEquals(Board.SNAKE, Board.cellState(Snake.segments[i].x, Snake.segments[i].y));
		// No seed is left on the way the snake starts.
		for(int y = Board.rows / 2 - 3; y < Board.rows / 2 + 3; ++y)
			assertNotEquals(Board.SEED, Board.cellState(Board.cols / 2, y));
	}
}
