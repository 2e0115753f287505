package lib;

import java.util.Vector;

/**
 * Base of each MIDlet's Static: a new instance drops and re-creates the static state of every
 * class id registered so far, so a MIDlet started again in the same JAR begins afresh.
 */
public abstract class Stack
{
    /**
     * Each id must be an Integer. Each is dropped before it is re-created; an empty Vector does
     * nothing.
     */
    protected Stack(Vector ids)
    {
        for(int n = 0; n < ids.size(); n++)
        {
            int id = ((Integer) ids.elementAt(n)).intValue();
            clears(id);
            cinitclones(id);
        }
    }

    public abstract void cinitclones(int id);

    public abstract void clears(int id);
}
