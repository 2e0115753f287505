package app;

/**
 * Static tables the app MIDlet's Static drops for class id 1.
 */
final class SharedTables
{
    static int firstTable[], secondTable[], thirdTable[], fourthTable[];

    /**
     * Empty, so the tables stay null.
     */
    static void cinitclone()
    {
    }
}
