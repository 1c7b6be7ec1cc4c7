/*
 * Shows a PDF from the API or from an external URL and caches it as a file in the app's files
 * directory. onViewCreated first checks the storage permissions and asks for them if needed.
 * loadPdf then either renders an existing non-empty cached file, or creates the file and starts a
 * download that checks the content type, reports progress and renders the file when done. Each
 * failure path ends in a non-cancelable dialog whose button goes back. A failed download or render
 * deletes the cached file, so the next open fetches it again.
 */
package app.contact;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.koushikdutta.async.future.Future;

import app.client.CyvibexApi;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;

import com.koushikdutta.ion.HeadersResponse;
import com.koushikdutta.ion.Ion;

import org.json.JSONObject;

import com.cyvibex.adhoc.enfermeriablog.R;

public class PdfFragment extends BaseFragment implements ItemFactory.Openable {
    private String pdfPath;
    private File pdfFile;
    private String pdfUrl;
    private PDFView pdfView;
    /**
     * Kept so onResponseChecked can cancel a response of the wrong type and onDestroy can cancel a
     * download that is still running.
     */
    private Future<File> downloadTask = null;
    private ProgressBar progressBar;
    private TextView progressText;

    private boolean hasStoragePermission() {
        // Before Android 6.0, permissions are granted at install time, so no runtime check is
        // made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // Both read and write access are required; holding only one counts as having neither.
        return getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
               getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void deleteCachedFile() {
        if (pdfFile != null && pdfFile.exists()) {
            pdfFile.delete();
        }
    }

    private void loadPdf() {
        if (getData().optBoolean("externalPdf")) {
            // External PDFs use the configured value as the full URL; other PDFs are a resource
            // name under the API's pdf path.
            pdfUrl = getData().optString("pdf");
        } else {
            pdfUrl = CyvibexApi.baseUrl + "resource/pdf/" + getData().optString("pdf");
        }

        File filesDir = getActivity().getFilesDir();
        // The file is named by cacheName, so the same document reuses one file each time it is
        // opened.
        pdfPath = filesDir.getPath() + '/' + cacheName() + ".pdf";
        pdfFile = new File(pdfPath);
        boolean needsDownload = true;
        if (pdfFile.exists()) {
            // An empty file, such as the one createNewFile leaves before the download writes to
            // it, or an unreadable file is deleted and fetched again rather than shown.
            if (pdfFile.length() > 0 && pdfFile.canRead()) {
                needsDownload = false;
                showPdf();
            } else {
                deleteCachedFile();
            }
        }

        if (needsDownload) {
            try {
                pdfFile.createNewFile();
            } catch (Exception ex) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.errorTitle)
                        .setMessage(ex.getMessage())
                        .setPositiveButton(android.R.string.ok, this::onLoadErrorDismiss)
                        .setCancelable(false)
                        .show();
            }

            // Ion writes the response body into pdfFile. onHeaders runs when the headers arrive,
            // progress reports bytes as they come in, and the callback runs once the write ends or
            // fails.
            downloadTask = Ion.with(getActivity())
                .load("GET", pdfUrl)
                .onHeaders(this::onResponseChecked)
                .progress(this::onDownloadProgress)
                .write(pdfFile);

            downloadTask.setCallback(this::onDownloadFinished);
        }
    }

    private String cacheName() {
        // An external URL becomes its string hash, which gives a file name without slashes or
        // colons; API resource names are used as they are.
        if (getData().optBoolean("externalPdf")) {
            return String.valueOf(getData().optString("pdf").hashCode());
        }

        return getData().optString("pdf");
    }

    private void onLoadErrorDismiss(DialogInterface dialog, int which) {
        dialog.dismiss();
        getActivity().onBackPressed();
    }

    private void onDownloadErrorDismiss(DialogInterface dialog, int which) {
        dialog.dismiss();
        getActivity().onBackPressed();
    }

    private void onResponseChecked(HeadersResponse response) {
        // A response without a content-type header, or with a type that doesn't mention "pdf",
        // cancels the download.
        if (response == null || response.getHeaders().get("content-type") == null || !response.getHeaders().get("content-type").contains("pdf")) {
            downloadTask.cancel();
            new AlertDialog.Builder(getActivity())
                .setTitle(R.string.errorTitle)
                .setMessage(R.string.downloadError)
                .setPositiveButton(android.R.string.ok, this::onDownloadErrorDismiss)
                .setCancelable(false)
                .show();
        }
    }

    private void updateProgress(long total, long current) {
        progressBar.setIndeterminate(false);
        // The bar counts kilobytes and the text shows megabytes with two decimals. For example,
        // current 1572864 and total 3145728 bytes give bar 1536 of 3072 and "1.50 Mb / 3.00 Mb",
        // with the decimal sign following the default locale.
        progressBar.setMax((int) total / 1024);
        progressBar.setProgress((int) current / 1024);
        progressText.setText(String.format("%.2f Mb / %.2f Mb", current / 1024L / 1024f,
                total / 1024L / 1024f));
    }

    private void onDownloadProgress(long current, long total) {
        // Views are updated on the UI thread through runOnUiThread. Note that updateProgress takes
        // total first, so the arguments are swapped here.
        getActivity().runOnUiThread(() -> updateProgress(total, current));
    }

    private void onFileErrorDismiss(DialogInterface dialog, int which) {
        dialog.dismiss();
        getActivity().onBackPressed();
    }

    private void onDownloadFinished(Exception error, File result) {
        if (error == null) {
            // The file the task returns replaces pdfFile before rendering.
            pdfFile = result;
            showPdf();
        } else {
            deleteCachedFile();
            new AlertDialog.Builder(getActivity())
                .setTitle(R.string.errorTitle)
                .setMessage(error.getMessage())
                .setPositiveButton(android.R.string.ok, this::onFileErrorDismiss)
                .setCancelable(false)
                .show();
        }
    }

    private void onPermissionDeniedDismiss(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both the read and the write result must be granted. An empty result array, which Android
        // delivers when the request is interrupted, counts as denied.
        if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            loadPdf();
        } else {
            new AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.permissionMessage))
                    .setPositiveButton(android.R.string.ok, this::onPermissionDeniedDismiss)
                    .setCancelable(false)
                    .show();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (hasStoragePermission()) {
            loadPdf();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // When the system advises a rationale for both permissions, the denial dialog is shown
            // directly by passing two denied results to onRequestPermissionsResult, instead of
            // asking again.
            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) &&
                    shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                onRequestPermissionsResult(1,
                        new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        new int[] { PackageManager.PERMISSION_DENIED,
                                PackageManager.PERMISSION_DENIED });
            } else {
                // The answer arrives in onRequestPermissionsResult, which then loads the PDF or
                // shows the denial dialog.
                requestPermissions(new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
            }
        }
    }

    public static PdfFragment newInstance(JSONObject cfg, ContentFragment host) {
        PdfFragment frg = new PdfFragment();
        frg.setData(cfg, host);
        return frg;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.openAction) {
            // Opens the same URL the download used, external or API-based, in another app.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pdfUrl)));
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu
                .add(Menu.NONE, R.id.openAction, Menu.NONE, getText(R.string.openExternally))
                .setIcon(R.drawable.open_icon)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pdf_fragment, container, false);
        pdfView = view.findViewById(R.id.pdfView);
        progressBar = view.findViewById(R.id.progressBar);
        progressText = view.findViewById(R.id.progressText);

        progressBar.setProgress(0);
        progressBar.setIndeterminate(true);
        progressText.setText("");

        getSession().getApp().getTheme().styleBackground(view, progressText, pdfView.getRootView());
        // Enables the options menu, where onCreateOptionsMenu adds the open-externally action.
        setHasOptionsMenu(true);
        return view;
    }

    private void showPdf() {
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);

        // If rendering fails, the cached file is deleted so that the next open downloads it again,
        // and the error is shown.
        try {
            pdfView.fromFile(pdfFile)
                   .enableSwipe(true)
                   .load();
        } catch (Exception ex) {
            deleteCachedFile();
            new AlertDialog.Builder(getActivity())
                .setTitle(R.string.errorTitle)
                .setMessage(ex.getMessage())
                .setPositiveButton(android.R.string.ok, this::onFileErrorDismiss)
                .setCancelable(false)
                .show();
        }
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Only a download still running is cancelled, so leaving the screen mid-download stops the
        // transfer.
        if (downloadTask != null && !downloadTask.isDone()) {
            downloadTask.cancel();
        }
    }

    @Override
    public void open(Activity activity) { }

    @Override
    public Boolean shouldShow() {
        // True: the PDF is shown as a fragment, so open does nothing.
        return true;
    }
}
