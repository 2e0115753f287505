/*
 * Callbacks through which the session reports roster, contact, presence, notice, alert and
 * data-form events to the UI; onDataRequest is the only one that returns a value.
 */
package app.ui;

import javax.microedition.lcdui.AlertType;

public interface ConnectionListener
{
    void onContactRemoved( Contact2 contact );

    void onContactUpdate( Contact2 contact, int change );

    void onReady();

    void onRosterLoaded();

    void onClosed();

    void onAlert( AlertType alertType, int title, int text, String detail );

    void onNotice( FormStanza notice );

    Object onDataRequest( DataForm form, byte mode, StanzaSource source, int requestId );

    void onObject( Object object );

    void onFinished();

    void onPresence( Presence presence );
}
