/*
 * Handles incoming presence packets for one XmppClient. It records the activity time, sends
 * subscription requests to handleSubscribe, passes errors to the UI as onPresence and "subscribed"
 * or "unsubscribed" as notices. For availability presence it updates or creates the roster contact
 * and reports it with onContactUpdate. A subscription request is answered with "subscribed" at
 * once when the contact's subscription is "both" or "to", or when it comes from one fixed gateway
 * JID. Otherwise the contact is added to the roster if its JID contains an auto-accept entry, and
 * handed to the UI as a notice if not.
 */
package app.ui;

import java.util.Enumeration;

public final class PresenceHandler implements PacketHandler
{
    private final XmppClient session;

    private PresenceHandler( XmppClient session, byte unused )
    {
        this.session = session;
    }

    public final void onMessage( XmlElement packet )
    {
        // The time is stamped before the type is checked, so every presence counts as activity,
        // even one that is then dropped.
        XmppClient.setLastActivity( this.session, System.currentTimeMillis() );
        String type;
        // A missing type and "unavailable" both mean availability news and go to the else branch;
        // "unsubscribe" and any unknown type are dropped.
        if ( ( type = packet.getAttribute( "type" ) ) != null && !"unavailable".equals( type ) )
        {
            if ( "subscribe".equals( type ) )
            {
                this.handleSubscribe( new Presence( packet ) );
            }
            else if ( "error".equals( type ) && this.session.getUiListener() != null )
            {
                this.session.getUiListener().onPresence( new Presence( packet ) );
            }
            else if ( ( "subscribed".equals( type ) || "unsubscribed".equals( type ) ) && this.session.getUiListener() != null )
            {
                this.session.getUiListener().onNotice( new Presence( packet ) );
            }

        }
        else
        {
            Presence presence = new Presence( packet );
            String from = packet.getAttribute( "from" );
            // The contact is looked up by the full from value, but a new contact is stored under
            // its bare JID.
            Contact2 contact = this.session.roster.getContact( from );
            String presenceType = packet.getAttribute( "type" );
            if ( contact == null )
            {
                // An unavailable presence from a sender not on the roster is ignored, so an
                // unknown sender going offline does not create a contact.
                if ( presenceType != null && presenceType.compareTo( "unavailable" ) == 0 )
                {
                    return;
                }

                contact = new Contact2( Contact2.bareJid( from ), null, "unknown", null );
                contact.updatePresence( new Presence( packet ) );
                this.session.roster.contacts.put( contact.jid, contact );
            }
            else
            {
                contact.updatePresence( presence );
            }

            // New and known contacts are reported the same way; nothing is sent when no UI
            // listener is set.
            if ( this.session.getUiListener() != null )
            {
                this.session.getUiListener().onContactUpdate( contact, 2 );
            }

        }
    }

    private void handleSubscribe( Presence request )
    {
        String jid = Contact2.bareJid( request.getAttribute( "from" ) );
        Contact2 contact;
        // A sender not on the roster gets a temporary contact here; it is added only through
        // auto-accept or a later reply().
        if ( ( contact = this.session.roster.getContact( jid ) ) == null )
        {
            contact = new Contact2( jid, null, null, null );
        }

        // In XMPP roster terms, "to" and "both" mean this account already receives the contact's
        // presence, so the request is approved at once.
        if ( !"both".equals( contact.subscription ) && !"to".equals( contact.subscription ) && !"gateway@xmpp.example".equals(
                Contact2.bareJid( jid ) ) )
        {
            XmlElement nickElement;
            String nick;
            // The nick from the request fills only an empty nickname; a nickname that is already
            // set is kept.
            if ( ( nickElement = request.getChild( XmppClient.nickNs, "nick" ) )
                    != null && ( nick = nickElement.getText() ) != null && nick.length() > 0
                    && ( contact.nickname == null || contact.nickname.length() == 0 ) )
            {
                contact.nickname = nick;
            }

            // a contact whose JID contains one of these entries is added to the roster directly
            Enumeration entries = this.session.autoAcceptJids.elements();

            // Each entry is matched as a substring anywhere in the JID, domain included, so an
            // entry "bot" accepts any JID that contains "bot". The first match adds the contact;
            // when no entry matches, the request goes to the UI.
            while ( true )
            {
                if ( !entries.hasMoreElements() )
                {
                    if ( this.session.getUiListener() != null )
                    {
                        // The UI is told; its reply() puts the sender on the roster and approves.
                        request.contact = contact;
                        this.session.getUiListener().onNotice( request );
                    }
                    // With no UI listener, the request is left unanswered.
                    break;
                }

                String entry = ( String )entries.nextElement();
                if ( contact.jid.indexOf( entry ) >= 0 )
                {
                    this.session.roster.add( contact, true );
                    break;
                }
            }
            return;
        }

        XmlElement reply;
        (reply = new Presence()).setAttribute( "to", contact.jid );
        reply.setAttribute( "type", "subscribed" );
        this.session.send( reply );
    }

    PresenceHandler( XmppClient session )
    {
        this( session, ( byte )0 );
    }

}
