/*
 * Checks the contact card (ContactFragment) of content enf002. tap finds each row by the value it
 * shows, clicks it and returns the intent it started. The test checks the action and data of each
 * intent. The export menu item must build a contacts insert intent from the card's fields.
 */
package app.contact;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.ListView;

import com.cyvibex.adhoc.enfermeriablog.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.HomeApp;
import support.MainScreen;

/** The `ct` contact card of the home app (enf002): rows open dialer / mail / browser / map; export. */
@RunWith(RobolectricTestRunner.class)
public class ContactJobTest {

    @Test
    public void rowsOpenTheirAppsAndTheCardExportsToContacts() throws Exception {
        HomeApp home = HomeApp.open();
        ContactFragment card = (ContactFragment) home.load("enf002");
        ListView rows = card.getView().findViewById(R.id.LIST);

        // A phone row opens the dialer with a tel: URI rather than placing the call.
        Intent dial = tap(home, rows, "+34910000001");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+34910000001", dial.getDataString());
        // A mail row uses ACTION_SEND, with the address as the first element of the EXTRA_EMAIL
        // array.
        Intent mail = tap(home, rows, "lucia@enfermeriablog.example");
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("lucia@enfermeriablog.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // A handle row opens a web link built from the handle. An address row opens a geo: URI
        // with the coordinates, and the address as the query with spaces turned into '+'.
        assertEquals("http://twitter.com/@enfermeriablog", tap(home, rows, "enfermeriablog").getDataString());
        assertEquals("geo:40.4166,-3.6901?q=Calle+de+Atocha+117,+Madrid", tap(home, rows, "Calle de Atocha 117, Madrid").getDataString());

        // Export is an options-menu item of the host activity, not a view on the card.
        shadowOf(home.activity).clickMenuItem(R.id.MENU_EXPORT);
        Intent export = MainScreen.nextStarted(home.activity);
        assertEquals(Intent.ACTION_INSERT, export.getAction());
        assertEquals(ContactsContract.RawContacts.CONTENT_TYPE, export.getType());
        assertEquals("Lucía García Pérez", export.getStringExtra(ContactsContract.Intents.Insert.NAME));
        // This number must land in the TERTIARY_PHONE extra of the insert intent.
        assertEquals("+34910000003", export.getStringExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE));
        assertEquals("Enfermería Blog", export.getStringExtra(ContactsContract.Intents.Insert.COMPANY));
    }

    /** Taps the first row showing the value and returns what it started. */
    static Intent tap(HomeApp home, ListView rows, String value) {
        // Rows are matched on ContactRow.value, and the first match wins. performItemClick with a
        // null view fires the list's item-click listener for position i.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (((ContactFragment.ContactRow) rows.getAdapter().getItem(i)).value.equals(value)) {
                rows.performItemClick(null, i, i);
                return MainScreen.nextStarted(home.activity);
            }
        }
        // Fails at once when no row shows the value, instead of handing null to a later assertion.
        throw new AssertionError("no row " + value);
    }
}
