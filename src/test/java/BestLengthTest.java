/*
 * Launches with a saved best of 6, then checks that the title demo snake grows to six and stays at
 * six.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class BestLengthTest {

	@Test
	public void launchReadsTheBestAnEarlierRunSavedAndTheDemoGrowsToIt() throws Exception {
		Phone.start(6);
		assertEquals(6, Board.bestLength);
		Phone.waitFor(() -> Snake.length == 6);
		for(int move = 0; move < 5; ++move)
			Phone.nextMove();
		assertEquals(6, Snake.length);
	}
}
