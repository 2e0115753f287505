package app.ui;

/**
 * Links a channel node to its handler; oneShot makes publish remove it after one delivery.
 */
public final class Subscription
{

    public Utils subscription;
    public Object handler;
    public boolean oneShot;

    public Subscription(final Utils e, final Object eh, final boolean oneShot)
    {
        this.subscription = e;
        this.handler = eh;
        this.oneShot = oneShot;
    }

    public Subscription()
    {
    }
}
