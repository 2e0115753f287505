/*
 * Reads a media element: each uri child becomes a pair of its text and an Integer kind, chosen
 * from the start of its type attribute. Width and height are parsed only when both are present,
 * and a non-numeric value throws NumberFormatException out of the constructor.
 */
package app.ui;

public final class MediaList
{
    /**
     * Holds one entry for each uri child, in the same order as the children.
     */
    private Object[] entries;

    public MediaList( XmlElement element )
    {
        XmlElement[] uris;
        this.entries = new Object[( uris = element.getChildren( null, XmppClient.uriTag ) ).length];
        String width = element.getAttribute( "width" );
        String height = element.getAttribute( "height" );
        if ( width != null && height != null )
        {
            Integer.parseInt( width );
            Integer.parseInt( height );
        }

        for ( int i = 0; i < uris.length; ++i )
        {
            XmlElement uri = uris[i];
            String mediaType = uri.getAttribute( "type" );
            String location = uri.getText();
            // media kind: audio, video, or 0 for images and anything else
            int kind;
            // indexOf returning 0 means the type starts with that word: "audio/mpeg" becomes
            // MEDIA_AUDIO, while "image/png" or "text/plain" becomes 0.
            if ( mediaType.indexOf( "audio" ) == 0 )
            {
                kind = Settings.MEDIA_AUDIO;
            }
            else if ( mediaType.indexOf( "video" ) == 0 )
            {
                kind = Settings.MEDIA_VIDEO;
            }
            else
            {
                mediaType.indexOf( "image" );
                kind = 0;
            }

            this.entries[i] = new Object[] { location, new Integer( kind ) };
        }

    }
}
