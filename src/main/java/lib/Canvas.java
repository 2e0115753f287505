package lib;

/**
 * The platform's Canvas, shared by both MIDlets of the suite.
 */
public abstract class Canvas extends javax.microedition.lcdui.Canvas
{
}
