package app.ui;

import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lib.Canvas;

/**
 * The chat MIDlet's one canvas. It keeps the stack of open screens (the top one is shown),
 * paints the top screen into an off-screen image and hands it the keys. lock()/unlock() is the
 * display lock: threads other than the event thread take it before they change screens.
 */
public final class Display2 extends Canvas {
	public static Hashtable hostCache;
	public static Hashtable portCache;
	public static Hashtable nameCache;
	/** Images loaded so far, by resource name. */
	public static Hashtable viewCache;
	/**
	 * The shared canvas; getInstance creates it on first use and cinitclone sets it back to null.
	 */
	private static Display2 instance;
	private static Display display;
	/**
	 * The thread holding the display lock, or null when no thread holds it.
	 */
	private static Thread lockOwner;
	/**
	 * How many lock() calls the owner has made without a matching unlock(); the lock frees at 0.
	 */
	private static int lockCount;

	public Image leftIcon;
	public Image rightIcon;
	private final Vector screens = new Vector();
	private Image buffer;
	private boolean qwerty;

	static {
		Static.regClass(62);
		cinitclone();
	}

	/**
	 * Also drops the image cache, so images are loaded again after a later call.
	 */
	public static void cinitclone() {
		instance = null;
		viewCache = new Hashtable();
	}

	private Display2() {
		setFullScreenMode(true);
		// The header corner icons are blank; the header is as tall as they are.
		int[] blank = new int[2 * (Theme.fontPlain.getHeight() + 4)];
		leftIcon = Image.createRGBImage(blank, 2, blank.length / 2, true);
		rightIcon = leftIcon;
	}

	/**
	 * current(), getCanvas() and getDisplay() all return this same canvas.
	 */
	public static Display2 getInstance() {
		if (instance == null) {
			instance = new Display2();
		}
		return instance;
	}

	public static Display2 current() {
		return getInstance();
	}

	public static Display2 getCanvas() {
		return getInstance();
	}

	public static Display2 getDisplay() {
		return getInstance();
	}

	public static void setDisplay(Display d) {
		display = d;
	}

	/** Shows a platform screen; null brings the canvas back. */
	public static void setCurrent(Displayable d) {
		// Before setDisplay has been called, only the canvas repaint below takes place.
		if (display != null) {
			display.setCurrent(d != null ? d : getInstance());
		}
		if (d == null) {
			getInstance().repaintAll();
		}
	}

	/** Makes the canvas the shown screen. */
	public static void prepare() {
		setCurrent(null);
	}

	public static Timer getTimer() {
		return Scheduler.timer;
	}

	/** The image, or null when the resource is missing. */
	public static Image loadImage(String name) {
		Image img = (Image) viewCache.get(name);
		if (img == null) {
			try {
				img = Image.createImage(name);
				viewCache.put(name, img);
			} catch (Exception e) {
			}
		}
		return img;
	}

	/**
	 * Reentrant: the owner passes straight through and raises the count, so every lock() needs its
	 * own unlock(). An interrupt does not end the wait.
	 */
	public static void lock() {
		synchronized (Display2.class) {
			Thread t = Thread.currentThread();
			while (lockOwner != null && lockOwner != t) {
				try {
					Display2.class.wait();
				} catch (InterruptedException e) {
				}
			}
			lockOwner = t;
			lockCount++;
		}
	}

	/**
	 * An unlock() from a thread that does not own the lock has no effect; the last one of the
	 * owner wakes all waiting threads.
	 */
	public static void unlock() {
		synchronized (Display2.class) {
			if (lockOwner == Thread.currentThread() && --lockCount == 0) {
				lockOwner = null;
				Display2.class.notifyAll();
			}
		}
	}

	public static void showAlert(AlertType type, String title, String message) {
		Alert alert = new Alert(title, message, null, type);
		// The alert stays until the user dismisses it, then the display goes back to the canvas.
		alert.setTimeout(Alert.FOREVER);
		if (display != null) {
			display.setCurrent(alert, getInstance());
		}
	}

