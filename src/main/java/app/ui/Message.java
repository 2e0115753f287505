/*
 * Message stanza in the jabber:client namespace whose body is kept as a single text child; setBody
 * replaces an existing body instead of adding a second one.
 */
package app.ui;

public final class Message extends Stanza
{
    public Message( String to, String type )
    {
        super( "message", to, type, null );
    }

    public final void setBody( String body )
    {
        this.removeChild( "jabber:client", "body" );
        this.addTextChild( "jabber:client", "body", body );
    }

    public final String getBody()
    {
        XmlElement body;
        // Returns null when the message has no body child.
        return ( body = this.getChild( "jabber:client", "body" ) ) != null ? body.getText() : null;
    }

    public Message( XmlElement element )
    {
        super( element );
    }
}
