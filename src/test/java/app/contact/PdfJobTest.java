package app.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.client.CyvibexApi;

import com.cyvibex.adhoc.enfermeriablog.R;
import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.HomeApp;
import support.MainScreen;
import support.StandIns;

/** The `pd` PDF page of the home app (enf003): download, viewer, reuse, open externally, errors. */
@RunWith(RobolectricTestRunner.class)
public class PdfJobTest {
    @Before
    public void grantStorage() {
        // Granted before each test so the page's storage path runs without asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void downloadsWithProgressShowsReusesAndOpensExternally() throws Exception {
        HomeApp home = HomeApp.open();
        File cached = new File(home.activity.getFilesDir(), "guia-cuidados.pdf");
        // Deleting the cached file forces the first load to download it.
        cached.delete();
        View page = home.load("enf003").getView();
        PDFView viewer = page.findViewById(R.id.pdfView);
        // The wait ends once the PDFView is no longer recycled, meaning a document has been loaded
        // into it.
        StandIns.waitFor(() -> !viewer.isRecycled());
        // The cached file's size equals the stub server's source file, so the whole file was
        // written.
        assertEquals(Files.size(Paths.get("stubs/server/data/catalogue/pdf/guia-cuidados.pdf")), cached.length());
        assertTrue(((TextView) page.findViewById(R.id.progressText)).getText().toString().endsWith(" Mb"));
        assertEquals(View.GONE, page.findViewById(R.id.progressBar).getVisibility());

        shadowOf(home.activity).clickMenuItem(R.id.openAction);
        Intent external = MainScreen.nextStarted(home.activity);
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        // The external viewer gets the server's resource address, not the local file.
        assertEquals(CyvibexApi.baseUrl + "resource/pdf/guia-cuidados", external.getDataString());

        home.activity.onBackPressed();
        home.idle();
        // The cached file is overwritten with marker bytes; if they are still there after
        // reloading and the viewer loaded, the page opened the cached file without downloading it
        // again.
        Files.write(cached.toPath(), "%PDF-cached".getBytes(StandardCharsets.US_ASCII));
        PDFView again = home.load("enf003").getView().findViewById(R.id.pdfView);
        assertFalse(again.isRecycled());
        assertEquals("%PDF-cached", new String(Files.readAllBytes(cached.toPath()), StandardCharsets.US_ASCII));
    }

    @Test
    public void aFailedDownloadShowsAnErrorAndGoesBack() throws Exception {
        HomeApp home = HomeApp.open();
        assertNotNull(home.load("enf090"));
        AlertDialog error = MainScreen.dialog();
        assertEquals(home.activity.getString(R.string.downloadError), shadowOf(error).getMessage().toString());
        // Confirming the error returns to enf000, and enf090 is no longer shown.
        MainScreen.click(error, DialogInterface.BUTTON_POSITIVE);
        assertNotNull(home.shown("enf000"));
        assertTrue(home.shown("enf090") == null);
    }
}
