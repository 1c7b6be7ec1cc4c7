/*
 * Event that returns the code, value and priority it was made with.
 */
package app.events;

public class ValueEvent extends Event {
    private final Integer code;
    private final Object value;
    private final Priority priority;

    public ValueEvent(Integer code, Object value, Priority priority) {
        this.code = code;
        this.value = value;
        this.priority = priority;
    }

    @Override
    public Integer getCode() {
        return code;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public Priority getPriority() {
        return priority;
    }
}
