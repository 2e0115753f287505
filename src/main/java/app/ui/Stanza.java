/*
 * Base for stanzas in the jabber:client namespace. The building constructor sets to, type and id
 * only when they are not null; the other constructor wraps an existing element.
 */
package app.ui;

public class Stanza extends XmlElement
{
    protected Stanza( String name, String to, String type, String id )
    {
        super( "jabber:client", name );
        if ( to != null )
        {
            this.setAttributeNs( null, "to", to );
        }

        if ( type != null )
        {
            this.setAttributeNs( null, "type", type );
        }

        if ( id != null )
        {
            this.setAttributeNs( null, "id", id );
        }

    }

    public Stanza( XmlElement element )
    {
        super( element );
    }

    // only "set" and "get" requests receive a generated id
    public Stanza( String to, String type )
    {
        // The type must not be null, because equals is called on it. The static counter is
        // incremented before it is used, so if it held 41, a "get" gets the id "42"; ids rise by
        // one across all stanzas, while "result" and "error" get no id.
        this( "iq", to,
                type,
                ( type.equals( "set" ) || type.equals( "get" ) )
                        ? ( new StringBuffer() ).append( "" ).append( ++XmlElement.idCounter ).toString()
                        : null );
    }
}
