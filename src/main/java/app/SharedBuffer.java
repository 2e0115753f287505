package app;

/**
 * The static buffer the app MIDlet's Static drops for class id 2.
 */
final class SharedBuffer
{
    static byte data[];
    static PacketBuffer buffer;
    static int count, position;

    /**
     * Empty, so the fields keep their defaults.
     */
    static void cinitclone()
    {
    }
}
