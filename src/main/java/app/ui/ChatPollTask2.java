/*
 * When run by its timer, builds a get stanza to a fixed host with a disco-items query child,
 * serializes it and sends the bytes on the connection given at construction.
 */
package app.ui;

import java.util.TimerTask;

/**
 * Timer task sending a query stanza over the connection.
 */
public final class ChatPollTask2 extends TimerTask {
    private final IdleConnection ownerConn;

    ChatPollTask2(IdleConnection connection) {
        this.ownerConn = connection;
    }

    public final void run() {
        XmlElement query;
        (query = new Stanza("chat.facebook.com", "get")).addChild(
                XmppClient.discoItemsNs, "query");
        this.ownerConn.send(query.toBytes());
    }
}
