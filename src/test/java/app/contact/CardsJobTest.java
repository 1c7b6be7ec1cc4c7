/*
 * Drives the card-layout page (CardListFragment) through HomeApp: each test opens a fresh home
 * app, loads a content id and reads the page's RecyclerViews by resource id. showRow scrolls a
 * position into view before its holder is inspected. The tests check what each card kind binds and
 * what a tap starts or shows. They also check what happens when the page is left before its map
 * attaches, and when a linked row is bound more than once.
 */
package app.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvibex.adhoc.enfermeriablog.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import support.HomeApp;
import support.MainScreen;
import support.StandIns;

@RunWith(RobolectricTestRunner.class)
public class CardsJobTest {

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out. So the list
     * scrolls first, and home.idle lets the main looper run layout before the lookup. A caller
     * gets a bound, attached holder or null.
     */
    private static RecyclerView.ViewHolder showRow(HomeApp home, RecyclerView list, int position) {
        list.scrollToPosition(position);
        home.idle();
        return list.findViewHolderForAdapterPosition(position);
    }

    /** The card layout shows header, footer and every card kind; a map card gets its map; a banner and a linked row open their content. */
    @Test
    public void cardLayoutShowsCardsAndLinkedRowOpensContent() throws Exception {
        HomeApp home = HomeApp.open();
        CardListFragment page = (CardListFragment) home.load("enf007");
        RecyclerView header = page.getView().findViewById(R.id.headerList);
        RecyclerView footer = page.getView().findViewById(R.id.footerList);
        RecyclerView main = page.getView().findViewById(R.id.itemList);
        // enf007 yields one header card, one footer card and seven main cards; the position checks
        // below (2 to 5) depend on that order.
        assertEquals(1, header.getAdapter().getItemCount());
        assertEquals(1, footer.getAdapter().getItemCount());
        assertEquals(7, main.getAdapter().getItemCount());

        TextView title = header.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.TEXT);
        assertEquals("Portada", title.getText().toString());
        // Exactly one StyleSpan must overlap the first seven characters, which are all of
        // "Portada", so the title is styled as a span rather than plain text.
        assertEquals(1, ((Spanned) title.getText()).getSpans(0, 7, StyleSpan.class).length);
        TextView text = showRow(home, main, 2).itemView.findViewById(R.id.TEXT);
        // A text card joins its title and body in one TextView, separated by a newline.
        assertEquals("Consejos para el día a día\nLávate las manos a menudo y usa gel.", text.getText().toString());
        View banner = showRow(home, main, 3).itemView;
        assertEquals("Campaña de vacunación", ((TextView) banner.findViewById(R.id.TEXT)).getText().toString());
        // The banner colour must reach CONTAINER as a ColorDrawable; the cast fails if any other
        // drawable kind is set.
        assertEquals(0xffffe082, ((ColorDrawable) banner.findViewById(R.id.CONTAINER).getBackground()).getColor());
        // The background image arrives asynchronously, so the test polls for a drawable before
        // tapping. The banner links to a calendar event, so the tap starts an intent carrying the
        // event title.
        StandIns.waitFor(() -> ((ImageView) banner.findViewById(R.id.BACKGROUND)).getDrawable() != null);
        banner.performClick();
        home.idle();
        assertEquals("Jornada de vacunación", MainScreen.nextStarted(home.activity).getStringExtra(CalendarContract.Events.TITLE));

        // Position 4 is the map card. Its SupportMapFragment is looked up in the FRAGMENT
        // container only after the row shows and the looper idles.
        showRow(home, main, 4);
        home.idle();
        SupportMapFragment mapFragment = (SupportMapFragment) home.activity.getSupportFragmentManager().findFragmentById(R.id.FRAGMENT);
        GoogleMap[] map = new GoogleMap[1];
        // getMapAsync hands the map to a callback, hence the one-element array and the idle before
        // reading it.
        mapFragment.getMapAsync(m -> map[0] = m);
        home.idle();
        assertEquals(1, map[0].getMarkers().size());
        assertEquals("Consulta", map[0].getMarkers().get(0).getTitle());

        // Position 5 holds a nested list of three linked items.
        RecyclerView row = showRow(home, main, 5).itemView.findViewById(R.id.LIST);
        assertEquals(3, row.getAdapter().getItemCount());
        long now = SystemClock.uptimeMillis();
        // The tap is sent as a raw down/up pair 50 ms apart at (10, 10) near the list's top-left
        // corner, so the nested list's own touch handling picks the item.
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        home.idle();
        // The item hit by the tap links to enf010, which must show as a WebFragment.
        assertTrue(home.shown("enf010") instanceof WebFragment);
    }

    /** A map card with a height and no size takes that height; an image card without image size data shows its image; an unknown card kind shows nothing. */
    @Test
    public void cardsWithoutSizeDataTakeTheirHeightAndImage() throws Exception {
        HomeApp home = HomeApp.open();
        CardListFragment page = (CardListFragment) home.load("enf071");
        RecyclerView main = page.getView().findViewById(R.id.itemList);
        assertEquals(3, main.getAdapter().getItemCount());

        View map = showRow(home, main, 0).itemView.findViewById(R.id.MAP_CONTAINER);
        // The card height is in dp and is scaled by the display density, so at density 2.0 the
        // container is 150 × 2 = 300 px tall.
        assertEquals((int) (150 * map.getResources().getDisplayMetrics().density), map.getLayoutParams().height);
        ImageView image = showRow(home, main, 1).itemView.findViewById(R.id.BACKGROUND);
        StandIns.waitFor(() -> image.getDrawable() != null);
        // The card of unknown kind binds a row with no content, measured at zero height.
        assertEquals(0, showRow(home, main, 2).itemView.getHeight());
    }

    /** Leaving the card layout right after its map card shows, before the map is attached, goes back without a crash. */
    @Test
    public void leavingRightAfterAMapCardShowsGoesBack() throws Exception {
        HomeApp home = HomeApp.open();
        CardListFragment page = (CardListFragment) home.load("enf007");
        RecyclerView main = page.getView().findViewById(R.id.itemList);
        // Idling the looper for only 100 ms binds the map row; the null FRAGMENT lookup confirms
        // the map fragment is not attached yet.
        main.scrollToPosition(4);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertNotNull(main.findViewHolderForAdapterPosition(4));
        assertNull(home.activity.getSupportFragmentManager().findFragmentById(R.id.FRAGMENT));

        // Back pressed inside that window must return to the root content enf000.
        home.activity.onBackPressed();
        home.idle();
        assertNotNull(home.shown("enf000"));
    }

    /** A linked row bound again (the list refreshed) still opens its content once per tap. */
    @Test
    public void reboundLinkedRowOpensItsContentOnce() throws Exception {
        HomeApp home = HomeApp.open();
        CardListFragment page = (CardListFragment) home.load("enf007");
        RecyclerView main = page.getView().findViewById(R.id.itemList);
        showRow(home, main, 5);
        // Two notifyItemChanged calls with a payload rebind row 5 in place twice before the tap.
        main.getAdapter().notifyItemChanged(5, "again");
        home.idle();
        main.getAdapter().notifyItemChanged(5, "again");
        home.idle();

        // Back-stack size before the tap: a single tap must add exactly one entry, not one per
        // bind.
        int pages = home.activity.getSupportFragmentManager().getBackStackEntryCount();
        RecyclerView row = main.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.LIST);
        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        home.idle();
        assertTrue(home.shown("enf010") instanceof WebFragment);
        assertEquals(pages + 1, home.activity.getSupportFragmentManager().getBackStackEntryCount());
    }
}