	/**
	 * A dialog over the shown screen: the message, with the two soft keys labelled yes (left,
	 * -6) and no (right, -7); either key closes it, and the screen reads the key itself.
	 */
	public static void alert(AlertType type, String title, String message, String yes, String no) {
		Display2 d = getInstance();
		Label text = new Label(message, (byte) 0);
		text.accentColor = Theme.colorPanel;
		text.setTextColor(Theme.colorText);
		// The dialog is 20 px narrower than the canvas at x 10, and the text is 4 px narrower
		// again: 240 wide gives a 220 px box and text wrapped at 216.
		text.setWrap(true, d.getWidth() - 24);
		Form2 dialog = ColorUtil.createDialog(title, 10, d.getHeight() / 4, d.getWidth() - 20, text);
		dialog.leftLabel = yes;
		dialog.rightLabel = no;
		d.push(dialog, true);
	}

	public static void showPrompt(AlertType type, String title, String message, String yes, String no) {
		alert(type, title, message, yes, no);
	}

	public MenuScreen getCurrent() {
		// Null when no screen is open.
		return screens.isEmpty() ? null : (MenuScreen) screens.lastElement();
	}

	/**
	 * The live stack: a change to this Vector changes which screens are open.
	 */
	public Vector getScreens() {
		return screens;
	}

	/** Repaints the screen if it is the one shown (MenuScreen.refresh calls this). */
	public void show(MenuScreen screen) {
		if (screen == getCurrent()) {
			repaint();
		}
	}

	public void show(MenuScreen screen, boolean front) {
		showScreen(screen, front);
	}

	/** Puts the screen on top of the others. */
	public void showScreen(MenuScreen screen, boolean front) {
		MenuScreen old = getCurrent();
		screens.removeElement(screen);
		screens.addElement(screen);
		if (old != screen) {
			if (old != null) {
				old.onExit();
			}
			screen.onEnter();
		}
		repaintAll();
	}

	public void showScreen(MenuScreen screen) {
		showScreen(screen, true);
	}

	/**
	 * Shows the screen at that place of the open ones; the ones after it move below the others,
	 * in order, so that the open screens keep their cyclic order.
	 */
	public void showScreen(int index) {
		MenuScreen old = getCurrent();
		MenuScreen screen = (MenuScreen) screens.elementAt(index);
		while (screens.lastElement() != screen) {
			screens.insertElementAt(screens.lastElement(), 0);
			screens.removeElementAt(screens.size() - 1);
		}
		if (old != screen) {
			old.onExit();
			screen.onEnter();
		}
		repaintAll();
	}

	/** Opens a screen that goes back to from. */
	public void showFrom(MenuScreen screen, MenuScreen from) {
		screen.setParentScreen(from);
		showScreen(screen, true);
	}

	/** Shows next in place of from. */
	public void showNext(MenuScreen from, MenuScreen next) {
		// next goes on top first, so closing from does not bring up and resume the screen under it
		// in between.
		showScreen(next, true);
		close(from);
	}

	/** Shows next in place of old, if old is still open. */
	public void replace(MenuScreen old, MenuScreen next) {
		if (screens.contains(old)) {
			showNext(old, next);
		}
	}

	/** Closes the screen and shows the one it came from. */
	public void goBack(MenuScreen screen) {
		// The parent is read before closing. A parent that was closed already is opened again on
		// top.
		MenuScreen back = screen.getParentScreen();
		close(screen);
		if (back != null) {
			bringToFront(back);
		}
	}

	public void bringToFront(MenuScreen screen) {
		showScreen(screen, true);
	}

	public void setCurrentItem(MenuScreen screen) {
		showScreen(screen, true);
	}

