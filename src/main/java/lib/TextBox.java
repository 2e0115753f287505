package lib;

/**
 * The platform's TextBox, shared by both MIDlets of the suite.
 */
public class TextBox extends javax.microedition.lcdui.TextBox
{
    /**
     * Throws IllegalArgumentException when text exceeds maxSize or breaks constraints.
     */
    public TextBox(String title, String text, int maxSize, int constraints)
    {
        super(title, text, maxSize, constraints);
    }
}
