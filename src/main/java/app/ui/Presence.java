/*
 * Presence stanza wrapper that reads and writes the show, priority and status children, tests the
 * type attribute, gives the sender's bare JID and approves a subscription through reply().
 * PresenceHandler sets contact before it passes a request to the UI, and reply() depends on that.
 */
package app.ui;

public final class Presence extends Stanza implements FormStanza
{
    /**
     * Each constructor sets this to 0; nothing in this class changes it later.
     */
    public int sequence;
    /** The sender of a subscription request, as the roster is to get it. */
    Contact2 contact;

    public Presence()
    {
        super( "presence", null, null, null );
        this.sequence = 0;
    }

    private Presence( String type, String show, String status, int priority )
    {
        super( "presence", null, type, null );
        this.sequence = 0;
    }

    public Presence( String type )
    {
        this( type, null, null, -1 );
    }

    public Presence( XmlElement element )
    {
        super( element );
        this.sequence = 0;
    }

    public final void setShow( String show )
    {
        this.removeChild( null, "show" );
        this.addTextChild( "jabber:client", "show", show );
    }

    public final String getShow()
    {
        XmlElement show;
        return ( show = this.getChild( "jabber:client", "show" ) ) != null ? show.getText() : null;
    }

    public final void setPriority( int priority )
    {
        this.removeChild( null, "priority" );
        // The priority is written as decimal text, so 5 becomes "5".
        this.addTextChild( "jabber:client", "priority", ( new StringBuffer() ).append( "" ).append( priority ).toString() );
    }

    public final int getPriority()
    {
        XmlElement priority;
        // A missing priority child reads as 0; priority text that is not a number throws
        // NumberFormatException.
        return ( priority = this.getChild( "jabber:client", "priority" ) ) != null
                ? Integer.parseInt( priority.getText() ) : 0;
    }

    public final void setStatus( String status )
    {
        this.removeChild( null, "status" );
        // Appending to a StringBuffer turns a null status into the text "null".
        this.addTextChild( "jabber:client", "status", ( new StringBuffer() ).append( "" ).append( status ).toString() );
    }

    public final String getStatus()
    {
        XmlElement status;
        return ( status = this.getChild( "jabber:client", "status" ) ) != null ? status.getText() : null;
    }

    public final String getJid()
    {
        // Takes the from attribute and reduces it with Contact2.bareJid, so presences from
        // different resources of one account give the same value.
        return Contact2.bareJid( this.getAttribute( "from" ) );
    }

    public final boolean isSubscribed()
    {
        return "subscribed".equals( this.getAttribute( "type" ) );
    }

    /**
     * Only a "subscribe" request waits for an answer; "subscribed" is treated as news through
     * isSubscribed.
     */
    public final boolean needsReply()
    {
        return "subscribe".equals( this.getAttribute( "type" ) );
    }

    /**
     * Approves a subscription request: the sender goes on the roster, then gets "subscribed".
     */
    public final void reply()
    {
        // The true flag matches the one the handler passes when it accepts a contact
        // automatically.
        XmppClient.getInstance().getRoster().add( this.contact, true );
    }
}
