package lib;

/**
 * Base of both MIDlets of the suite; the platform's MIDlet, so the host starts each one directly.
 */
public abstract class MIDlet extends javax.microedition.midlet.MIDlet
{
}
