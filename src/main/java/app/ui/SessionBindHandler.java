/*
 * Answers an incoming request with a reply that carries the stored id as the text of a uuidNs
 * element, or "-1" when nothing is stored, the same value ServiceQueryHandler writes on failure.
 */
package app.ui;

public final class SessionBindHandler implements PacketHandler
{
    private final XmppClient session;

    private SessionBindHandler( XmppClient session, byte unused )
    {
        this.session = session;
    }

    public final void onMessage( XmlElement packet )
    {
        Stanza reply;
        (reply = StanzaFactory.createReply( packet )).addChild( XmppClient.uuidNs, XmppClient.uuidTag ).setText(
                XmppClient.getSettings( this.session ).get( Settings.UUID_KEY, "-1" ) );
        this.session.send( reply );
    }

    SessionBindHandler( XmppClient session )
    {
        this( session, ( byte )0 );
    }
}
