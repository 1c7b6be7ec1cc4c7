/*
 * Robolectric tests that open the app through HomeApp, load feed and list pages by their ids, tap
 * rows and check which fragment then fills the content container and what it shows. The helper
 * tap() builds a row view, clicks it and idles the main looper, and page() then reads the fragment
 * in the content container. The two helpers must be used in that order, because the fragment
 * transaction a click starts has only completed once tap() has idled.
 */
package app.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.cyvibex.adhoc.enfermeriablog.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.HomeApp;
import util.DateFormatter;

@RunWith(RobolectricTestRunner.class)
public class FeedJobTest {

    /**
     * Returns whichever fragment currently sits in the content container, so it reflects a tap
     * only after that tap's pending transaction has run.
     */
    private static Fragment page(HomeApp home) {
        return home.activity.getSupportFragmentManager().findFragmentById(R.id.contentContainer);
    }

    /**
     * The row view comes from the adapter with no view to recycle, and the position is passed as
     * the row id too; idle() then drains the main looper so the page the click opens is in place
     * before the caller inspects it.
     */
    private static void tap(HomeApp home, ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        home.idle();
    }

    /** A feed row opens the detail page from the template (with the feed's date setting), or a web-link page. */
    @Test
    public void feedRowOpensDetailPageOrLinkPage() throws Exception {
        HomeApp home = HomeApp.open();
        FeedFragment feed = (FeedFragment) home.load("enf004");
        ListView rows = feed.getView().findViewById(R.id.listView);
        // The enf004 feed yields three rows, and the adapter reports the last one (position 2) as
        // not enabled.
        assertEquals(3, rows.getAdapter().getCount());
        assertFalse(rows.getAdapter().isEnabled(2));

        tap(home, rows, 0);
        WebViewFragment detail = (WebViewFragment) page(home);
        // The detail page's root view is the WebView itself; its shadow keeps the HTML last handed
        // to loadDataWithBaseURL, which is the filled-in template.
        String html = shadowOf((WebView) detail.getView()).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<h1>Campaña de vacunación de otoño</h1>"));
        assertTrue(html.contains("mayores de 60 años"));
        // The expected date is built with the same DateFormatter call rather than written as a
        // literal, so the check holds whatever format or zone the formatter produces.
        assertTrue(html.contains(DateFormatter.formatDate(1765872000000L)));
        assertTrue(html.contains("resource/image/noticia-1"));

        // In the second feed, row 1 is a web link: it opens a LinkFragment that loads the address
        // directly and shows its link controls.
        FeedFragment links = (FeedFragment) home.load("enf005");
        tap(home, (ListView) links.getView().findViewById(R.id.listView), 1);
        LinkFragment link = (LinkFragment) page(home);
        WebView web = link.getView().findViewById(R.id.webView);
        assertEquals("https://www.sanidad.gob.es/", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, link.getView().findViewById(R.id.linkControls).getVisibility());
    }

    /** A detail list from the home list: hidden items left out, header rows, icon by link kind, tap opens the content. */
    @Test
    public void detailListShowsRowsAndOpensLinkedContent() throws Exception {
        HomeApp home = HomeApp.open();
        ListView homeRows = home.shown("enf000").getView().findViewById(R.id.LIST);
        // Home row 6 leads to the enf006 detail list.
        tap(home, homeRows, 6);
        ItemListFragment list = (ItemListFragment) home.shown("enf006");
        ListView rows = list.getView().findViewById(R.id.LIST);
        assertEquals(7, rows.getAdapter().getCount());

        // Indexed by row position; entry 0 is only a placeholder because the header row at
        // position 0 hides its icon, and rows 1 to 4 are compared by the resource id each drawable
        // was created from.
        int[] icons = {0, R.drawable.ic_calendar, R.drawable.ic_link, R.drawable.ic_call, R.drawable.ic_browse};
        View header = rows.getAdapter().getView(0, null, rows);
        assertEquals(View.GONE, header.findViewById(R.id.LINK_ICON).getVisibility());
        assertEquals(View.GONE, header.findViewById(R.id.DIVIDER).getVisibility());
        for (int i = 1; i < icons.length; i++) {
            ImageView icon = rows.getAdapter().getView(i, null, rows).findViewById(R.id.LINK_ICON);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        // Row 5 has no link, so its icon is INVISIBLE (it keeps its space rather than collapsing)
        // and its right-hand text shows the "9-14" value.
        View plain = rows.getAdapter().getView(5, null, rows);
        assertEquals(View.INVISIBLE, plain.findViewById(R.id.LINK_ICON).getVisibility());
        assertEquals("9-14", ((android.widget.TextView) plain.findViewById(R.id.RIGHT)).getText().toString());

        // Row 2 is the ic_link row, and tapping it opens enf010 as a WebFragment.
        tap(home, rows, 2);
        assertTrue(home.shown("enf010") instanceof WebFragment);
    }
}
