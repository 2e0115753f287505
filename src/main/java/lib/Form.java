package lib;

/**
 * The platform's Form, shared by both MIDlets of the suite.
 */
public class Form extends javax.microedition.lcdui.Form
{
    /**
     * Title may be null; it is passed unchanged to the platform Form.
     */
    public Form(String title)
    {
        super(title);
    }
}