	public void close(MenuScreen screen) {
		// Only closing the top screen resumes the one under it and repaints. Closing a lower
		// screen, or one not open, changes nothing shown.
		boolean top = screen == getCurrent();
		screens.removeElement(screen);
		if (top && getCurrent() != null) {
			getCurrent().onResume();
			repaintAll();
		}
	}

	public void remove(MenuScreen screen) {
		close(screen);
	}

	/** Opens a popup screen over its owner; closing it shows the owner again. */
	public void showPopup(MenuScreen popup, MenuScreen owner) {
		popup.setParentScreen(owner);
		showScreen(popup, true);
	}

	public void closePopup(MenuScreen popup) {
		close(popup);
		// The owner comes to the top even when other screens were opened above it.
		if (popup.getParentScreen() != null) {
			bringToFront(popup.getParentScreen());
		}
	}

	/** Opens a dialog screen over the shown one, or a popup form on it. */
	public void push(Form2 dialog, boolean modal) {
		if (dialog instanceof MenuScreen) {
			showFrom((MenuScreen) dialog, getCurrent());
		} else if (getCurrent() != null) {
			getCurrent().pushPopup(dialog);
		}
	}

	/** The off-screen image the screens are painted into. */
	public Image getScreen() {
		// A new buffer is blank, so the top screen has to paint all of its items again.
		if (buffer == null || buffer.getWidth() != getWidth() || buffer.getHeight() != getHeight()) {
			buffer = Image.createImage(getWidth(), getHeight());
			if (getCurrent() != null) {
				getCurrent().setNeedsRepaint(true);
			}
		}
		return buffer;
	}

	/**
	 * True until a letter key is pressed; after that it stays false.
	 */
	public boolean hasKeypad() {
		return !qwerty;
	}

	public boolean isQwertyKeyboard() {
		return qwerty;
	}

	public int getCanvasHeight() {
		return getHeight();
	}

	/** The height between the header and the soft keys. */
	public int getContentHeight() {
		// With a 14 px font the header icons are 18 high, so a 320 px canvas gives 320 - 18 - 2 -
		// 14 - 4 = 282.
		return getHeight() - leftIcon.getHeight() - 2 - Theme.fontPlain.getHeight() - 4;
	}

	void repaintAll() {
		if (getCurrent() != null) {
			getCurrent().setNeedsRepaint(true);
		}
		repaint();
	}

	protected void paint(Graphics g) {
		MenuScreen screen = getCurrent();
		// Called before the null check, so buffer exists for drawImage even with no screen open.
		getScreen();
		if (screen != null) {
			// Taken so another thread cannot change screens while this one paints; a failed paint
			// still shows the previous buffer.
			lock();
			try {
				Graphics bg = buffer.getGraphics();
				bg.setFont(Theme.getDefaultFont());
				screen.paintMenu(bg);
			} catch (Exception e) {
			} finally {
				unlock();
			}
		}
		g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
	}

	protected void sizeChanged(int w, int h) {
		// A screen lays its items out again once it has been painted (it measures with that Graphics).
		if (getCurrent() != null && getCurrent().getGraphics() != null) {
			getCurrent().layoutItems(w, h);
		}
		repaintAll();
	}

	protected void keyPressed(int keyCode) {
		// A to Z (65 to 90) and a to z (97 to 122) come only from a full keyboard; once set, the
		// flag is never cleared.
		if ((keyCode >= 65 && keyCode <= 90) || (keyCode >= 97 && keyCode <= 122)) {
			qwerty = true;
		}
		MenuScreen screen = getCurrent();
		if (screen != null) {
			lock();
			try {
				screen.handleKeyPressed(keyCode);
			} catch (Exception e) {
			} finally {
				unlock();
			}
		}
		repaint();
	}

	protected void keyRepeated(int keyCode) {
		MenuScreen screen = getCurrent();
		if (screen != null) {
			lock();
			try {
				// An exception here is not caught; the lock is still released.
				screen.handleKeyHold(keyCode);
			} finally {
				unlock();
			}
		}
		repaint();
	}
}
