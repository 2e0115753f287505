/*
 * Holds ints in an array that starts at 8 slots and doubles whenever it is full.
 */
package app;

/**
 * A growable list of ints.
 */
public final class IntList
{
    private int items[] = new int[8];
    private int size;

    public final void add(int v)
    {
        if(size == items.length)
        {
            // Doubling: the ninth add grows the array from 8 to 16 slots, and the seventeenth from
            // 16 to 32.
            int a[] = new int[size << 1];
            System.arraycopy(items, 0, a, 0, size);
            items = a;
        }
        items[size++] = v;
    }

    public final int get(int i)
    {
        return items[i];
    }

    public final int size()
    {
        return size;
    }
}
