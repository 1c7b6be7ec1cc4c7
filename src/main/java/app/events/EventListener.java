/*
 * Callback interface that receives one Event through onResult.
 */
package app.events;

public interface EventListener{
    void onResult(Event e);
}
