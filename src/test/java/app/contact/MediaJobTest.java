/*
 * Robolectric tests for the video, HTML snippet, rich text, image and gallery pages. followLink
 * calls the page's WebViewClient directly, as the WebView would when a link is followed: true
 * means the app handled the address itself, false means the WebView loads it in place. Pages are
 * loaded through HomeApp, and intents the activity started are read back with
 * MainScreen.nextStarted to check where a link or button led.
 */
package app.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.GridView;

import androidx.viewpager.widget.ViewPager;

import com.cyvibex.adhoc.enfermeriablog.R;
import com.cyvibex.core.activity.ImageGalleryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import support.HomeApp;
import support.MainScreen;

@RunWith(RobolectricTestRunner.class)
public class MediaJobTest {

    private static boolean followLink(WebView web, String url) {
        // Calls the WebViewClient the page installed, so the result is the app's own decision for
        // that address.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    /** Without the YouTube app the video plays in the page, whose button opens it outside. */
    @Test
    public void videoPageShowsVideoAndOpensItOutside() throws Exception {
        HomeApp home = HomeApp.open();
        VideoFragment video = (VideoFragment) home.load("enf008");
        WebView web = video.getView().findViewById(R.id.video);
        // With no YouTube app resolvable, the page loads the watch address in its own WebView.
        assertEquals("https://www.youtube.com/watch?v=enfVideo001", shadowOf(web).getLastLoadedUrl());

        video.getView().findViewById(R.id.openExternal).performClick();
        Intent next = MainScreen.nextStarted(home.activity);
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("https://www.youtube.com/watch?v=enfVideo001", next.getDataString());
    }

    /** With the YouTube app installed no page is shown and the app opens the video. */
    @Test
    public void videoOpensInInstalledApp() throws Exception {
        HomeApp home = HomeApp.open();
        // Registering a launcher for the YouTube package makes the package manager report that app
        // as installed.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.google.android.youtube");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.google.android.youtube";
        info.activityInfo.name = "Main";
        shadowOf(home.activity.getPackageManager()).addResolveInfoForIntent(launcher, info);

        // When the app is present, load returns no fragment and the next intent is a vnd.youtube:
        // address carrying only the video id.
        assertNull(home.load("enf008"));
        assertEquals("vnd.youtube:enfVideo001", MainScreen.nextStarted(home.activity).getDataString());
    }

    /** The snippet gets the bundled CSS and JS in place of its offline placeholders; other links open outside. */
    @Test
    public void htmlSnippetInlinesOfflineCssAndJs() throws Exception {
        HomeApp home = HomeApp.open();
        HtmlFragment page = (HtmlFragment) home.load("enf009");
        WebView web = (WebView) page.getView();
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // Every [[OFFLINE_ placeholder is replaced: the page now starts with a style block holding
        // the Bulma CSS, followed by a script block holding Vue.
        assertFalse(html.contains("[[OFFLINE_"));
        assertTrue(html.startsWith("<style>/*! bulma.io v0.9.4"));
        assertTrue(html.contains("</style><script>/*!\n * Vue.js v2.7.16"));

        // A site link returns true and is handed on as a started intent with the same address.
        assertTrue(followLink(web, "https://www.enfermeriablog.example/"));
        assertEquals("https://www.enfermeriablog.example/", MainScreen.nextStarted(home.activity).getDataString());
    }

    /** Rich text in the template; app links go through UrlHandler (own content opens, other app announced), web links load in place. */
    @Test
    public void richTextLinksGoThroughUrlHandler() throws Exception {
        HomeApp home = HomeApp.open();
        WebFragment page = (WebFragment) home.load("enf010");
        WebView web = (WebView) page.getView();
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h2>Bienvenida</h2>"));

        // The returned list fills with the values delivered for OPEN_APP under the
        // OPEN_APP_PUBLIC_ID key, once the looper has run.
        List<Object> opened = MainScreen.received("OPEN_APP", "OPEN_APP_PUBLIC_ID");
        // An address whose path starts with @ announces that public id ("farmaciacentro") instead
        // of opening anything inside this app.
        assertTrue(followLink(web, "https://www.appgallery.example/@farmaciacentro"));
        home.idle();
        assertEquals(List.of("farmaciacentro"), opened);
        // This site address returns false, so the WebView loads it in place.
        assertFalse(followLink(web, "https://www.enfermeriablog.example/"));

        // A path of the form -id opens that content of this app, here the enf012 gallery.
        assertTrue(followLink(web, "https://www.appgallery.example/-enf012"));
        home.idle();
        assertTrue(home.shown("enf012") instanceof GalleryFragment);
    }

    /** The zoomable image is loaded from the server and a tap opens its link. */
    @Test
    public void imageTapOpensLink() throws Exception {
        HomeApp home = HomeApp.open();
        ImageFragment page = (ImageFragment) home.load("enf011");
        android.view.View image = page.getView().findViewById(R.id.image);
        // A down event and an up event at the same point 20 ms apart form a tap; the last argument
        // of each is the meta state.
        long now = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 20, 20, 0));
        home.idle();
        assertTrue(home.shown("enf010") instanceof WebFragment);
    }

    /** A tapped thumbnail opens the full-screen gallery at that image. */
    @Test
    public void galleryThumbnailOpensFullScreenGallery() throws Exception {
        HomeApp home = HomeApp.open();
        GalleryFragment page = (GalleryFragment) home.load("enf012");
        GridView grid = page.getView().findViewById(R.id.grid);
        // The grid has three columns and four thumbnails, and the click is on the third one
        // (position 2).
        assertEquals(3, grid.getNumColumns());
        assertEquals(4, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);

        Intent next = MainScreen.nextStarted(home.activity);
        assertEquals(ImageGalleryActivity.class.getName(), next.getComponent().getClassName());
        // IMAGE_LIST carries the server address of every image in grid order, so entry 2 is gal-3.
        ArrayList<String> images = next.getStringArrayListExtra("IMAGE_LIST");
        assertEquals(4, images.size());
        assertTrue(images.get(2).endsWith("/resource/image/gal-3"));
        // Building the gallery activity from that intent shows the pager opening at index 2 with
        // all four images.
        ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class, next).setup().get();
        ViewPager pager = gallery.findViewById(R.id.galleryViewPager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
    }
}
