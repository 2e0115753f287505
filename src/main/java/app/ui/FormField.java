/*
 * Reads one data-form field element into public fields: the var and label attributes, a type
 * checked against DataForm.fieldTypes, a description, a required flag, the joined value text and a
 * list of options. When the type attribute is missing or not recognised, the type stays
 * "text-single".
 */
package app.ui;

import java.util.Vector;

public final class FormField
{
    public String variable;
    public String label;
    public String description;
    public boolean required;
    public String type;
    /**
     * Holds the option pairs in document order. After construction it is always an empty or filled
     * Vector, never null.
     */
    public Vector options;
    /**
     * Stays null when there is no value child. When there are several, they are joined with
     * newlines, so values "a" and "b" give "a\nb".
     */
    public String value;

    public FormField( XmlElement element )
    {
        XmlElement media = element.getChild( XmppClient.mediaElementNs, XmppClient.mediaTag );
        if ( media != null )
        {
            new MediaList( media );
        }

        this.options = new Vector();
        this.type = "text-single";
        this.variable = element.getAttribute( "var" );
        String fieldType = element.getAttribute( "type" );
        this.label = element.getAttribute( "label" );

        int i;
        // The comparison uses equals on the known type names, so a null type attribute matches
        // none of them; on a match, the shared constant from the table is stored.
        for ( i = 0; i < DataForm.fieldTypes.length; ++i )
        {
            if ( DataForm.fieldTypes[i].equals( fieldType ) )
            {
                this.type = DataForm.fieldTypes[i];
                break;
            }
        }

        XmlElement[] children = element.getChildren();

        for ( i = 0; i < children.length; ++i )
        {
            XmlElement child;
            // Child elements are told apart only by their name field; this loop does not check
            // their namespace.
            if ( "desc".equals( ( child = children[i] ).name ) )
            {
                this.description = child.getText();
            }
            else if ( "required".equals( child.name ) )
            {
                // An empty required element is enough to set the flag; its content is never read.
                this.required = true;
            }
            else if ( "value".equals( child.name ) )
            {
                if ( this.value == null )
                {
                    this.value = child.getText();
                }
                else
                {
                    this.value = this.value + "\n" + child.getText();
                }
            }
            else if ( "option".equals( child.name ) )
            {
                // each option is stored as { value, label }
                String[] option = new String[2];
                XmlElement optionValue;
                // The option's value is looked up in the jabber:x:data namespace; if it is not
                // found, option[0] stays null.
                if ( ( optionValue = child.getChild( "jabber:x:data", "value" ) ) != null )
                {
                    option[0] = optionValue.getText();
                }

                String optionLabel;
                if ( ( optionLabel = child.getAttribute( "label" ) ) != null )
                {
                    option[1] = optionLabel;
                }
                else
                {
                    // Without a label attribute, the value also serves as the label, so value "x"
                    // gives the pair {"x", "x"}.
                    option[1] = option[0];
                }

                this.options.addElement( option );
            }
        }

    }
}
