package app;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Objects by int key. Made with a node class, it wraps each value put in a new node of that class
 * (key and value set), so get gives the value and lookup the node.
 */
public final class IntSparseArray
{
    private final Hashtable table = new Hashtable();
    private final Class nodeClass;

    public IntSparseArray()
    {
        this(null);
    }

    public IntSparseArray(Class nodeClass)
    {
        this.nodeClass = nodeClass;
    }

    public final void put(int key, Object value)
    {
        if(nodeClass != null)
        {
            CacheBase node;
            try
            {
                // nodeClass needs a public no-arg constructor and must extend CacheBase, otherwise
                // put throws IllegalStateException.
                node = (CacheBase) nodeClass.newInstance();
            }
            catch(Exception e)
            {
                throw new IllegalStateException(e.toString());
            }
            node.id = key;
            node.value = value;
            value = node;
        }
        // A repeated key replaces the old value or node.
        table.put(new Integer(key), value);
    }

    public final Object get(int key)
    {
        Object o = table.get(new Integer(key));
        // With nodes, a null result may mean a stored null value; containsKey tells the two cases
        // apart.
        return nodeClass != null && o != null ? ((CacheBase) o).value : o;
    }

    public final Object lookup(int key)
    {
        return table.get(new Integer(key));
    }

    public final boolean containsKey(int key)
    {
        return table.containsKey(new Integer(key));
    }

    public final Object remove(int key)
    {
        return table.remove(new Integer(key));
    }

    public final void clear()
    {
        table.clear();
    }

    public final int size()
    {
        return table.size();
    }

    public final int[] keys()
    {
        int k[] = new int[table.size()];
        int i = 0;
        // The order follows the Hashtable enumeration, not the key order.
        for(Enumeration e = table.keys(); e.hasMoreElements();)
            k[i++] = ((Integer) e.nextElement()).intValue();
        return k;
    }
}
