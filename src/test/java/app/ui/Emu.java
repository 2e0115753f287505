package app.ui;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.app.Headless;

/**
 * Test helper: MicroEmulator's headless device with this class as its MIDlet, started once per
 * JVM, so the MIDP display, fonts, images and RMS (in memory) work. Display2 is bound to it.
 */
public final class Emu extends MIDlet {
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

	/** Starts the emulator once and empties Display2's screen stack. */
	public static synchronized void start() throws InterruptedException {
		if (midlet == null) {
			Headless.main(new String[] {"--usesystemclassloader", Emu.class.getName()});
			while (midlet == null) {
				Emu.class.wait(10000);
			}
			// As SMidlet.startApp does before the first screen.
			Settings.language = "en";
			Display2.setDisplay(Display.getDisplay(midlet));
			Display.getDisplay(midlet).setCurrent(Display2.getInstance());
			current(Display2.getInstance());
		}
		Display2.getInstance().getScreens().removeAllElements();
	}

	/** The platform screen shown, once the display has switched to it. */
	public static Object current(Object expected) throws InterruptedException {
		for (int i = 0; i < 50 && display().getCurrent() != expected; i++) {
			Thread.sleep(20);
		}
		return display().getCurrent();
	}

	public static Display display() {
		return Display.getDisplay(midlet);
	}

	/** Presses a key on the canvas, as the event thread would. */
	public static void key(int keyCode) {
		Display2.getInstance().keyPressed(keyCode);
	}

	/** Presses the key of a Canvas game action (Canvas.FIRE, UP, DOWN, ...). */
	public static void action(int gameAction) {
		key(Display2.getInstance().getKeyCode(gameAction));
	}

	/** Paints the shown screen and returns the picture. */
	public static Image paint() {
		Display2 d = Display2.getInstance();
		Image img = Image.createImage(d.getWidth(), d.getHeight());
		d.paint(img.getGraphics());
		return img;
	}
}
