/*
 * A full-screen MIDP canvas whose own thread runs the game loop, with state selecting the phase.
 * State 0 loads the saved best length, 1 starts a demo game, and 2 is the title menu driven by the
 * demo snake. States 3 to 7 are passed to Board.update. keyPressed and keyReleased keep a bit mask
 * of held keys, which the logic reads through isKeyHeld and clears after each step. The painted
 * flag hands control back and forth between run and paint, so each logic step is drawn once before
 * the next one runs. The best length is stored as one int in record 1 of a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class SnakeCanvas extends Canvas implements Runnable {

	// Bits of the held-keys mask
	public static final int KEY_0 = 0x1;
	public static final int KEY_1 = 0x2;
	public static final int KEY_2 = 0x4;
	public static final int KEY_3 = 0x8;
	public static final int KEY_4 = 0x10;
	public static final int KEY_5 = 0x20;
	public static final int KEY_6 = 0x40;
	public static final int KEY_7 = 0x80;
	public static final int KEY_8 = 0x100;
	public static final int KEY_9 = 0x200;
	public static final int GAME_UP = 0x400;
	public static final int GAME_DOWN = 0x800;
	public static final int GAME_LEFT = 0x1000;
	public static final int GAME_RIGHT = 0x2000;
	public static final int GAME_FIRE = 0x4000;
	public static final int KEY_S = 0x20000;
	public static final int KEY_P = 0x40000;
	// Masks for the left soft action (start, pause, resume, restart) and the exit action
	public static final int KEYS_OK = 0x2C000;
	public static final int KEYS_BACK = 0x50000;

	public static SnakeCanvas instance;
	
	private static cMIDlet midlet;
	private static boolean paused = false;
	private static boolean quit = false;
	/**
	 * Set to 1 after a logic step that is waiting for its frame, and to 0 once paint has drawn it.
	 */
	private static int painted = 0;
	public static int state = 0;
	/**
	 * Milliseconds slept per loop, which allows at most about 17 loops a second. Snake speeds are
	 * counted in these steps.
	 */
	private static int frameDelay = 58;
	public static int keys = 0;
	private static BitmapFont menu;
	private static Board board;
	public static int difficulty;
	
	private static RecordStore recordStore;
	private static Random random;
	
	private static Image titleImage;
		
	public SnakeCanvas() {
		instance = this;
		midlet = cMIDlet.instance;
		setFullScreenMode(true);
		Screen.width = getWidth();
		Screen.height = getHeight();
		menu = new BitmapFont();
		board = new Board();
		// randomInt depends on this generator, so nothing may call it before the constructor
		// reaches this line.
		random = new Random(System.currentTimeMillis());
		try {
			titleImage = Image.createImage("/title.png");
		} catch(Exception e) {

		}
		new Thread(this).start();
	}
	
	public final void showNotify() {
		paused = false;
	}
	
	public final void hideNotify() {
		// Leaving the screen during play switches to the paused state, so play does not resume on
		// its own when the screen returns.
		if(state == 4) state = 5;
		paused = true;
	}
		
	public final void run() {
		while(!quit) {
			if(!paused) {
				if(painted == 0) {
					switch(state) {
						case 0:
							loadSave();
						break;
						case 1:
							Board.demo = true;
							// The demo game gives the title screen a self-moving snake behind the
							// menu.
							board.newGame();
							state = 2;
							keys = 0;
						break;
						case 2:
							if(isKeyHeld(KEY_2) || isKeyHeld(GAME_UP)) {
								// Difficulty is clamped to 0 to 2, matching the three labels that
								// paint shows.
								--difficulty;
								if(difficulty < 0) difficulty = 0;
							}
							
							if(isKeyHeld(KEY_8) || isKeyHeld(GAME_DOWN)) {
								++difficulty;
								if(difficulty > 2) difficulty = 2;
							}
							
							if(isKeyHeld(KEYS_OK)) {
								state = 3;
							}
							
							if(isKeyHeld(KEYS_BACK)) {
								quit = true;
							}
							
							Board.snake.update();
							// Clearing keys here makes each press move the menu by one entry.
							keys = 0;
						break;
						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
							board.update();
						break;
					}
					painted = 1;
				}
				repaint();
				serviceRepaints();
				try {
					Thread.sleep(frameDelay);
				} catch(Exception e) {
					System.out.println(e.toString());
				}
				Thread.yield();
			}
		}
		
		try {
			if(recordStore != null) {
				recordStore.closeRecordStore();
			}
		} catch(Exception e) {
			System.out.println(e.toString());
		}
		
		midlet.destroyApp(true);
	}
	
	public final void paint(Graphics g) {
		// Draws nothing unless a new logic step is waiting.
		if(painted != 1) return;
		
		g.setColor(200, 255, 0);
		g.fillRect(0, 0, Screen.width, Screen.height);
		switch(state) {
			case 1:
			case 2:			
				Board.draw(g);
				
				g.drawImage(titleImage, Screen.width / 2, Screen.height / 4, Graphics.HCENTER | Graphics.VCENTER);
				
				menu.drawText(g, "TUMLUMTALA.COM", Screen.width / 2, Screen.height / 4 + 40, true, Graphics.HCENTER, true);
				
				// Only the entry that matches difficulty passes true as the fifth drawText
				// argument.
				menu.drawText(g, "EASY", 5, Screen.height - 3 - 30, difficulty == 0, Graphics.LEFT, true);
				menu.drawText(g, "NORMAL", 5, Screen.height - 3 - 15, difficulty == 1, Graphics.LEFT, true);			
				menu.drawText(g, "HARD", 5, Screen.height - 3, difficulty == 2, Graphics.LEFT, true);
				
				menu.drawText(g, "EXIT", Screen.width - 5, Screen.height - 3, true, Graphics.RIGHT, true);
				
			break;
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				Board.draw(g);
			break;
		}
		painted = 0;
	}
	
	/**
	 * Number, star and pound keys set their own bits. Any other code is mapped through
	 * getGameAction, so the arrows and fire work even where their key codes differ.
	 */
	public final void keyPressed(int code) {
		switch(code) {
			case KEY_NUM0:
				keys |= KEY_0;
			break;
			case KEY_STAR:
				keys |= KEY_S;
			break;
			case KEY_POUND:
				keys |= KEY_P;
			break;
			case KEY_NUM1:
				keys |= KEY_1;
			break;
			case KEY_NUM2:
				keys |= KEY_2;
			break;
			case KEY_NUM3:
				keys |= KEY_3;
			break;
			case KEY_NUM4:
				keys |= KEY_4;
			break;
			case KEY_NUM5:
				keys |= KEY_5;
			break;
			case KEY_NUM6:
				keys |= KEY_6;
			break;
			case KEY_NUM7:
				keys |= KEY_7;
			break;
			case KEY_NUM8:
				keys |= KEY_8;
			break;
			case KEY_NUM9:
				keys |= KEY_9;
			break;
			default:
				switch(getGameAction(code)) {
					case LEFT:
						keys |= GAME_LEFT;
					break;
					case RIGHT:
						keys |= GAME_RIGHT;
					break;
					case UP:
						keys |= GAME_UP;
					break;
					case DOWN:
						keys |= GAME_DOWN;
					break;
					case FIRE:
						keys |= GAME_FIRE;
					break;
				}
			break;
		}
	}
	
	/**
	 * Clears the bit that keyPressed set. The logic may already have cleared it when it consumed
	 * the press.
	 */
	public final void keyReleased(int code) {
		switch(code) {
			case KEY_NUM0:
				keys &= ~KEY_0;
			break;
			case KEY_STAR:
				keys &= ~KEY_S;
			break;
			case KEY_POUND:
				keys &= ~KEY_P;
			break;
			case KEY_NUM1:
				keys &= ~KEY_1;
			break;
			case KEY_NUM2:
				keys &= ~KEY_2;
			break;
			case KEY_NUM3:
				keys &= ~KEY_3;
			break;
			case KEY_NUM4:
				keys &= ~KEY_4;
			break;
			case KEY_NUM5:
				keys &= ~KEY_5;
			break;
			case KEY_NUM6:
				keys &= ~KEY_6;
			break;
			case KEY_NUM7:
				keys &= ~KEY_7;
			break;
			case KEY_NUM8:
				keys &= ~KEY_8;
			break;
			case KEY_NUM9:
				keys &= ~KEY_9;
			break;
			default:
				switch(getGameAction(code)) {
					case LEFT:
						keys &= ~GAME_LEFT;
					break;
					case RIGHT:
						keys &= ~GAME_RIGHT;
					break;
					case UP:
						keys &= ~GAME_UP;
					break;
					case DOWN:
						keys &= ~GAME_DOWN;
					break;
					case FIRE:
						keys &= ~GAME_FIRE;
					break;
				}
			break;
		}
	}
	
	private void loadSave() {
		try {
			// Opens the store, creating it if absent. A store with no records gets the default
			// best of 3 written to it.
			recordStore = RecordStore.openRecordStore("mysnake", true);
			if(recordStore.getNumRecords() > 0) {
				try {
					byte[] data = recordStore.getRecord(1);

					DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, 0, data.length));
					Board.bestLength = dis.readInt();
					dis.close();
				} catch(Exception e) {
					System.out.println(e.toString());
				}
			} else {
				Board.bestLength = 3;
				saveBest();
			}	
		} catch(Exception e) {
			System.out.println(e.toString());
		}
		// Reached even when reading fails, so the game always continues to the demo at normal
		// difficulty.
		difficulty = 1;
		state = 1;
	}
	
	/**
	 * Returns true when any bit of k is held, so a combined mask such as KEYS_OK matches any of
	 * its keys.
	 */
	public static boolean isKeyHeld(int k) {
		if((keys & k) != 0) {
			return true;
		} else {
			return false;
		}
	}
		
	/**
	 * Writes the best length as a 4-byte big-endian int. It overwrites record 1, or adds a record
	 * when the store is empty. loadSave must have opened recordStore first.
	 */
	public static void saveBest() {
		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			dataOutputStream.writeInt(Board.bestLength);
			dataOutputStream.flush();
			dataOutputStream.close();

			byte[] data = byteArrayOutputStream.toByteArray();
			if(recordStore.getNumRecords() > 0) {
				recordStore.setRecord(1, data, 0, data.length);
			} else {
				recordStore.addRecord(data, 0, data.length);
			}
		} catch(Exception e) {
			System.out.println(e.toString());
		}
	}
	
	/**
	 * max is a count, not a bound: the result runs from min to min + max - 1, so randomInt(5, 4)
	 * gives 5 to 8. The remainder can be negative, and abs folds it back into that range.
	 */
	public static int randomInt(int min, int max) {
		return min + Math.abs(random.nextInt() % max);
	}

}
