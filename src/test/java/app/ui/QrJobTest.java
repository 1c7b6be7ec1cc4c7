/*
 * Tests the QR scanner screen opened from the drawer with camera permission granted. A scanned
 * text either opens a short link in the browser, opens the app whose public id the link holds, or
 * shows an error; pick feeds a PNG through the scanner's open-image item and a chooser result, so
 * a picture reaches the same handling as a camera scan. PlatformMedia is installed for the whole
 * class so that the picked PNG is really decoded instead of being replaced by a blank bitmap.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.cyvibex.adhoc.enfermeriablog.R;
import com.cyvibex.app.MainActivity;
import com.cyvibex.core.activity.AppActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import me.dm7.barcodescanner.zbar.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import support.MainScreen;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = QrJobTest.PlatformMedia.class)
public class QrJobTest {
    /**
     * Robolectric's own MediaStore shadow answers getBitmap with a blank 100x100 bitmap; this puts
     * the platform's getBitmap back, which decodes the picked picture from the content resolver.
     */
    @Implements(MediaStore.Images.Media.class)
    public static class PlatformMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) {
            // @Direct on the reflector interface calls the real static method past the shadow;
            // calling it plainly would land back in this getBitmap.
            return reflector(MediaReflector.class).getBitmap(resolver, uri);
        }

        @ForType(MediaStore.Images.Media.class)
        interface MediaReflector {
            @Static
            @Direct
            Bitmap getBitmap(ContentResolver resolver, Uri uri);
        }
    }

    private MainActivity main;
    private QrScannerFragment qr;

    @Before
    public void openScannerFromDrawer() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main = MainScreen.open();
        MainScreen.click(main, R.id.buttonQr);
        // The drawer click must leave QrScannerFragment as the shown fragment, or the cast fails.
        qr = (QrScannerFragment) MainScreen.shown(main);
    }

    /** What the camera would hand the scanner for a code holding this text. */
    private static Result scanned(String text) {
        // Only the contents are set, which is the part of the result the scanner handles here.
        Result result = new Result();
        result.setContents(text);
        return result;
    }

    /** Picks the picture through the scanner's "open image" item, as the system picker would return it. */
    private void pick(BufferedImage picture) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        // The URI only serves as a key: the content resolver shadow answers it with the PNG bytes
        // registered next.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(main.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        // The open item starts a chooser; the picked URI is handed back as an OK result, and
        // idling the main looper runs the decoding and result handling.
        main.getToolbar().getMenu().performIdentifierAction(R.id.qr_action_open, 0);
        Intent picker = MainScreen.nextStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void shortLinkOpensTheBrowser() {
        qr.handleResult(scanned("https://go.appgallery.example/abc123"));
        Intent next = MainScreen.nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("https://go.appgallery.example/abc123", next.getDataString());
    }

    @Test
    public void pickedPictureWithAnAppLinkOpensTheApp() throws Exception {
        // The code is drawn pixel by pixel into a 300x300 RGB image, black for set modules and
        // white otherwise, so it reaches the scanner only through the picked-picture path.
        BitMatrix code = new QRCodeWriter().encode("https://www.appgallery.example/@farmaciacentro", BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage picture = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) {
                picture.setRGB(x, y, code.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        pick(picture);
        Intent next = MainScreen.nextStarted(main);
        assertEquals(AppActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("@farmaciacentro", next.getStringExtra("APP_PUBLIC_ID"));
    }

    @Test
    public void otherTextShowsTheErrorAndAPictureWithoutCodeShowsNotFound() throws Exception {
        // Text that is neither kind of link shows the qr_error alert; while it is showing, a valid
        // scan starts no activity.
        qr.handleResult(scanned("hola"));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.qr_error), shadowOf(error).getMessage().toString());
        qr.handleResult(scanned("https://go.appgallery.example/abc123"));
        assertNull(shadowOf(main).getNextStartedActivity());
        // Closing the alert with its positive button lets the next check read a fresh latest
        // dialog.
        MainScreen.click(error, DialogInterface.BUTTON_POSITIVE);

        // A blank 100x100 picture holds no code, which gives qr_not_found instead of qr_error.
        BufferedImage blank = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        pick(blank);
        AlertDialog notFound = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.qr_not_found), shadowOf(notFound).getMessage().toString());
    }

    @Test
    public void flashItemOnlyWhenTheDeviceHasAFlash() {
        // Robolectric reports no flash by default, so the item is absent until the feature is set
        // and the menu is rebuilt by invalidateOptionsMenu and an idle main looper.
        assertNull(main.getToolbar().getMenu().findItem(R.id.qr_action_flash));
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        main.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        assertNotNull(main.getToolbar().getMenu().findItem(R.id.qr_action_flash));
    }
}
