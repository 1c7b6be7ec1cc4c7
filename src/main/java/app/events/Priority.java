/*
 * Priority of an Event.
 */
package app.events;

public enum Priority {
    VERY_LOW
}
