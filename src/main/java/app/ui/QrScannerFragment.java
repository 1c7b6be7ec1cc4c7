/*
 * Reads QR codes, either live from the camera through a ZBar scanner view or from an image picked
 * in the system chooser, and sends both kinds of result through handleResult. handleResult opens
 * short URLs in an external viewer, turns app URLs into a local broadcast carrying the extracted
 * id, and shows an error dialog for anything else. The scanPending flag lets a single result
 * through until startScanner or a dialog's OK button sets it again. Camera permission is requested
 * only while CameraPermission reports it has not been requested yet. When it was requested and is
 * still not granted, a plain layout takes the scanner's place.
 */
package app.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.client.CyvibexApi;
import app.permissions.CameraPermission;

import com.cyvibex.adhoc.enfermeriablog.R;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import java.util.Arrays;

import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class QrScannerFragment extends Fragment implements ZBarScannerView.ResultHandler {

    private ZBarScannerView scanner;
    private CameraPermission permission;
    /**
     * True while a result may still be handled; handleResult clears it on entry, and it is set
     * again by startScanner and by the error dialogs.
     */
    private Boolean scanPending = true;

    private boolean hasCameraPermission() {
        // Before API 23 (M) permissions are granted at install time, so no runtime check applies.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        int status = getActivity().checkSelfPermission(Manifest.permission.CAMERA);

        return status == PackageManager.PERMISSION_GRANTED;
    }

    private void startScanner() {
        // Registers this fragment as the result handler before opening the camera, so the first
        // decoded frame has a receiver.
        scanner.setResultHandler(this);
        scanner.startCamera();

        scanPending = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Runs after the permission dialog closes and starts the scanner without reading
        // requestCode or grantResults.
        startScanner();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without permission, the request is made only on the first occasion CameraPermission
        // records; after that the camera stays off on resume.
        if (hasCameraPermission() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            startScanner();
        } else {
            if (!permission.wasRequested()) {
                permission.setRequested(true);
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // scanner is null when onCreateView returned the fallback layout, and this guard keeps
        // onPause from dereferencing it in that case.
        if (scanner != null)
            scanner.stopCamera();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        permission = new CameraPermission(getActivity());

        // The scanner view is built in three cases: permission has not been asked for yet, it is
        // already granted, or the device predates runtime permissions. In the first case onResume
        // makes the request and onRequestPermissionsResult starts the camera. In every other case
        // fragment_qr is shown instead.
        if (!permission.wasRequested() || hasCameraPermission() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                permission.setRequested(true);

            // The flash and open-image menu appears only together with the scanner view.
            setHasOptionsMenu(true);

            scanner = new ZBarScannerView(getActivity());
            scanner.setFormats(Arrays.asList(BarcodeFormat.QRCODE));
            scanner.setAutoFocus(true);

            return scanner;
        } else {
            return inflater
                    .inflate(R.layout.fragment_qr, container, false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.qr_action_flash) {
            scanner.toggleFlash();
            return true;

        } else if (item.getItemId() == R.id.qr_action_open) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // Request code 1 is the code that onActivityResult checks before decoding the picked
            // image.
            startActivityForResult(
                    Intent.createChooser(intent, getString(R.string.qr_menu_open)),
                    1);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Clears items added by the activity or by other fragments so that only the QR menu shows.
        menu.clear();
        inflater.inflate(R.menu.qr, menu);

        // The flash item is removed on devices without a camera flash, so toggleFlash is reached
        // only where a flash exists.
        if (!getActivity().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH)) {
            menu.removeItem(R.id.qr_action_flash);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        activity.setTitle(R.string.qr_title);
    }

    @Override
    public void handleResult(Result result) {
        // Drops any result that arrives after one was taken, for example a second frame decoded
        // before the scanner is restarted.
        if (!scanPending) return;
        scanPending = false;

        // Short URLs are tested first, so a string that passes both tests opens as a link. A null
        // result, which comes from a picked image with no code, falls through to the not-found
        // dialog.
        if (result != null && CyvibexApi.getInstance().isShortUrl(result.getContents())) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(result.getContents()));
            startActivity(intent);

        } else if (result != null && CyvibexApi.getInstance().isAppUrl(result.getContents())) {
            Intent intent = new Intent("VALID_QR_SCANNED");
            // Neither success branch restarts scanning; scanPending stays false until startScanner
            // runs again, for example on the next onResume.
            intent.putExtra("QR_SCANNED_ID", CyvibexApi.getInstance().extractAppId(result.getContents()));
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcastSync(intent);

        } else {
            AlertDialog.Builder builder;

            // A code that decoded but was not recognized gets the qr_error message, while null
            // gets qr_not_found; both OK buttons reopen the camera and set scanPending again.
            if (result != null) {
                builder = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.dialog_error_title)
                        .setMessage(R.string.qr_error)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                scanner.startCamera();
                                scanPending = true;
                            }
                        });
            } else {
                builder = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.dialog_error_title)
                        .setMessage(R.string.qr_not_found)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                scanner.startCamera();
                                scanPending = true;
                            }
                        });
            }

            builder.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Activity activity = getActivity();
        Result qrCodeResult = null;

        // Only a successful pick under request code 1 is decoded; a cancelled pick changes
        // nothing, including scanPending.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            Uri image = intent.getData();
            Bitmap bitmap = null;
            int[] pixels = null;

            try {
                bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), image);
                // The buffer holds one packed ARGB int per pixel, width times height entries, so a
                // 1080x1920 image gives 2,073,600 ints.
                pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
                bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

                // Wraps the packed pixels in a ZBar image and converts it to the grayscale format
                // that ImageScanner reads.
                net.sourceforge.zbar.Image barcode = new net.sourceforge.zbar.Image(bitmap.getWidth(), bitmap.getHeight(), "RGB4");
                barcode.setData(pixels);
                barcode = barcode.convert("Y800");

                net.sourceforge.zbar.ImageScanner imageScanner = new net.sourceforge.zbar.ImageScanner();
                // A zero return means no symbol was found, and qrCodeResult then stays null.
                int result = imageScanner.scanImage(barcode);

                if (result != 0) {
                    SymbolSet symbols = imageScanner.getResults();
                    qrCodeResult = new Result();

                    // The first symbol with non-empty data is used; if every symbol's data is
                    // empty, a Result with no contents is passed on.
                    for (Symbol symbol : symbols) {
                        String data = symbol.getData();

                        if (!TextUtils.isEmpty(data)) {
                            qrCodeResult.setContents(data);
                            qrCodeResult.setBarcodeFormat(BarcodeFormat.getFormatById(symbol.getType()));
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // an unreadable image is reported as "not found"
            }

            // Runs for every successful pick, so decode exceptions and images without a code both
            // reach handleResult as null and show the not-found dialog.
            handleResult(qrCodeResult);
        }
    }
}
