import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {

	public static cMIDlet instance;
		
	public void startApp() {
		// Set before the canvas is built, because SnakeCanvas's constructor reads it.
		instance = this;
		Display display = Display.getDisplay(this);
		// Only the first start builds the canvas; a resume after pauseApp keeps the running game.
		if(SnakeCanvas.instance == null) display.setCurrent(new SnakeCanvas());
	}
	
	public void pauseApp() {}
	
	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

}
