/*
 * Launches the game and checks that pound on the title makes the phone drop cMIDlet as its current
 * MIDlet.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {

	@Test
	public void poundOnTheTitleEndsTheMidlet() {
		Phone.start();
		SnakeCanvas.instance.keyPressed(Canvas.KEY_POUND);
		Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof cMIDlet));
	}
}
