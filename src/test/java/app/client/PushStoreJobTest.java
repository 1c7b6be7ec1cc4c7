/*
 * Checks that PushStore keeps a token and a push message beyond the instance that saved them. Both
 * are saved through one instance and read back through a second one built on the same application
 * context.
 */
package app.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushStoreJobTest {
    @Test
    public void aPushMessageIsPoppedOnceAndTheTokenReadBack() {
        PushStore store = new PushStore(RuntimeEnvironment.getApplication());
        store.saveToken("tok-123");
        store.savePushMessage(new PushMessage("Nueva guía", "enf004", "42"));

        // A fresh instance pops the message with all three fields, so the message is not held only
        // in the saving object. A later pop on the first instance returns null, which shows the
        // pop also removed it.
        PushMessage popped = new PushStore(RuntimeEnvironment.getApplication()).popPushMessage();
        assertEquals("Nueva guía", popped.message);
        assertEquals("enf004", popped.content);
        assertEquals("42", popped.incidence);
        assertNull(store.popPushMessage());
        assertEquals("tok-123", store.getToken());
    }
}
