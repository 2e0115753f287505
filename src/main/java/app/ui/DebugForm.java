/*
 * A Form titled DebugForm that implements CommandListener and has a private constructor; loading
 * the class calls Static.regClass(46) and then cinitclone.
 */
package app.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import lib.Form;

public final class DebugForm extends Form implements CommandListener {

	static public void cinitclone() {
	}

	private DebugForm() {
		super("DebugForm");
	}

	public final void commandAction(Command c, Displayable d) {
	}

	static public void close() {
	}

	static public void open() {
	}

	static {
		Static.regClass(46);
		cinitclone();
	}
}
