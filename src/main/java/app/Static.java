/*
 * Holds a shared vector of class ids, filled by regClass from static initializers, and hands it to
 * the lib.Stack superclass. For a given id, cinitclones reruns that class's static setup and
 * clears resets its static fields to null or zero. Id 0 is MainMidlet, 1 is SharedTables and 2 is
 * SharedBuffer; both switches ignore any other id.
 */
package app;

import java.util.Vector;

import lib.Stack;

public final class Static extends Stack
{

    public Static()
    {
        super(classIds);
    }

    public static void regClass(int id)
    {
        // Duplicates are not checked, so registering the same id twice adds it twice.
        classIds.addElement(new Integer(id));
    }

    public final void cinitclones(int id)
    {
        switch(id)
        {
        default:
            break;

        case 0:
            MainMidlet.cinitclone();
            break;

        case 1:
            SharedTables.cinitclone();
            break;

        case 2:
            SharedBuffer.cinitclone();
            break;
        }
    }

    public final void clears(int id)
    {
        switch(id)
        {
        default:
            break;

        case 0:
            MainMidlet.resourceClass = null;
            break;

        case 1:
            SharedTables.firstTable = null;
            SharedTables.secondTable = null;
            SharedTables.thirdTable = null;
            SharedTables.fourthTable = null;
            break;

        case 2:
            SharedBuffer.data = null;
            SharedBuffer.buffer = null;
            SharedBuffer.count = 0;
            SharedBuffer.position = 0;
            break;
        }
    }

    private static Vector classIds;
    private Object lock;
    private int bufferA[];
    private int bufferB[];
    private int sizesA[];
    private int offsets[];
    private int sizesB[];
    private int counts[];
    private int count;
    private int index;

    static 
    {
        classIds = new Vector();
    }
}
