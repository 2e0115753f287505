/*
 * Callback receiving each published event's channel name and payload object.
 */
package app.ui;

public interface EventHandler
{

    public void onEvent(String channel,
                        Object payload);
}
