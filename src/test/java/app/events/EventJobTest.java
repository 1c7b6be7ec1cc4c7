/*
 * Checks that an event made from a bare value reaches a listener, written here as a method
 * reference that collects into a list, with no code and very low priority.
 */
package app.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class EventJobTest {
    @Test
    public void aValueEventReachesItsListener() {
        List<Event> received = new ArrayList<>();
        EventListener listener = received::add;

        listener.onResult(Event.ofValue("enf001"));

        assertEquals(1, received.size());
        Event e = received.get(0);
        assertEquals("enf001", e.getValue());
        assertNull(e.getCode());
        assertEquals(Priority.VERY_LOW, e.getPriority());
    }
}
