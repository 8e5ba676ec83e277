import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import static org.junit.Assert.assertTrue;

/**
 * The phone of the tests: MicroEmulator's headless host running cMIDlet in this JVM, and a
 * player's thumb on its keys.
 */
final class Phone {

	/**
	 * Loading the MIDlet through the system class loader lets the tests read the game's own static
	 * fields.
	 */
	static final String[] ARGS = { "--usesystemclassloader", "--rms", "memory", "cMIDlet" };

	/** Launches the MIDlet as the phone does and waits for the title. */
	static void start() {
		Headless.main(ARGS);
		waitFor(() -> SnakeCanvas.state == 2);
	}

	/** Launches the MIDlet on a phone whose "mysnake" already holds the given best length. */
	static void start(int best) throws Exception {
		Headless headless = new Headless();
		Field field = Headless.class.getDeclaredField("emulator");
		field.setAccessible(true);
		Common phone = (Common) field.get(headless);
		// The same steps as Headless.main, with the store filled between them.
		phone.initParams(new ArrayList<String>(Arrays.asList(ARGS)),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		// A big-endian int, as savedBest reads it: best 6 becomes {0, 0, 0, 6}; only 0 to 255 fit.
		byte[] record = { 0, 0, 0, (byte) best };
		// Added before initMIDlet, so the game finds it at launch as record 1.
		phone.getRecordStoreManager().openRecordStore("mysnake", true).addRecord(record, 0, record.length);
		phone.initMIDlet(true);
		waitFor(() -> SnakeCanvas.state == 2);
	}

	/** Presses and, once the game has read it, releases a key. */
	static void tap(int code) {
		SnakeCanvas.instance.keyPressed(code);
		// Releasing only after the game clears keys keeps a press from being lost between frames.
		waitFor(() -> SnakeCanvas.keys == 0);
		SnakeCanvas.instance.keyReleased(code);
	}

	/** Waits for the head to move to another cell, or for the game to leave play. */
	static void nextMove() {
		int x = Snake.segments[0].x;
		int y = Snake.segments[0].y;
		// Pause (5) and game over (6) stop the head, so waiting on them keeps this from timing
		// out.
		waitFor(() -> Snake.segments[0].x != x || Snake.segments[0].y != y || SnakeCanvas.state > 4);
	}

	/** The best length as the record store holds it. */
	static int savedBest() throws Exception {
		// Left open: the phone shares one open store with the game, which closing would close.
		RecordStore store = RecordStore.openRecordStore("mysnake", false);
		return new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
	}

	static void waitFor(BooleanSupplier condition) {
		// 6000 tries of 5 ms give about 30 seconds before failing.
		for(int i = 0; i < 6000 && !condition.getAsBoolean(); ++i) {
			try {
				Thread.sleep(5);
			} catch(InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		assertTrue("timed out", condition.getAsBoolean());
	}
}
