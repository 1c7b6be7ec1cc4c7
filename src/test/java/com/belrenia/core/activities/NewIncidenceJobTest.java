/*
 * Tests the incidence form from its start screen through to sending. setUp registers Gallery under
 * the "media" authority and grants camera and storage permissions. It also registers a camera
 * activity so the capture intent resolves, and places Pictures under external storage. It then
 * goes through GiActivity to get the intent that opens the form. openForm builds the form, and
 * formConfig reads the server's settings from a private field by reflection. The jpeg,
 * choosePhotoSource and pickFromGallery helpers feed photos in. send saves, then collects and
 * dismisses the dialogs that follow. The tests cover a full send with photos and a map location,
 * each kind of refusal, and loading the types again after a failed first load.
 */
package com.belrenia.core.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import app.incidence.IncidenceApi;

import com.cyvibex.adhoc.enfermeriablog.R;
import com.cyvibex.core.activity.GiActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import support.MainScreen;
import support.StandIns;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // as the app runs (README)
public class NewIncidenceJobTest {

    /** The media store as a gallery app hands it back: content://media/... rows whose _data is a file. */
    public static class Gallery extends ContentProvider {
        /**
         * Maps each content URI to a file path. It is static because the provider is built by the
         * framework, while pickFromGallery fills the map.
         */
        static final Map<Uri, String> files = new HashMap<>();
        @Override public boolean onCreate() { return true; }
        /**
         * Projection and selection are ignored. Each query returns one row holding only the DATA
         * column, which is null for an unknown URI.
         */
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {files.get(uri)});
            return cursor;
        }
        /**
         * Every URI is reported as a JPEG.
         */
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private ActivityController<IncidenceActivity> controller;
    private Intent formIntent;
    private IncidenceActivity form;
    private File pictures;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(Gallery.class, "media");
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ComponentName camera = new ComponentName("com.example.camera", "Camera");
        // The DEFAULT category is needed for the capture intent to resolve when started
        // implicitly.
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(camera, capture);
        // As on a device, Pictures lies in the external storage (FileProvider's external-path).
        pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // External storage becomes Pictures' parent, so Pictures lies inside it.
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());

        IncidenceStartJobTest.launchHomeApp();
        GiActivity gi = Robolectric.buildActivity(GiActivity.class,
                new Intent().putExtra("OWNER_ID", "demo-owner")).setup().get();
        // The form is started for a result only after the owner lookup, so the test waits for that
        // start.
        StandIns.waitFor(() -> shadowOf(gi).peekNextStartedActivityForResult() != null);
        formIntent = shadowOf(gi).getNextStartedActivityForResult().intent;
    }

    private Spinner openForm() {
        controller = Robolectric.buildActivity(IncidenceActivity.class, formIntent).setup();
        form = controller.get();
        shadowOf(form).getNextStartedActivityForResult();   // the location permission request
        return form.findViewById(R.id.typeSpinner);
    }

    private Object formConfig() {
        try {
            // formConfig stays null until the server's settings arrive, and the waits and
            // assertions rely on that.
            java.lang.reflect.Field field = IncidenceActivity.class.getDeclaredField("formConfig");
            field.setAccessible(true);
            return field.get(form);
        } catch (ReflectiveOperationException e) {
            // A reflection failure is turned into a test failure.
            throw new AssertionError(e);
        }
    }

    private void openFormWithFirstType() {
        Spinner types = openForm();
        // The server's settings (required fields) and the types arrive in two answers, in either order.
        StandIns.waitFor(() -> types.getAdapter() != null && formConfig() != null);
        assertEquals(Arrays.asList("", "Alumbrado público", "Limpieza", "Otros (sin respuestas)"),
                Arrays.asList(types.getAdapter().getItem(0), types.getAdapter().getItem(1),
                        types.getAdapter().getItem(2), types.getAdapter().getItem(3)));
        fill(R.id.notesEdit, "Farola apagada");   // the notes before the type, as a user may
        // Index 1 is "Alumbrado público". The looper is idled so the type's selection listener
        // runs.
        types.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause();   // its receivers live in the process-wide LocalBroadcastManager
    }

    private File jpeg(String name) throws Exception {
        File file = new File(pictures, name);
        // A 40×30 RGB image, written as a real JPEG so EXIF data can be added and the form can
        // decode it.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    private AlertDialog latest() {
        // The looper is drained first, so dialogs posted to it are shown before the latest one is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        // String.valueOf gives "null" for a dialog without a message instead of throwing.
        return String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
    }

    /** Taps an empty photo slot and picks the source (0 camera, 1 gallery). */
    private ShadowActivity.IntentForResult choosePhotoSource(ImageButton slot, int source) {
        slot.performClick();
        // Item 0 of the chooser starts the camera and item 1 the gallery; either is started for a
        // result.
        shadowOf(latest()).clickOnItem(source);
        return shadowOf(form).getNextStartedActivityForResult();
    }

    private void pickFromGallery(ImageButton slot, File file) {
        ShadowActivity.IntentForResult pick = choosePhotoSource(slot, 1);
        // URIs are numbered by the map's size, so each pick gets a new key.
        Uri uri = Uri.parse("content://media/external/images/media/" + Gallery.files.size());
        Gallery.files.put(uri, file.getAbsolutePath());
        shadowOf(form).receiveResult(pick.intent, IncidenceActivity.RESULT_OK, new Intent().setData(uri));
    }

    private void fill(int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    @Test
    public void photosLocationAndSendEndInTheSentDialog() throws Exception {
        openFormWithFirstType();
        fill(R.id.nameEdit, "Ana");
        fill(R.id.emailEdit, "ana@ejemplo.es");
        fill(R.id.phoneEdit, "600000000");
        ImageButton[] slots = {form.findViewById(R.id.photoButton1), form.findViewById(R.id.photoButton2),
                form.findViewById(R.id.photoButton3)};

        ShadowActivity.IntentForResult shot = choosePhotoSource(slots[0], 0);
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera app writes the picture where EXTRA_OUTPUT points.
        Files.copy(jpeg("shot.jpg").toPath(), new File(pictures, output.getLastPathSegment()).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // A camera result carries no data intent; the picture is already at EXTRA_OUTPUT.
        shadowOf(form).receiveResult(shot.intent, IncidenceActivity.RESULT_OK, null);

        File located = jpeg("located.jpg");
        ExifInterface exif = new ExifInterface(located.getAbsolutePath());
        // EXIF stores degrees, minutes and seconds as rationals: 40 + 24/60 + 54.00/3600 = 40.415
        // N. The longitude 3 + 42/60 = 3.7 W gives -3.7, the values the map request carries below.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "40/1,24/1,5400/100");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "3/1,42/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
        exif.saveAttributes();
        pickFromGallery(slots[1], located);
        AlertDialog useLocation = latest();
        // A picked photo with a GPS position makes the form ask whether to use it. Accepting sets
        // the incidence position.
        assertEquals(form.getString(R.string.confirmUseLocation), message(useLocation));
        useLocation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pickFromGallery(slots[2], jpeg("plain.jpg"));
        // A filled slot keeps a tag, and emptying it clears the tag.
        for (ImageButton slot : slots) assertNotNull(slot.getTag());

        slots[0].performClick();   // remove the camera photo
        MainScreen.click(latest(), AlertDialog.BUTTON_POSITIVE);
        assertNull(slots[0].getTag());

        // The map picker starts at the photo's position; the user pans under the pin and accepts.
        form.findViewById(R.id.locationButton).performClick();
        ShadowActivity.IntentForResult mapRequest = shadowOf(form).getNextStartedActivityForResult();
        // The picker starts at the photo's position, 40.415 and -3.7, from the EXIF above.
        assertEquals(40.415, mapRequest.intent.getDoubleExtra("CURRENT_LATITUDE", 0), 1e-6);
        assertEquals(-3.7, mapRequest.intent.getDoubleExtra("CURRENT_LONGITUDE", 0), 1e-6);
        IncidenceMapActivity picker = Robolectric.buildActivity(IncidenceMapActivity.class, mapRequest.intent).setup().get();
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) picker.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        // The camera is moved to 40.42, -3.69 at zoom 14. Accepting returns the centre under the
        // pin, which must reach the request.
        map[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.42, -3.69), 14));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(picker).clickMenuItem(R.id.accept);
        assertTrue(picker.isFinishing());
        shadowOf(form).receiveResult(mapRequest.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // The statuses of the SERVER_SENDING_INCIDENCE_STATUS broadcasts fill this list as they
        // arrive, and it is checked after the send.
        List<Object> progress = MainScreen.received("SERVER_SENDING_INCIDENCE_STATUS", "status");
        // Earlier addPhoto calls are counted first, so only this send's calls are compared.
        int photosBefore = StandIns.reports.received("addPhoto").size();
        shadowOf(form).clickMenuItem(R.id.saveAction);
        StandIns.waitFor(() -> form.getString(R.string.sentMessage).equals(message(ShadowDialog.getLatestDialog())));
        // Three status updates, with the values 40, 80 and 120, arrive during the send.
        assertEquals(Arrays.asList(40, 80, 120), progress);
        // Two photos are uploaded: the gallery pictures in slots 2 and 3, since the camera photo
        // was removed.
        assertEquals(photosBefore + 2, StandIns.reports.received("addPhoto").size());
        List<Object> created = StandIns.reports.received("create");
        JsonObject sent = (JsonObject) created.get(created.size() - 1);
        // The selected label "Alumbrado público" is sent as the type id "alumbrado".
        assertEquals("alumbrado", sent.get("type").getAsString());
        // The position sent is the one picked on the map, not the photo's EXIF position.
        assertEquals(40.42, sent.getAsJsonObject("geo").get("lat").getAsDouble(), 1e-6);
        assertEquals(-3.69, sent.getAsJsonObject("geo").get("lon").getAsDouble(), 1e-6);
        assertEquals("600000000", sent.getAsJsonObject("sender").get("phone").getAsString());
        // Confirming the sent dialog closes the form.
        MainScreen.click(latest(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(form.isFinishing());
    }

    /** Saves and returns the messages of the dialogs that the outcome opened. */
    private List<String> send(boolean throughServer) {
        // The dialog count and create count taken here let the method slice out only this send's
        // dialogs and spot a new server request.
        int before = ShadowDialog.getShownDialogs().size();
        int answers = StandIns.reports.received("create").size();
        shadowOf(form).clickMenuItem(R.id.saveAction);
        if (throughServer) {
            // For a send through the server, it waits for a new create request and a result dialog
            // that is not the progress dialog.
            StandIns.waitFor(() -> StandIns.reports.received("create").size() > answers
                    && ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        }
        shadowOf(Looper.getMainLooper()).idle();
        List<String> messages = new ArrayList<>();
        // Progress dialogs are skipped. Each result dialog is dismissed so the next send starts
        // clean.
        for (Dialog dialog : ShadowDialog.getShownDialogs().subList(before, ShadowDialog.getShownDialogs().size())) {
            if (dialog instanceof ProgressDialog) continue;
            messages.add(message(dialog));
            dialog.dismiss();
        }
        // No progress dialog may still be showing once the outcome is known.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
        return messages;
    }

    @Test
    public void eachRefusedSendShowsItsDialogAndClosesTheProgress() throws Exception {
        openFormWithFirstType();
        fill(R.id.nameEdit, "");
        fill(R.id.emailEdit, "");
        fill(R.id.phoneEdit, "");
        fill(R.id.addressEdit, "Calle Mayor 1");
        // Refused by the form itself, from the server's settings (name, e-mail and phone required).
        assertEquals(Arrays.asList(form.getString(R.string.nameRequired), form.getString(R.string.emailRequired),
                form.getString(R.string.phoneRequired)), send(false));
        fill(R.id.nameEdit, "Ana");
        fill(R.id.phoneEdit, "600000000");
        // "ana" has no "@", so the form refuses it without calling the server.
        fill(R.id.emailEdit, "ana");
        assertEquals(Arrays.asList(form.getString(R.string.invalidEmailMessage)), send(false));

        // Refused by the server: an e-mail without a domain ending, blank address, blank notes.
        fill(R.id.emailEdit, "ana@ejemplo");
        assertEquals(Arrays.asList(form.getString(R.string.invalidEmailMessage)), send(true));
        fill(R.id.emailEdit, "ana@ejemplo.es");
        fill(R.id.addressEdit, "  ");
        assertEquals(Arrays.asList(form.getString(R.string.addressRequired)), send(true));
        fill(R.id.addressEdit, "Calle Mayor 1");
        fill(R.id.notesEdit, "  ");
        assertEquals(Arrays.asList(form.getString(R.string.notesRequired)), send(true));
        // Any other refusal, here notes over the server's length limit.
        fill(R.id.notesEdit, new String(new char[1001]).replace('\0', 'a'));
        assertEquals(Arrays.asList(form.getString(R.string.sendErrorMessage)), send(true));

        // Without notes, a photo added and removed again leaves the form without content.
        fill(R.id.notesEdit, "");
        ImageButton slot = form.findViewById(R.id.photoButton1);
        pickFromGallery(slot, jpeg("removed.jpg"));
        slot.performClick();
        MainScreen.click(latest(), AlertDialog.BUTTON_POSITIVE);
        // With blank notes and no photo left, the form refuses before any request.
        assertEquals(Arrays.asList(form.getString(R.string.missingFieldsMessage)), send(false));
    }

    /** Offline at first: the reload button loads the types, and a complete form sends without the server's settings. */
    @Test
    public void reloadButtonLoadsTheTypesThatFailedToLoad() {
        String apiUrl = IncidenceApi.apiUrl;
        // Port 1 on the loopback address cannot be reached, so the first load fails and the reload
        // button shows. The real URL is put back before the reload.
        IncidenceApi.apiUrl = "http://127.0.0.1:1/api/v1/";   // the server cannot be reached
        Spinner types = openForm();
        View reload = form.findViewById(R.id.reloadButton);
        StandIns.waitFor(() -> reload.getVisibility() == View.VISIBLE);
        IncidenceApi.apiUrl = apiUrl;
        reload.performClick();
        // Four entries: the blank first item and the three types.
        StandIns.waitFor(() -> types.getAdapter() != null && types.getAdapter().getCount() == 4);
        assertEquals(View.GONE, reload.getVisibility());

        // The settings never loaded, yet a complete form still sends.
        assertNull(formConfig());
        types.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        fill(R.id.notesEdit, "Farola apagada");
        fill(R.id.nameEdit, "Ana");
        fill(R.id.emailEdit, "ana@ejemplo.es");
        fill(R.id.phoneEdit, "600000000");
        fill(R.id.addressEdit, "Calle Mayor 1");
        assertEquals(Arrays.asList(form.getString(R.string.sentMessage)), send(true));
    }
}
