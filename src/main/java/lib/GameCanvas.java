package lib;

/**
 * The platform's GameCanvas, shared by both MIDlets of the suite.
 */
public abstract class GameCanvas extends javax.microedition.lcdui.game.GameCanvas
{
    /**
     * When true, game keys skip keyPressed and are read through getKeyStates.
     */
    protected GameCanvas(boolean suppressKeyEvents)
    {
        super(suppressKeyEvents);
    }
}
