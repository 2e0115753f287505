/*
 * Callback for two IQ queries, chosen by kind. Kind 0 reads an id from a command's data form,
 * stores it under Settings.UUID_KEY, and schedules a reconnect if the session is authenticated.
 * Kind 1 reads the "gateways" section of a pubsub config item into owner.gatewayConfig. Only kind
 * 0 reacts to an error, and it stores "-1".
 */
package app.ui;

import java.util.Hashtable;

public final class ServiceQueryHandler extends IqCallback
{
    /**
     * Only 0 and 1 are acted on; any other value makes both handlers do nothing.
     */
    private int kind;
    private final XmppClient owner;

    public ServiceQueryHandler( XmppClient owner, int kind )
    {
        this.owner = owner;
        this.kind = kind;
    }

    public final void handleError( XmlElement response )
    {
        switch( this.kind )
        {
            case 0:
                this.storeId( null );
                return;
            default:
        }
    }

    /**
     * A null id is stored as "-1", the same default SessionBindHandler reads, so a failed lookup
     * looks just like a missing setting.
     */
    private void storeId( String id )
    {
        if ( id == null )
        {
            id = "-1";
        }

        XmppClient.getSettings( this.owner ).put( Settings.UUID_KEY, id );
        // A reconnect is scheduled only when the session is authenticated; otherwise the value is
        // only stored.
        if ( XmppClient.isAuthenticated( this.owner ) )
        {
            this.owner.scheduleReconnect();
        }

    }

    public final void handleResult( XmlElement response )
    {
        switch( this.kind )
        {
            case 0:
                String id = null;
                XmlElement[] fields;
                XmlElement form;
                // Follows the command child to its x form, finds the fields whose var equals
                // uuidTag, and takes the value text of the first one; when nothing matches, the id
                // stays null and "-1" is stored.
                if ( ( form = response.getChildByPath(
                        new String[] { null, null }, new String[] { XmppClient.commandTag, "x" } ) ) != null && ( fields = form.findChildren( null, "field", new String[] { "var" }, new String[] { XmppClient.uuidTag } ) ).length > 0 )
                {
                    id = fields[0].getChild( null, "value" ).getText();
                }

                this.storeId( id );
                return;
            case 1:
                XmlElement pubsub;
                // Any missing level, pubsub, config items or the "gateways" item, leaves
                // gatewayConfig unchanged.
                if ( ( pubsub = response.getChild( XmppClient.pubsubNs, XmppClient.pubsubTag ) )
                        == null || ( fields = pubsub.findChildren( XmppClient.pubsubNs, XmppClient.itemsTag, new String[] { XmppClient.nodeTag }, new String[] { XmppClient.configNode } ) ).length
                        <= 0 || ( fields = fields[0].findChildren( null, XmppClient.itemTag, new String[] { "id" }, new String[] { "gateways" } ) ).length
                        <= 0 )
                {
                    return;
                }

                this.owner.gatewayConfig = PanelEntry.parseMap( fields[0], XmppClient.sectionTag, false );
                // When parseMap returns null, control falls through to default and gatewayConfig
                // stays null.
                if ( this.owner.gatewayConfig != null )
                {
                    // Keeps only the "gateways" section; if it is missing gatewayConfig becomes
                    // null.
                    this.owner.gatewayConfig = ( Hashtable )this.owner.gatewayConfig.get( "gateways" );
                    return;
                }
            default:
        }
    }
}
