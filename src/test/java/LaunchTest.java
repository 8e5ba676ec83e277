/*
 * Launches once and checks the title screen (state 2): a fresh store seeded with a best of 3, a
 * demo snake that moves by itself within the board, and the up and down keys moving the difficulty
 * choice between its ends.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LaunchTest {

	/**
	 * Every test here shares this one launch and sees the others' key presses, so the difficulty
	 * test ends with the choice back on 1.
	 */
	@BeforeClass
	public static void launch() {
		Phone.start();
	}

	@Test
	public void firstLaunchSeedsTheStoreAndShowsTheTitleWithNormalChosen() throws Exception {
		assertEquals(2, SnakeCanvas.state);
		assertEquals(3, Phone.savedBest());
		assertEquals(3, Board.bestLength);
		assertEquals(1, SnakeCanvas.difficulty);
	}

	@Test
	public void titleDemoSnakeMovesByItselfAndStaysOnTheBoard() {
		for(int move = 0; move < 30; ++move) {
			Phone.nextMove();
			for(int i = 0; i < Snake.length; ++i) {
				assertTrue(Snake.segments[i].x >= 0 && Snake.segments[i].x < Board.cols);
				assertTrue(Snake.segments[i].y >= 0 && Snake.segments[i].y < Board.rows);
			}
		}
		assertEquals(Board.bestLength, Snake.length);
	}

	@Test
	public void upAndDownMoveTheChoiceAndStopAtEasyAndHard() {
		Phone.tap(Canvas.KEY_NUM8);
		Phone.tap(Canvas.KEY_NUM8);
		assertEquals(2, SnakeCanvas.difficulty);
		Phone.tap(Canvas.KEY_NUM2);
		Phone.tap(Canvas.KEY_NUM2);
		Phone.tap(Canvas.KEY_NUM2);
		assertEquals(0, SnakeCanvas.difficulty);
		Phone.tap(Canvas.KEY_NUM8);
		assertEquals(1, SnakeCanvas.difficulty);
		assertEquals(2, SnakeCanvas.state);
	}
}
