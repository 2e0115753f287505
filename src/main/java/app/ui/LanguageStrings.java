/*
 * Loads a key-to-text table from the bundled "/langs.lng" resource once, on the first getInstance,
 * and looks texts up by key. Each line holds a key and a text separated by a tab. Both are
 * trimmed, so carriage returns from CRLF line ends are dropped. Lines with no tab are skipped, and
 * any fields after the second are ignored. cinitclone clears the instance, so the next getInstance
 * reads the file again.
 */
package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;

public final class LanguageStrings
{
    public static LanguageStrings instance;
    private Hashtable strings = new Hashtable();

    static
    {
        Static.regClass(5);
        LanguageStrings.cinitclone();
    }

    private LanguageStrings()
    {
        InputStream is = this.getClass().getResourceAsStream("/langs.lng");

        try
        {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // At end of file with bytes still buffered, the loop runs once more with curval -1 to
            // flush the last line; the buffer is then empty and the loop ends.
            int curval;
            // A line feed or the end of the file ends an entry; a line without a tab (a blank
            // one) holds none.
            while ((curval = is.read()) != - 1 || buf.size() > 0)
            {
                byte cur = (byte)curval;
                if (curval == 10 || curval == - 1)
                {
                    byte[] rawBody = buf.toByteArray();
                    char[] unicode = StanzaFactory.toChars(rawBody);
                    Vector split = StanzaFactory.split(unicode, '\t');
                    if (split.size() > 1)
                    {
                        String lang = (String)split.elementAt(0);
                        String displayText = (String)split.elementAt(1);

                        // a byte-order mark before the first key is dropped with the white space
                        strings.put(lang.replace('\uFEFF', ' ').trim(), displayText.trim());
                    }
                    buf.reset();
                }
                else
                {
                    buf.write(cur);
                }
            }
            is.close();
        }
        catch (final IOException e)
        {
            // On a read error, the table keeps the entries parsed so far and an error alert is
            // shown.
            XmppClient.getInstance().showAlert(AlertType.ERROR, 2, 2, e.getMessage());
        }
    }

    public final int size()
    {
        return strings.size();
    }

    public static LanguageStrings getInstance()
    {
        if (instance == null)
        {
            instance = new LanguageStrings();
        }

        return instance;
    }

    public final Enumeration keys()
    {
        return strings.keys();
    }


    public final String get(String key)
    {
        // Concatenating with "" turns a null key into the string "null", so a null key is looked
        // up instead of making Hashtable throw.
        return (String)strings.get(new StringBuffer().append("").append(key).toString());
    }

    public static void cinitclone()
    {
        LanguageStrings.instance = null;
    }
}
