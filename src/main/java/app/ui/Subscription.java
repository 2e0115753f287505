/*
 * Holds one event-bus entry: the Utils whose name is matched, the handler object, and whether a
 * delivery removes it.
 */
package app.ui;

public final class Subscription
{

    public Utils pattern;
    public Object handler;
    public boolean oneShot;

    public Subscription(final Utils pattern, final Object handler, final boolean oneShot)
    {
        this.pattern = pattern;
        this.handler = handler;
        this.oneShot = oneShot;
    }

    public Subscription()
    {
    }
}
