/*
 * Abstract event exposing a code, value and priority; ofValue wraps a single object with
 * Priority.VERY_LOW.
 */
package app.events;

public abstract class Event {
    public static Event ofValue(Object o)
    {
        return new ValueEvent(null,o,Priority.VERY_LOW);
    }

    public abstract Integer getCode();
    public abstract Object getValue();
    public abstract Priority getPriority();
}
