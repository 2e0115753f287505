/*
 * Builds a single menu screen that shows each of the static about lines, with every "%V" replaced
 * by the application version, and an open menu holding a blank label and the shared exit label.
 * The static initializer fills the shared statics, and the private constructor reads them, so they
 * are set before getInstance can build the screen. When the exit label is selected, the roster
 * screen is shown and this screen is removed from the display.
 */
package app.ui;

import b.msonar.SMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * About screen listing aboutLines with the version filled in, plus an exit item.
 */
public final class AboutScreen extends MenuScreen
{
    public static String[] aboutLines;
    public static StringTable strings;
    public static Label exitCommand;
    public static AboutScreen instance;

    static {
        // Registration runs before statics are set so the class is known before cinitclone runs.
        Static.regClass( 23 );
        cinitclone();
    }

    /**
     * Creates the screen on the first call and returns that same object on every later call.
     */
    public static AboutScreen getInstance()
    {
        if ( instance == null )
        {
            instance = new AboutScreen();
        }

        return instance;
    }

    public final void commandAction( Command command, Displayable displayable )
    {
    }

    public final void onResume()
    {
    }

    /**
     * Walks through the text from left to right and replaces each non-overlapping match of target.
     * For example, replaceAll("v%V-%V", "%V", "2.1") appends "v" + "2.1", then "-" + "2.1", then
     * the empty tail, and returns "v2.1-2.1".
     */
    private static String replaceAll( String text, String target, String replacement )
    {
        StringBuffer buffer = new StringBuffer();
        int index = text.indexOf( target );
        int start = 0;

        for ( ; index != -1; index = text.indexOf( target, start ) )
        {
            buffer.append( text.substring( start, index ) ).append( replacement );
            start = index + target.length();
        }

        buffer.append( text.substring( start, text.length() ) );
        return buffer.toString();
    }

    private AboutScreen()
    {
        new Command( strings.get( 20 ), 2, 1 );
        setTitle( strings.get( 29 ) );
        String property;
        // Uses "2.0.0" when the application descriptor has no MIDlet-Version attribute.
        String version = ( property = SMidlet.instance.getAppProperty( "MIDlet-Version" ) ) == null ? "2.0.0" : property;

        for ( int i = 0; i < aboutLines.length; ++i )
        {
            String line;
            // A null entry becomes an empty label, so the menu still has one item for each array
            // slot.
            if ( ( line = aboutLines[i] ) == null )
            {
                line = "";
            }

            // %V is replaced by the application version
            if ( line.indexOf( "%V" ) >= 0 )
            {
                line = replaceAll( line, "%V", version );
            }

            Label item;
            ( item = new Label( line, ( byte )0 ) ).layout = 3;
            addMenuItem( item );
        }

        setOpenMenu( new Form2( "" ) );
        Form2 menu;
        ( menu = super.openMenu ).add( new Label( "", ( byte )0 ) );
        // The exit label is one shared static object, and onItemSelected2 recognises it by
        // identity, not by its text.
        menu.add( exitCommand );
    }

    public final void onItemSelected2( Component component )
    {
        if ( component == exitCommand )
        {
            // Shows the roster first and then removes this screen, so something is always on
            // display.
            Display2.getInstance().show( RosterScreen.getInstance() );
            Display2.getInstance().remove( this );
        }

    }

    /**
     * Assigns the array reference itself, so this screen and its source share one array of about
     * lines.
     */
    public static void cinitclone()
    {
        aboutLines = FacebookAboutInfo.aboutLines;
        strings = StringTable.getInstance();
        exitCommand = new Label( strings.get( 115 ), ( byte )0 );
    }
}
