/*
 * Callback that is handed a Class and a Binding to act on.
 */
package app.callbacks;

public interface ClassCallback{
    public void handle(Class<?> clazz, Binding binding);
}
