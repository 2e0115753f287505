package app.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Text field that never reports the fire key as handled.
 */
public final class BackBlockingForm extends TextEditField {

    public BackBlockingForm() {
        super("");
    }

    public final boolean handleKey(int keyCode) {
        boolean handled = super.handleKey(keyCode);
        // The fire action is passed to the field first, then always reported as unhandled so the
        // parent screen still sees it.
        if (Display2.getCanvas().getGameAction(keyCode) == Canvas.FIRE) {
            return false;
        }
        return handled;
    }
}
