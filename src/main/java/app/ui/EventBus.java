/*
 * Static publish-subscribe hub keyed by channel name. Subscribing wraps a name-holding Utils and a
 * handler in a Subscription, appends it to the shared listeners vector and returns a
 * RosterCallback for later removal. publish copies the vector under its lock, then calls each
 * matching handler outside the lock, so handlers may subscribe or unsubscribe while an event is
 * being delivered. Subscriptions flagged one-shot are dropped after their first delivery.
 * cinitclone, run from the static initializer, creates the vector and sets the channel-name
 * strings.
 */
package app.ui;

import java.util.Vector;

public final class EventBus
{

    /**
     * addSubscription and publish change this vector only inside synchronized (listeners).
     */
    public static Vector listeners;
    public static Object topicCache, topicIndex, queueA, queueB, handlerCache, handlerIndex, pendingEvents, pendingCount,
            deliveryLog, deliveryCount, lastEvent, eventMap;
    public static String eventChannel01 = "_01";
    public static String eventChannel02 = "_02";
    public static String eventChannel04 = "_04";
    public static String eventChannel07 = "_07";
    public static String eventChannel08 = "_08";
    public static String eventChannel09 = "_09";
    public static String eventChannel10 = "_10";
    public static String eventChannel11 = "_11";
    public static String eventChannel12 = "_12";
    public static String eventChannel13 = "_13";
    public static String eventChannel14 = "_14";
    public static String eventChannel15 = "_15";
    public static String eventChannel16 = "_16";
    public static String eventChannel17 = "_17";
    /**
     * Grows with each subscribeUnique call and is not reset by cinitclone, so names stay distinct
     * within a run.
     */
    private static int uniqueCount;

    static
    {
        Static.regClass(4);
        EventBus.cinitclone();
    }

    public static RosterCallback subscribe(final Utils sub, final EventHandler eh)
    {
        return addSubscription(sub, eh, false);
    }

    /**
     * Subscriptions made here are one-shot: the handler gets one event and is then removed. For
     * example, "_17" with time 1000 and count 3 gives channel "_171000_3".
     */
    public static RosterCallback subscribeUnique(final EventHandler eh)
    {
        // Unique channel names join the "_17" prefix with the current time and a count, so two
        // calls in the same millisecond get channels of their own.
        return addSubscription(new Utils(new StringBuffer().append(EventBus.eventChannel17).append(System.currentTimeMillis())
                .append('_').append(++uniqueCount).toString(), null, null), eh, true);
    }


    /**
     * Publishes to the channel the given subscription listens on, so every subscription with that
     * name, and any "_*" subscription, receives the payload as well.
     */
    public static void publishTo(final RosterCallback rc, final Object payload)
    {
        publish(((Subscription)rc.subscription).pattern.name, payload);
    }

    private static RosterCallback addSubscription(final Utils sub, final EventHandler eh, final boolean unique)
    {
        Subscription subscription = new Subscription(sub, eh, unique);
        synchronized (listeners)
        {
            listeners.addElement(subscription);
        }

        return new RosterCallback(subscription, listeners);
    }

    public static void publish(final String channel, final Object object)
    {
        Subscription[] vec;
        synchronized (listeners)
        {
            // Snapshot semantics: a subscription added during delivery misses this event, and one
            // removed during delivery still receives it if it was in the copy.
            vec = new Subscription[listeners.size()];
            listeners.copyInto(vec);
        }

        for (int i = 0; i < vec.length; i++)
        {
            final Subscription subscription = vec[i];
            // "_*" subscribes to every channel
            if (subscription.pattern.name.equals("_*") || channel.equals(subscription.pattern.name))
            {
                final EventHandler eh = (EventHandler)subscription.handler;
                eh.onEvent(channel, object);
                // Removal happens only after the handler returns, so a handler that throws stays
                // subscribed.
                if (subscription.oneShot)
                {
                    synchronized (listeners)
                    {
                        listeners.removeElement(subscription);
                    }

                }
            }
        }
    }

    public static void unsubscribe(final RosterCallback callback)
    {
        callback.unregister();
    }

    public static void clearSubscriptions()
    {
        listeners.removeAllElements();
    }

    public static void cinitclone()
    {
        EventBus.listeners = new Vector(10);
		EventBus.eventChannel01 = "_01";
		EventBus.eventChannel02 = "_02";
		EventBus.eventChannel04 = "_04";
		EventBus.eventChannel07 = "_07";
		EventBus.eventChannel08 = "_08";
		EventBus.eventChannel09 = "_09";
		EventBus.eventChannel10 = "_10";
		EventBus.eventChannel11 = "_11";
		EventBus.eventChannel12 = "_12";
		EventBus.eventChannel13 = "_13";
		EventBus.eventChannel14 = "_14";
		EventBus.eventChannel15 = "_15";
		EventBus.eventChannel16 = "_16";
		EventBus.eventChannel17 = "_17";
    }
}
