package app.ui;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;

/**
 * Test helper: MicroEmulator's headless device with this class as its MIDlet, started once per
 * JVM, so the MIDP display, fonts, images and RMS (in memory) work. Display2 is bound to it.
 */
public final class Emu extends MIDlet {
	/**
	 * Set by startApp on the emulator's thread and awaited in start; both sides synchronize on
	 * Emu.class.
	 */
	private static Emu midlet;

	protected void startApp() {
		synchronized (Emu.class) {
			midlet = this;
			Emu.class.notifyAll();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	/**
	 * Starts the emulator once and empties Display2's screen stack. A screen switch that an
	 * earlier test left queued on the event thread is done first, so it can't replace this test's.
	 */
	public static synchronized void start() throws InterruptedException {
		if (midlet == null) {
			// Starts the device, which creates this class and calls startApp on another thread.
			// The system class loader lets the MIDlet and the tests share static state.
			Headless.main(new String[] {"--usesystemclassloader", Emu.class.getName()});
			// The loop guards against spurious wakeups. wait releases the class lock that startApp
			// needs.
			while (midlet == null) {
				Emu.class.wait(10000);
			}
			// As SMidlet.startApp does before the first screen.
			Settings.language = "en";
			Display2.setDisplay(Display.getDisplay(midlet));
			Display.getDisplay(midlet).setCurrent(Display2.getInstance());
			// Waits until the canvas is current before any test runs.
			current(Display2.getInstance());
		}
		onEventThread(() -> { });
		Display2.getInstance().getScreens().removeAllElements();
	}

	/** The platform screen shown, once the display has switched to it. */
	public static Object current(Object expected) throws InterruptedException {
		// At most 50 × 20 ms, about one second. Returns whatever is current, so callers assert the
		// result.
		for (int i = 0; i < 50 && display().getCurrent() != expected; i++) {
			Thread.sleep(20);
		}
		return display().getCurrent();
	}

	public static Display display() {
		return Display.getDisplay(midlet);
	}

	/**
	 * Runs the code on the emulator's event thread, where the phone delivers keys and paints,
	 * and waits until it and every event queued before it are done; what it throws is thrown here.
	 * Called on the event thread, it runs the code at once.
	 */
	public static void onEventThread(Runnable code) {
		// On the event thread itself, waiting on the latch would block the only thread that could
		// release it.
		if (EventDispatcher.EVENT_DISPATCHER_NAME.equals(Thread.currentThread().getName())) {
			code.run();
			return;
		}
		final Throwable[] thrown = new Throwable[1];
		CountDownLatch done = new CountDownLatch(1);
		// callSerially runs the code after the events queued before it.
		display().callSerially(() -> {
			try {
				code.run();
			} catch (Throwable t) {
				thrown[0] = t;
			} finally {
				done.countDown();
			}
		});
		try {
			if (!done.await(10, TimeUnit.SECONDS)) {
				throw new AssertionError("the event thread did not run the code");
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		// A Runnable can't throw checked exceptions, so only these two kinds are rethrown.
		if (thrown[0] instanceof RuntimeException) {
			throw (RuntimeException) thrown[0];
		}
		if (thrown[0] instanceof Error) {
			throw (Error) thrown[0];
		}
	}

	/** Presses a key on the canvas, on the event thread as the phone does. */
	public static void key(int keyCode) {
		onEventThread(() -> Display2.getInstance().keyPressed(keyCode));
	}

	/** Presses the key of a Canvas game action (Canvas.FIRE, UP, DOWN, ...). */
	public static void action(int gameAction) {
		// Key presses arrive as codes, so the game action is mapped to this device's code first.
		key(Display2.getInstance().getKeyCode(gameAction));
	}

	/** Paints the shown screen and returns the picture. */
	public static Image paint() {
		Display2 d = Display2.getInstance();
		// An offscreen image the size of the canvas.
		Image img = Image.createImage(d.getWidth(), d.getHeight());
		onEventThread(() -> d.paint(img.getGraphics()));
		return img;
	}
}
