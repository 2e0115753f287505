package app;

/**
 * A platform event handed to MainMidlet's notification hooks.
 */
public final class Event
{
}
